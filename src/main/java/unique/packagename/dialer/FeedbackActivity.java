/*
 * Shows a feedback dialog with a multi-line text field and sends the text through
 * RegistrationHandler. onCreate first sets the stored feedback_request_shown setting to true and
 * saves it, then builds and shows the dialog. The send button gets FeedbackSendListener with the
 * text field, cancel gets FeedbackCancelListener, and any dismissal finishes the activity. send
 * uses the application context for the request and posts the result toast to the main thread.
 */
package unique.packagename.dialer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.netlive.pbx.R;

import app.dialer.FeedbackCancelListener;
import app.dialer.FeedbackSendListener;
import app.preferences.SettingsStore;
import app.registration.NoOpRegistrationListener;
import app.registration.RegistrationHandler;
import app.ui.SimpleActivity;
import app.util.AppUtils;

import unique.packagename.settings.SettingsManagerImpl;

/**
 * Asks the user for feedback about the app in a dialog and sends it to the server (/nc.ashx).
 * Opening it marks the feedback request as shown.
 */
public class FeedbackActivity extends SimpleActivity {

    public AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsStore store = SettingsManagerImpl.getInstance().store;
        // The flag is written only when the setting already exists; a missing entry is not
        // created.
        SettingsStore.Setting shown = store.settings.get("feedback_request_shown");
        if (shown != null) {
            shown.value = "true";
            store.saveToFile();
        }

        EditText feedbackText = new EditText(this);
        // Plain text with several lines and a capital letter at each sentence start.
        feedbackText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        feedbackText.setHint(R.string.feedback_hint);
        feedbackText.setMinLines(3);

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.feedback_title)
                .setMessage(R.string.feedback_message)
                .setView(feedbackText)
                .setPositiveButton(R.string.feedback_send, new FeedbackSendListener(this, feedbackText))
                .setNegativeButton(R.string.button_cancel, new FeedbackCancelListener(this))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Sends the text with the user's number and device id (RegistrationHandler.sendFeedback); the
     * outcome is shown as a toast.
     */
    public static void send(final FeedbackActivity activity, String text) {
        // The application context serves both the handler and the toast, so the result can still
        // be shown after the activity has finished.
        final android.content.Context appContext = activity.getApplicationContext();
        RegistrationHandler handler = new RegistrationHandler(appContext);
        // Only onFeedbackSent is overridden here; the result arrives there as a single boolean.
        handler.listener = new NoOpRegistrationListener(handler) {
            @Override
            public void onFeedbackSent(final boolean isFeedbackSent) {
                // The toast is posted to the main looper so it is shown from the UI thread,
                // whatever thread runs the callback.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, isFeedbackSent ? R.string.registration_we_will_get
                                : R.string.registration_we_will_get_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        // The stored user name is sent as the number.
        String number = SettingsManagerImpl.getInstance().getUserName();
        handler.sendFeedback(number, AppUtils.getDeviceId(appContext), text);
    }
}
