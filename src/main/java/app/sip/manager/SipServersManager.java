/*
 * Fetches the SIP and TURN server list, caches it, and applies it to settings and to the running
 * SIP stack. scheduleFetch starts a background ServerFetchTask unless turn-from-api is disabled.
 * The task posts to /balancing.ashx and parses the reply, falling back to the cached file for
 * replies under ten characters. It then writes the reply to a private file and reports to
 * httpPairsListener. On success the listener calls applyServerChanges, which resolves the user's
 * SIP server by longest prefix in the DnsTree, stores the TURN settings, and then either restarts
 * the stack or re-registers. The syncing flag, guarded by the instance monitor, lets only one
 * fetch run at a time.
 */
package app.sip.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import app.sip.util.DnsTree;
import app.sip.util.DnsTree.DnsTreeNode;
import common.util.log.Logger;
import app.util.StringBuilders;
import app.core.contacts.auth.AccountHelper;
import app.http.request.EmoticonLoaderThread;
import app.http.request.FastPostHttp;
import app.http.request.HttpListener;
import app.preferences.SettingsProvider;
import app.preferences.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;

public class SipServersManager
{
    /**
     * Result of the last completed fetch; null until the first one finishes.
     */
    public Boolean loaded;
    /**
     * True while a fetch task runs. startFetch sets it and the listener clears it, both under this
     * instance's monitor.
     */
    public Boolean syncing = false;
    /**
     * Name of the app-private file holding the last server response that parsed.
     */
    private static final String VSLIST_FILENAME = "vservlist";
    private static final String TAG = "SipServersManager";
    
    // singleton SipServersManager instance, created lazily
    public static SipServersManager instance = null;
    
    /**
     * TURN host with port 3478 appended, or empty when the last parsed response had no turn key;
     * empty means no TURN server.
     */
    public String turnServer = "";
    
    public SipServerListStore dnsList = new SipServerListStore();
    
    /**
     * Counts scheduled fetches since server changes were last applied
     */
    public int serverCounter = 0;
    
    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static SipServersManager getInstance()
    {
        if (instance == null)
        {
            instance = new SipServersManager();
        }
        return instance;
    }
    
    public SipServersManager()
    {
        serverCounter = 0;
    }
    
