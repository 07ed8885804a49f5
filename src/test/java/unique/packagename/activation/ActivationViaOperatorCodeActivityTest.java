/*
 * Runs the operator-code activation screen under Robolectric against the test backend. It stores
 * an unactivated account with a known code, types codes into the screen's field and fires the done
 * action, then reads the toast that follows. A wrong code must bring the server-error toast and
 * leave the account unactivated. The matching code must bring the activated toast and set the
 * flag.
 */
package unique.packagename.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Store;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;

/** Job 2.5, operator code: the typed code goes to /aa.ashx; "200" activates, anything else is a server error. */
@RunWith(RobolectricTestRunner.class)
public class ActivationViaOperatorCodeActivityTest {

    /**
     * The toast shadow is reset first, so the await below can only be satisfied by a toast raised
     * by this submission and not by the previous one.
     */
    private static String submit(ActivationViaOperatorCodeActivity screen, String code) {
        ShadowToast.reset();
        TextView field = screen.findViewById(R.id.activation_code);
        field.setText(code);
        // Firing IME_ACTION_DONE on the field is the only submit step, so the screen must send the
        // code from its editor-action handler.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void operatorCodeActivatesTheAccount() throws Exception {
        TestSupport.useBackend();
        Store.Account account = TestSupport.backend.store.newAccount();
        account.activated = false;
        account.activationCode = "OP-7781";
        ActivationViaOperatorCodeActivity screen = TestSupport.start(
                new Intent(RuntimeEnvironment.getApplication(), ActivationViaOperatorCodeActivity.class));

        // The wrong code goes first, so the account is checked as still unactivated before the
        // matching code is sent.
        assertEquals(screen.getString(R.string.regstate_server_error), submit(screen, "OP-0000"));
        assertFalse(account.activated);
        assertEquals(screen.getString(R.string.registration_activated_with_link), submit(screen, "OP-7781"));
        assertTrue(account.activated);
    }
}
