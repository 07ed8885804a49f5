package unique.packagename.activation;

import a.b.k.l_2;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.ui.SimpleActivity;

/**
 * Screen for entering an operator activation code, with a help dialog explaining where the code
 * comes from.
 */
public class ActivationViaOperatorCodeActivity extends SimpleActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation);

        final TextView codeView = (TextView) findViewById(R.id.activation_code);
        codeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send, Go and Done all submit, so the IME action set in the layout does not
                // matter. Other actions return false so default handling still runs.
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
                String appName = getString(org.webrtc.R.string.app_name);
                l_2.a_2 builder = new l_2.a_2(ActivationViaOperatorCodeActivity.this, R.style.DialogTheme);
                // The hint format string takes the app name twice. Html.fromHtml renders its
                // markup.
                Spanned spanned = Html.fromHtml(String.format(getString(R.string.activation_hint_operation_code), appName, appName)) ;
                builder.a_5.h = spanned;
                // -1 is MATCH_PARENT, so the dialog spans the screen width. -2 is WRAP_CONTENT, so
                // the height fits the content.
                builder.b().getWindow().setLayout(-1, -2);
            }
        });
    }

    public final void submitActivationCode(String code) {
        // Empty input is ignored.
        if (code.isEmpty()) return;
    }
}
