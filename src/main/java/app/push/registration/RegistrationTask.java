/*
 * Registers a push token with the server. The run method posts the stored user name and password,
 * the token and the fixed fields t=p and pp=fcm to /pn.ashx. Only a body of exactly "200" counts
 * as success; in that case the token is stored under settings_key_push_reg_id and saved. The
 * outcome then goes to the callback, and useSimpleCallback decides which of its methods is called.
 */
package app.push.registration;

import android.util.Log;

import java.util.ArrayList;

import app.preferences.SettingsProvider;
import app.preferences.SettingsStore;
import app.http.request.FastPostHttp;

import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public final class RegistrationTask
  implements Runnable
{
  public final RegistrationCallback callback;
  public final String message;
  public final String token;
  public final boolean useSimpleCallback;
  
  public RegistrationTask(String token, RegistrationCallback callback, boolean useSimpleCallback, String message)
  {
    this.token = token;
    this.callback = callback;
    this.useSimpleCallback = useSimpleCallback;
    this.message = message;
  }
  
  public void run()
  {
    boolean success = false;
    String logMessage = "sendRegistrationToServer() token: " + this.token;
    ArrayList params = new ArrayList(2);
    SettingsProvider settingsProvider = VippieApplication.getSettingsProvider();
    // The cast assumes the app's provider is a SettingsManagerImpl; otherwise it throws outside
    // the try, and run ends without calling the callback.
    SettingsManagerImpl settingsManager = (SettingsManagerImpl) settingsProvider;
    params.add(new BasicNameValuePair("l", settingsManager.getUserName())); 
    params.add(new BasicNameValuePair("p", settingsManager.getPassword()));
    params.add(new BasicNameValuePair("dt", this.token));
    params.add(new BasicNameValuePair("t", "p"));
    params.add(new BasicNameValuePair("pp", "fcm"));
    FastPostHttp postHttp = new FastPostHttp();
    try
    {
      String res = postHttp.postForResponse(params, VippieApplication.getAppState().buildUrl("/pn.ashx"), null).body;
      // A null body throws here and is caught as a failure.
      if (res.equals("200")){
        // Remember the token that the server accepted
        SettingsStore store = SettingsManagerImpl.getInstance().store;
        store.settings.get("settings_key_push_reg_id").value = this.token;
        store.save();
        success = true;
      }
      Log.i("CloudMessaging", new StringBuilder().append("Response: ").append(res).toString());
    }
    catch (Exception e)
    {
        Log.e("CloudMessaging", "Error registering for push ", e);
    }
    // With useSimpleCallback set, success calls onSuccess and failure calls onError. Without it,
    // both outcomes call onResult with the same message, so the caller cannot tell them apart.
    if (callback != null)
    {
      if (success)
      {
        if (useSimpleCallback) {
          callback.onSuccess();
        } else {
          callback.onResult(message);
        }
      }
      else if (useSimpleCallback) {
          callback.onError();
      } else {
          callback.onResult(message);
      }
    }
  }
  
}
