/*
 * Finds, adds and replaces the single account of the type named by R.string.account_type, and
 * answers the system's authenticator calls for it. Every lookup goes through getAccount, so all
 * helpers see the same account or null. Adding goes through createNewAccount and then addAccount:
 * first the old accounts of the type are removed, then the new one is added with contact sync
 * switched on. saveAccount feeds that path and passes the password as the token. getAuthToken
 * reads back the stored password, so it returns the same string.
 */
package app.core.contacts.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.netlive.pbx.R;

import unique.packagename.registration.fragment.SingleActivityLogin;

/**
 * The app's account: the authenticator the system binds through AccountAuthenticatorService, and the
 * static helpers the rest of the app uses to find, add and replace the one account. The password is
 * also stored as the auth token of type "", which Main reads back through getAuthToken.
 */
public class AccountHelper extends AbstractAccountAuthenticator {

    /**
     * Also passed to the framework base class; kept here to reach AccountManager and to build the
     * login intent.
     */
    public final Context context;

    public AccountHelper(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Each lookup and each add uses this resource string, so the account type is whatever that
     * resource holds.
     */
    public static String getAccountType(Context context) {
        return context.getString(R.string.account_type);
    }

    public static Account getAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(getAccountType(context));
        // With several accounts of the type, the first one AccountManager lists wins; with none
        // the result is null, which hasAccount and isSyncEnabled test for.
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static Account findAccount(Context context) {
        return getAccount(context);
    }

    public static Account getSyncAccount(Context context) {
        return getAccount(context);
    }

    public static boolean hasAccount(Context context) {
        return getAccount(context) != null;
    }

    public static boolean isSyncEnabled(Context context) {
        Account account = getAccount(context);
        // A null account short-circuits to false before ContentResolver is asked.
        return account != null && ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
    }

    public static Account addAccount(Context context, String login, String password, String token, Bundle userData) {
        Account account = new Account(login, getAccountType(context));
        AccountManager manager = AccountManager.get(context);
        // The password and the user data go in with the account; the token is stored on the next
        // line under type "".
        manager.addAccountExplicitly(account, password, userData);
        manager.setAuthToken(account, "", token);
        // Syncable (1) plus automatic sync for the contacts authority, so isSyncEnabled reports
        // true right after adding.
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        return account;
    }

    /** Replaces whatever account there is by a new one. */
    public static Account createNewAccount(Context context, String login, String password, String token, Bundle userData) {
        AccountManager manager = AccountManager.get(context);
        // Removes every account of the type, not just the first, so afterwards getAccount can only
        // find the new one.
        for (Account old : manager.getAccountsByType(getAccountType(context))) {
            manager.removeAccountExplicitly(old);
        }
        return addAccount(context, login, password, token, userData);
    }

    /** Saves the provisioned account; the activation code is kept in its user data. */
    public static Account saveAccount(Context context, String login, String password, String code, Bundle userData) {
        // A caller's bundle is written into directly; with null a fresh one is used, so the code
        // is stored either way.
        Bundle data = userData != null ? userData : new Bundle();
        data.putString("activation_code", code);
        // The password is passed twice: once as the account password and once as the "" token.
        return createNewAccount(context, login, password, password, data);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // Adding from system settings creates no account here; it returns KEY_INTENT for the login
        // screen, carrying the response so the login can answer it.
        Intent intent = SingleActivityLogin.createIntent(context);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // authTokenType and options are ignored: whatever type is asked for, the result is the
        // stored password.
        bundle.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(context).getPassword(account));
        return bundle;
    }

    /**
     * This and the remaining authenticator calls each return null without using the response.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
