/*
 * Shows a short toast that reports the result of activating an account by link, based on the
 * response code string. It implements Runnable so that it can be posted to run where toasts may be
 * shown.
 */
package app.registration.listeners;

import android.widget.Toast;

import com.netlive.pbx.R;

import app.contacts.StringUtil;
import unique.packagename.registration.id.LoginFragment;

public class ActivationResultRunnable implements Runnable {

    public final LoginFragment fragment;

    public final String responseCode;

    public ActivationResultRunnable(LoginFragment fragment, String responseCode) {
        this.fragment = fragment;
        this.responseCode = responseCode;
    }

    @Override
    public void run() {
        // Only the exact string "200" counts as success. The emptiness check runs first, so equals
        // is reached only for a non-empty string, and anything else (for example "500" or "abc")
        // shows the server-error toast.
        if (!StringUtil.isEmptyString(responseCode) && responseCode.equals(String.valueOf(200))) {
            Toast.makeText(fragment.activity, fragment.getString(R.string.registration_activated_with_link), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(fragment.activity, fragment.getString(R.string.regstate_server_error), Toast.LENGTH_SHORT).show();
        }
    }
}
