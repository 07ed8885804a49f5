package unique.packagename;

import android.content.ContentProviderClient;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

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

    /** Registers the in-memory contacts provider (once per test) and returns it. */
    public static TestContactsProvider useContacts() {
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

    /** Idles the main looper until done holds (background work answered), failing after 10 s. */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
