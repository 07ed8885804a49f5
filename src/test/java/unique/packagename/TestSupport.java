package unique.packagename;

import android.content.ContentProviderClient;
import android.os.Bundle;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.core.contacts.auth.AccountHelper;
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

    /** Polls (idling the main looper) until the condition holds or 15 s pass; answers whether it held. */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // the clock moves on too, so delayed work (the events service's 500 ms debounce) comes due
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
