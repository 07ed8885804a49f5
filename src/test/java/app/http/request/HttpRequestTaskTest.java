/*
 * Drives HttpRequestTask.doInBackground directly with actions against the test backend and checks
 * how the task's combined response is formed. The first test sends setRead events requests three
 * ways: alone, in a run of two where the second names an unknown id, and with a wrong password so
 * the server answers 401. The second test sends a ProvisioningAction to a path that answers 404,
 * expecting FAIL with that code. It then sends one to a page that answers but holds no
 * credentials, expecting AUTH_FAIL.
 */
package app.http.request;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.sync2.EventsRequest;
import backend.Store;
import provisioning.ProvisioningAction;
import unique.packagename.TestSupport;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

/** Issue 4: the client layer's rules against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {

    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the body {"id":[id]}; the single id is wrapped in an array, so one call names one
     * event.
     */
    static EventsRequest setRead(long id) throws Exception {
        return new EventsRequest("setRead", new JSONObject().put("id", new JSONArray().put(id)));
    }

    @Test
    public void bodyReachesServerAndFirstFailureDecidesTheRunsStatus() throws Exception {
        Store.Account me = TestSupport.signIn();
        Store.Event event = TestSupport.backend.store.addEvent(me.login, "s", "m", "rs", "48500100200", "sb", "in", "ms", "s");

        HttpActionResponse ok = new HttpRequestTask(context).doInBackground(setRead(event.id));
        assertEquals(HttpActionResponse.Status.OK, ok.getStatus());
        assertEquals("r", event.f.get("ms"));

        // in a run the first response that is not OK decides: here the server's "404" for an
        // unknown id, which the action reads as FAIL
        HttpActionResponse run = new HttpRequestTask(context).doInBackground(setRead(event.id), setRead(-5));
        assertEquals(HttpActionResponse.Status.FAIL, run.getStatus());
        // responses keeps each action's own response in order, so the first, valid setRead is
        // still OK even though the run as a whole is FAIL.
        assertEquals(HttpActionResponse.Status.OK, run.responses.get(0).getStatus());

        // an HTTP error status never reaches the action's parser
        SettingsManagerImpl.getInstance().store.settings.get("settings_key_password").value = "wrong";
        HttpActionResponse refused = new HttpRequestTask(context).doInBackground(setRead(event.id));
        assertEquals(HttpActionResponse.Status.FAIL, refused.getStatus());
        assertEquals(401, refused.getErrorCode());
    }

    @Test
    public void unreadableProvisioningReplyIsAuthFail() throws Exception {
        TestSupport.useBackend();
        SettingsManagerImpl.getInstance().store.setStringValue("provisioning_server_url", TestSupport.backend.url + "/ps");
        HttpActionResponse unknown = new HttpRequestTask(context).doInBackground(new IHttpAction[] {new ProvisioningAction("999")});
        assertEquals(HttpActionResponse.Status.FAIL, unknown.getStatus());
        assertEquals(404, unknown.getErrorCode());

        // a 200 page that holds no credentials
        SettingsManagerImpl.getInstance().store.setStringValue("provisioning_server_url", TestSupport.backend.url + "/topup?x=");
        HttpActionResponse page = new HttpRequestTask(context).doInBackground(new IHttpAction[] {new ProvisioningAction("999")});
        assertEquals(HttpActionResponse.Status.AUTH_FAIL, page.getStatus());
    }
}
