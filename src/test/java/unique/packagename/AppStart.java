package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;



import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.contacts.auth.AccountHelper;
import com.netlive.pbx.R;
import unique.packagename.registration.fragment.SingleActivityLogin;

/**
 * The program's start in its host: boots the Application the manifest names, starts the LAUNCHER
 * activity by the launcher intent and follows the activities it starts, printing each screen's
 * activity and visible texts. With no account the system's part (asking the authenticator for its
 * add-account intent) is played here, as Robolectric binds no authenticator. The backend
 * replacement in stubs/backend is started on a free local port and the app's server settings point
 * at it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Before
    public void pointAtBackend() throws Exception {
        TestSupport.useBackend();
    }

    @Test
    public void start() {
        List<Activity> screens = walk(launchIntent(), 4);
        assertTrue(screens.get(0) instanceof Main);
        assertEquals(SingleActivityLogin.class, screens.get(screens.size() - 1).getClass());
    }

    @Test
    public void signedInStartOpensTheTabs() throws Exception {
        TestSupport.signIn();
        List<Activity> screens = walk(launchIntent(), 4);
        assertEquals("unique.packagename.tabs.TabsFragmentActivity",
                screens.get(screens.size() - 1).getClass().getName());
    }

    public static Intent launchIntent() {
        VippieApplication app = (VippieApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch != null ? launch : new Intent(Intent.ACTION_MAIN).setClass(app, Main.class);
    }

    /** Starts the activity of the intent and follows the next ones it starts, up to max screens. */
    @SuppressWarnings("unchecked")
    public static List<Activity> walk(Intent intent, int max) {
        VippieApplication app = (VippieApplication) RuntimeEnvironment.getApplication();
        List<Activity> screens = new ArrayList<>();
        while (intent != null && screens.size() < max) {
            Class<? extends Activity> cls;
            try {
                cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            screens.add(activity);
            print(activity);
            intent = nextStarted(activity, 15000);
            if (intent == null && activity.isFinishing() && !AccountHelper.hasAccount(app)) {
                // The system answers AccountManager.addAccount with the authenticator's intent.
                Bundle reply = new AccountHelper(app).addAccount((AccountAuthenticatorResponse) null,
                        app.getString(R.string.account_type), null, (String[]) null, null);
                intent = reply.getParcelable(AccountManager.KEY_INTENT);
                System.out.println("(system: add account)");
            }
        }
        return screens;
    }

    /** The next activity the screen (or the app) starts, waiting up to the given time for it. */
    public static Intent nextStarted(Activity activity, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(activity.getApplication()).getNextStartedActivity();
            }
            if (intent != null || activity.isFinishing() || System.currentTimeMillis() > end) {
                return intent;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    public static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getName() + texts);
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