    /**
     * Always returns 0. With fromPush the cached response is parsed synchronously but not applied
     * to settings or the stack; otherwise a fetch is scheduled.
     */
    public int init2(Boolean fromPush)
    {
        Log.i(TAG, StringBuilders.create("called init(), serverCounter: ").append(serverCounter).toString());
        if (fromPush)
        {
            String servers = readCachedServers();
            try
            {
                // An empty or missing cache makes the JSONObject constructor throw, which is only
                // logged, so the previous servers stay in place.
                parseServers(servers);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "problem parsing servers for push", e);
            }
        }
        else
        {
            scheduleFetch();
        }
        return 0;
    }
    
    /**
     * The servers key is required: its value is saved to the account and loaded into the tree, and
     * a missing key throws before turnServer is touched. The turn key is optional, so a turn value
     * of h gives h:3478.
     */
    public void parseServers(String servers) throws JSONException
    {
        JSONObject json = new JSONObject(servers);
        dnsList.saveServerList(json.getString("servers"));
        String turn = "";
        try
        {
            // A missing turn key leaves turn empty, which clears any TURN server from an earlier
            // response.
            turn = new JSONObject(servers).getString("turn") + ":3478";
        }
        catch (JSONException e)
        {
            // so what
        }
        turnServer = turn;
    }
    
    /**
     * Loads the server list in the background and reports the result to its listener
     */
    public class ServerFetchTask extends EmoticonLoaderThread
    {
        /**
         * onResult is called from run, so applying the changes happens on whatever thread executes
         * this task, not on the caller of scheduleFetch.
         */
        @Override
        public void run()
        {
            Boolean success = fetchServersFromWebserver();
            emoticons.onResult(success);
        }
    }
    
    /**
     * Schedules fetching the server list unless turn from api is disabled
     */
    public synchronized void scheduleFetch()
    {
        // The counter grows on every call and is reset to 0 only by applyServerChanges.
        serverCounter++;
        if (dnsList.tree == null || serverCounter > 0 || serverCounter == 0)
        {
            SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
            // When turn-from-api is disabled no fetch starts, although the counter has still been
            // increased.
            if (!settings.store.settings.get("settings_key_turn_from_api_disabled").getBooleanValue())
            {
                this.startFetch();
            }
        }
    }
    
    // fetches the server list from the webserver and caches it in a file
    public boolean fetchServersFromWebserver()
    {
        Log.i(TAG, "reading servers from webserver");
        FastPostHttp fph = new FastPostHttp();
        String response;
        try
        {
            // Any exception here, including a network failure, returns false and leaves the
            // current servers and cache unchanged.
            response = fph.postForText(null, VippieApplication.getAppState().buildUrl("/balancing.ashx"));
            String responseMessage = "response: " + response;
        }
        catch (Exception e)
        {
            Log.e(TAG, "", e);
            return false;
        }
        
        // too short answers fall back to the cached list
        if (response.length() < 10)
        {
            // The cached text stands in for the short reply and is written back to the file below.
            response = readCachedServers();
        }
        
        try
        {
            // A parse failure returns before the file write, so a reply that does not parse never
            // replaces the cache.
            parseServers(response);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "", e);
            return false;
        }
        
        try
        {
            // MODE_PRIVATE overwrites the previous cache; a write error is only logged and the
            // fetch still reports success.
            FileOutputStream fos = VippieApplication.appContext.openFileOutput(VSLIST_FILENAME,
                Context.MODE_PRIVATE);
            try
            {
                fos.write(response.getBytes());
            }
            finally
            {
                fos.close();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "", e);
        }
        Log.i(TAG, "reading servers from webserver done");
        return true;
    }
    
    /**
     * Receives the fetch result from ServerFetchTask; loaded is assigned outside the monitor that
     * guards syncing.
     */
    private HttpListener httpPairsListener = new HttpListener()
    {
        @Override
        public void onResult(Boolean result)
        {
            loaded = result;
            if (loaded)
            {
                // Changes are applied before syncing is cleared, so any fetch requested while they
                // are being applied is dropped.
                applyServerChanges();
            }
            // reset syncing flag in any case
            synchronized (SipServersManager.this)
            {
                syncing = false;
            }
        }
        
    };
    
    public void startFetch()
    {
        // Check-and-set under the monitor so two callers cannot both start a task; a request made
        // while one runs is dropped, not queued.
        synchronized (this)
        {
            if (syncing)
            {
                Log.e(TAG, "sync in progress droping new request!");
                return;
            }
            syncing = true;
        }
        ServerFetchTask task = new ServerFetchTask();
        // The listener is attached before start so the task always has somewhere to report its
        // result.
        task.emoticons = this.httpPairsListener;
        task.start();
    }
    
    public boolean hasTurnServer()
    {
        return !TextUtils.isEmpty(turnServer);
    }
    
    public void saveTurnSettings()
    {
        SettingsStore store = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store;
        // Enabled and forced TURN both follow whether a TURN server is known.
        store.settings.get("settings_key_enabled_turn").setBooleanValue(hasTurnServer());
        store.settings.get("settings_key_forced_turn").setBooleanValue(hasTurnServer());
        store.settings.get("settings_key_turn_server").value = turnServer;
        
        // Stun mode is 1 without a TURN server and 0 with one; only turnServer is read, so
        // parseServers must run first for new values to apply.
        store.settings.get("settings_key_stun_mode").setIntValue(!hasTurnServer() ? 1 : 0);
            
        store.saveToFile();
    }
    
    /**
     * Returns an empty string when the cache file is missing or cannot be read.
     */
    public String readCachedServers()
    {
        try
        {
            FileInputStream fis = VippieApplication.appContext.openFileInput(VSLIST_FILENAME);
            InputStreamReader isr = new InputStreamReader(fis);
            try
            {
                // The buffer is sized from the stream's available bytes and filled in one read,
                // decoded with the platform default charset used by getBytes() when writing.
                char[] inputBuffer = new char[fis.available()];
                isr.read(inputBuffer);
                return new String(inputBuffer);
            }
            finally
            {
                isr.close();
                fis.close();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "", e);
        }
        return "";
    }
    
    public void applyServerChanges()
    {
        Boolean turnServerChanged;
        Boolean sipServerChanged = false;
        synchronized (this)
        {
            SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
            String oldSipServer = settings.getSipServer();
            // resolveServer falls back to the saved SIP server, so a user with no matching prefix
            // yields no change.
            String newSipServer = resolveServer(settings.getUserName());
            String serverMessage = "server old: " + oldSipServer + "new: " + newSipServer;
            String turnMessage = "turn server : " + turnServer;
            // Read before saveTurnSettings runs, so it reflects settings as they were before this
            // update.
            String oldTurnServer = settings.getTurnServer();
            saveTurnSettings();
            turnServerChanged = turnServer.equals(oldTurnServer) == false;
            
            // An empty resolved server never overwrites the stored one. For example, old a and new
            // b stores b and marks the SIP server as changed.
            if (!TextUtils.isEmpty(newSipServer) && oldSipServer.equals(newSipServer) == false)
            {
                sipServerChanged = true;
                String changeMessage = "server changed, will reregister, old: " + oldSipServer + " new: "
                    + newSipServer;
                boolean success = settings.store.setStringValue("settings_key_sip_server", newSipServer);
                if (success)
                {
                    settings.store.saveToFile();
                    Logger.ErrorLogger.verbose("Stored sip server");
                }
                else
                {
                    Logger.ErrorLogger.warn("Couldn't store sip server");
                }
            }
            
            // Resetting the counter marks the fetched servers as applied.
            this.serverCounter = 0;
        }
        
        // The stack is restarted outside this monitor: SipManager and registerSip take their own locks.
        // A turn change restarts the whole stack and registers again, which also picks up a
        // new sip server. A sip server change alone only re-registers.
        if (turnServerChanged == true)
        {
            SipManager sm = (SipManager) SipManager.getInstance();
            sm.restart();
            try
            {
                sm = (SipManager) SipManager.getInstance();
                // start(false) runs only after restart returns; if start throws, registerSip is
                // skipped and the failure is only logged.
                sm.start(false);
                VippieApplication.registerSip();
            }
            catch (SipClient.SipClientException e)
            {
                Log.e(TAG, "Problem starting sipManager");
            }
        }
        else if (sipServerChanged == true)
        {
            SipManager sm = (SipManager) SipManager.getInstance();
            sm.restartService();
        }
    }
    
    /**
     * After reset the next resolveServer reloads the tree from the now empty account data, so
     * resolution falls back to the saved SIP server.
     */
    public void reset()
    {
        this.turnServer = "";
        this.dnsList.tree = null;
        Context context = VippieApplication.appContext;
        if (AccountHelper.hasAccount(context))
        {
            Account account = AccountHelper.getAccount(context);
            AccountManager.get(context).setUserData(account, "sip.serverList", "");
        }
    }
    
    /**
     * Resolves the sip server for the given user name by the longest matching prefix in the server list, falls back
     * to the sip server saved in settings
     * 
     * @param userName
     *            user name to resolve
     */
    public String resolveServer(String userName)
    {
        // Deepest node reached while matching userName characters; it stays null when even the
        // first character has no child.
        DnsTreeNode nearestnode = null;
        String server = "";
        SettingsProvider settings = VippieApplication.getSettingsProvider();
        
        // load the server list on first use
        if (dnsList.tree == null)
        {
            Context context = VippieApplication.appContext;
            if (AccountHelper.hasAccount(context))
            {
                // Without an account an empty tree is used, so every lookup falls back to
                // settings.
                dnsList.loadFromJson(AccountManager.get(context).getUserData(AccountHelper.getAccount(context),
                    "sip.serverList"));
            }
            else
            {
                dnsList.tree = new DnsTree();
            }
        }
        
        DnsTreeNode walkingnode = null;
        Map<Character, DnsTreeNode> children = dnsList.tree.root.children;
        
        // get longest matching prefix
        for (int i = 0; i < userName.length(); i++)
        {
            char currentchar = userName.charAt(i);
            if (children.containsKey(currentchar))
            {
                walkingnode = children.get(currentchar);
                nearestnode = walkingnode;
                children = walkingnode.children;
            }
            else
                break;
        }
        
        // find an ascestor that is a terminal
        while (nearestnode != null && nearestnode.terminal == false)
        {
            nearestnode = nearestnode.parent;
        }
        
        if (nearestnode != null)
        { // found a node
            server = nearestnode.value;
        }
        
        // No terminal match, or a match with an empty value, both fall back to the SIP server from
        // settings.
        if (TextUtils.isEmpty(server))
        {
            return ((SettingsManagerImpl) settings).getSipServer();
        }
        
        return server;
    }
    
}
