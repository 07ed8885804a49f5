package unique.packagename;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import com.netlive.pbx.R;
import unique.packagename.registration.id.LoginActivity;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.core.contacts.auth.AccountHelper;
import app.events.sync2.EventsSyncAdapter;
import app.preferences.SettingsStore;
import backend.BackendServer;
import backend.Store;
import unique.packagename.contacts.TestContactsProvider;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * What the tests share: the backend replacement (stubs/backend), started once on a free local port
 * with the app's server settings pointed at it, and a signed-in user as registration leaves one.
 */
public final class TestSupport {

    public static BackendServer backend;

    private TestSupport() {
    }

    public static BackendServer useBackend() throws IOException {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        SettingsStore store = SettingsManagerImpl.getInstance().store;
        for (String key : new String[] {"web_server_url", "provisioning_server_url", "maps_api_url"}) {
            store.setStringValue(key, backend.url);
        }
        store.setStringValue("settings_key_balance_url", backend.url + "/balance.ashx");
        store.saveToFile();
        VippieApplication.getAppState().refreshBaseUrl();
        return backend;
    }

    /**
     * Registers the in-memory contacts provider (once per test) and returns it. The contact lookup
     * service is process-wide (StringUtil.provider), so it is made anew over this test's application.
     */
    public static TestContactsProvider useContacts() {
        StringUtil.setProvider(new ContactsDao(RuntimeEnvironment.getApplication()));
        ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(ContactsContract.AUTHORITY);
        if (client != null) {
            TestContactsProvider provider = (TestContactsProvider) client.getLocalContentProvider();
            client.close();
            return provider;
        }
        return Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Runs the contacts sync (7.8) of the signed-in account, which brings in the backend's users. */
    public static void syncContacts() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        new contacts.sync.ContactsSyncAdapter(app, true).onPerformSync(AccountHelper.getAccount(app), null, null,
                null, new android.content.SyncResult());
    }

    /**
     * A new activated backend user whose first name is the given one followed by its login (the
     * backend outlives each test, so names stay unique); profile "fn" holds it.
     */
    public static Store.Account newUser(String firstName) {
        Store.Account user = backend.store.newAccount();
        user.activated = true;
        user.profile.put("fn", firstName + user.login);
        return user;
    }

    /** A phone-book contact (another account) with one mobile number; returns its contact id. */
    public static long addPhoneBookContact(String name, String number) throws Exception {
        java.util.ArrayList<android.content.ContentProviderOperation> ops = new java.util.ArrayList<>();
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue("account_type", "com.google").withValue("account_name", "me@example.com").build());
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/name")
                .withValue("data1", name).build());
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/phone_v2")
                .withValue("data1", number).withValue("data2", 2).build());
        android.content.ContentProviderResult[] done = RuntimeEnvironment.getApplication().getContentResolver()
                .applyBatch(ContactsContract.AUTHORITY, ops);
        return android.content.ContentUris.parseId(done[0].uri);
    }

    /** A new activated backend account, stored in the settings and as the device account. */
    public static Store.Account signIn() throws IOException {
        useBackend();
        useContacts();
        Store.Account account = backend.store.newAccount();
        account.activated = true;
        SettingsStore store = SettingsManagerImpl.getInstance().store;
        store.settings.get("settings_key_user_name").value = account.login;
        store.settings.get("settings_key_password").value = account.sipPass;
        store.settings.get("settings_key_display_name").value = account.login;
        store.saveToFile();
        Bundle userData = new Bundle();
        userData.putString("settings_user_login", account.login);
        userData.putString("settings_user_password", account.sipPass);
        AccountHelper.addAccount(RuntimeEnvironment.getApplication(), account.login, account.sipPass,
                account.sipPass, userData);
        return account;
    }

    /** Idles the main looper until the condition holds (background threads answer meanwhile). */
    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Starts the activity of the intent (resumed). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The e-mail login as a new user reaches it: the authenticator's add-account intent opens the
     * activation screen, whose "Log in with e-mail" opens LoginActivity.
     */
    public static LoginActivity loginScreen() throws IOException {
        useBackend();
        Bundle reply = new AccountHelper(RuntimeEnvironment.getApplication()).addAccount((android.accounts.AccountAuthenticatorResponse) null,
                RuntimeEnvironment.getApplication().getString(R.string.account_type), null, (String[]) null, null);
        Activity first = start((Intent) reply.getParcelable(AccountManager.KEY_INTENT));
        first.findViewById(R.id.button_email).performClick();
        return start(shadowOf(first).getNextStartedActivity());
    }

    /** What another user does: a form POST to the backend replacement's API signed in as that user. */
    public static String post(Store.Account as, String path, String form) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(backend.url + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                (as.login + ":" + as.sipPass).getBytes("UTF-8")));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes("UTF-8"));
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** One run of the events sync as EventsSyncService's worker runs it: the backend's history into the app. */
    public static void syncEvents() {
        Context app = RuntimeEnvironment.getApplication();
        new EventsSyncAdapter(app, true).onPerformSync(AccountHelper.getSyncAccount(app), null, null, null,
                new SyncResult());
    }

    /**
     * Polls until the condition holds, failing after 15 s; the fake clock moves on too, so delayed
     * work (the events service's 500 ms debounce) comes due. Answers true, so it reads in asserts.
     */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }
}
