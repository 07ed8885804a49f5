/*
 * Runnable that places one outgoing SIP call and reports the outcome to the client: a status of -1
 * or a SipCallException runs the client's failure handler, and any other status is passed on as
 * the call's new id.
 */
package app.rtc;

import android.util.Log;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.sip.ISipCall;

import unique.packagename.calling.CallActivity;

public class CallConnectTask implements Runnable {

    public final SipRTCClient client;
    public final AbstractSipCall call;
    public final int callId;

    public CallConnectTask(SipRTCClient client, AbstractSipCall call, int callId) {
        this.client = client;
        this.call = call;
        this.callId = callId;
    }

    @Override
    public void run() {
        // Returns without placing the call when no group activity class is available.
        if (CallActivity.getGroupActivityClass() == null) {
            return;
        }
        try {
            int status = this.call.makeCall();
            if (status == -1) {
                SipRTCClient.handleCallFailure(this.client, this.call, this.callId);
            } else {
                this.client.callEvents.onCallIdChanged(this.callId, status);
            }
        } catch (ISipCall.SipCallException exception) {
            Log.e("DirectRTCClient", "", exception);
            SipRTCClient.handleCallFailure(this.client, this.call, this.callId);
        }
    }
}
