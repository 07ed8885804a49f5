/*
 * Lets the user enter an activation code and submit it from the keyboard's send, go or done
 * action, and shows a help dialog with formatted hint text. Submitting hides the keyboard, then
 * submitActivationCode posts the code to the server on a new background thread. The server's reply
 * is turned into a success or error toast, which is shown back on the UI thread.
 */
package unique.packagename.activation;

import androidx.appcompat.app.AlertDialog;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.http.request.FastPostHttp;
import app.ui.SimpleActivity;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

public class ActivationViaOperatorCodeActivity extends SimpleActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which look up views inside
        // it.
        setContentView(R.layout.activation);

        final TextView codeView = (TextView) findViewById(R.id.activation_code);
        codeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only these three IME actions submit the code. Returning true consumes the
                // action, while any other action returns false and is left to the editor's default
                // handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        dismissKeyboard();
                        submitActivationCode(codeView.getText().toString());
                        return true;
                }
                return false;
            }
        });

        findViewById(R.id.activation_help_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app name fills both format placeholders of the hint string. The result is
                // parsed as HTML, so markup in the resource renders as styled text.
                String appName = getString(org.webrtc.R.string.app_name);
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivationViaOperatorCodeActivity.this, R.style.DialogTheme);
                Spanned spanned = Html.fromHtml(String.format(getString(R.string.activation_hint_operation_code), appName, appName)) ;
                builder.setMessage(spanned);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the shown dialog spans the full
                // width and wraps its content's height. The window exists only after show()
                // returns, so this must come after it.
                builder.show().getWindow().setLayout(-1, -2);
            }
        });
    }

    /**
     * Posts the code to /aa.ashx off the main thread; "200" means activated, any other answer or a
     * failed request shows the server-error toast.
     */
    public final void submitActivationCode(final String code) {
        // An empty code is ignored without any feedback.
        if (code.isEmpty()) return;
        new Thread() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                params.add(new BasicNameValuePair("ac", code));
                // The response stays null if the post throws, so the comparison below yields false
                // and the error toast is shown.
                String response = null;
                try {
                    response = new FastPostHttp().postForResponse(params,
                            VippieApplication.getAppState().buildUrl("/aa.ashx"), null).body;
                } catch (Exception e) {
                    Logger.ErrorLogger.error("Error during activating account ", e);
                }
                // This is an exact string match, so a body such as "200\n" or "OK" counts as a
                // failure.
                final boolean activated = "200".equals(response);
                // Toasts must be shown from the UI thread, not from this worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ActivationViaOperatorCodeActivity.this, activated
                                ? R.string.registration_activated_with_link : R.string.regstate_server_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }
}
