/*
 * Fetches the groups the user belongs to and merges their members into one set of ContactForSync
 * records. parseResponse reads the reply as a JSON array of group objects and calls parseContact
 * once per group. It passes a shared set, so a person listed in several groups is kept once and
 * collects every group id. The result bundles the group list, the member set and an MD5 checksum
 * of the raw reply. parseContact reads the sync account through the Context given to the
 * constructor.
 */
package app.contacts.http;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.contacts.Phone;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.contacts.StringUtil;
import app.contacts.groups.ContactGroup;
import app.util3.AppConfig;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.core.contacts.auth.AccountHelper;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Downloads groups and their members. Credentials go in the Authorization header rather than a
 * body, so getEntity returns null.
 */
public class ContactsDownloadHttpAction implements IHttpAction {

    /**
     * Used only by parseContact for the account lookup; getHeaders receives its own Context.
     */
    public Context context;

    public ContactsDownloadHttpAction(Context context) {
        this.context = context;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getAppState().buildUrl("/cs.ashx");
    }

    @Override
    public HttpMethod getHttpMethod() {
        return IHttpAction.HttpMethod.POST;
    }

    @Override
    public HttpEntity getEntity() {
        return null;
    }

    @Override
    public HttpActionResponse parseResponse(String response, Map<String, String> headers) {

        try {
            // Any JSONException, whether from this top-level array or from inside parseContact,
            // fails the whole download, and no partial result is returned.
            JSONArray json = new JSONArray(response);

            List<ContactGroup> result = new ArrayList<ContactGroup>();

            HashSet<ContactForSync> contactSet = new HashSet<ContactForSync>();
            for (int i = 0; i < json.length(); i++) {
                // Groups keep reply order, and contactSet is filled as a side effect of each call.
                ContactGroup group = parseContact(json.getJSONObject(i), contactSet);
                result.add(group);
            }

            ContactsDownloadResult data = new ContactsDownloadResult();
            data.contacts = result;
            data.contactSet = contactSet;

            String rcvdJson = response;
            // The checksum covers the exact text received, so a change in formatting or key order
            // gives a new value even when the contacts are the same.
            data.checksum = StringUtil.md5(rcvdJson);

            return new HttpActionResponse(Status.OK, data);
        } catch (JSONException e) {
            Log.w("ContactsDownloadHttpAc", e);
            return new HttpActionResponse(Status.FAIL, "ContactsDownloadHttpAction Parsing contacts failed", e);
        }
    }

    public final ContactGroup parseContact(JSONObject jsonObject, Set<ContactForSync> contactSet) throws JSONException {

        // The account is looked up again for every group; its name is used below to flag the group
        // as own.
        Account account = AccountHelper.getAccount(context);

        // Missing keys give 0 for the ids and an empty string for the name, so a sparse group
        // object still produces a ContactGroup.
        int bid = jsonObject.optInt("bid");
        int pid = jsonObject.optInt("pid");
        String brn = jsonObject.optString("brn");
        ContactGroup appGroup = new ContactGroup(bid, pid, brn, false);

        // A group without a "pro" array yields a group with no members and leaves contactSet
        // unchanged.
        JSONArray array = jsonObject.optJSONArray("pro");
        if (array != null) {

            for (int i = 0; i < array.length(); i++) {
                JSONObject p = array.optJSONObject(i);

                String lg = p.optString("lg");
                String fn = p.optString("fn");
                String ln = p.optString("ln");
                String em = p.optString("em");
                String co = p.optString("co");
                String ci = p.optString("ci");
                String cc = p.optString("cc");
                // fe counts as true only when its text is exactly "1"; a missing key gives false.
                boolean fe = p.optString("fe").equals("1");


                ContactForSync contactForSync = new ContactForSync();
                contactForSync.syncLogin = lg;                    //unique user id
                contactForSync.nickname = fn;                //user nickname
                contactForSync.firstName = ln;
                contactForSync.lastName = em;
                contactForSync.company = co;
                contactForSync.jobTitle = ci;
                contactForSync.avatarExists = fe;
                // ts must match AppConfig.utcTimestampFormat. If parsing fails, the error is
                // logged, avatarTimestamp keeps its default, and the download continues.
                if (!TextUtils.isEmpty(p.optString("ts"))) {
                    try { // add avatar modification date
                        contactForSync.avatarTimestamp = AppConfig.utcTimestampFormat.parse(
                                p.optString("ts")).getTime();
                    } catch (ParseException e) {
                        Log.w("ContactsDownloadHttpAc",
                                "ContactsDownloadHttpAction could not parse date", e);
                    }
                }

                // add own contact login
                contactForSync.addPhone(new Phone(lg, lg, 0, null, false));

                // add foreign phones
                String pn = p.optString("pn");

                // pn may hold a JSON array or a single value, and nextValue decides which. Each
                // number gets a "+" prefix, so ["4812","4913"] adds "+4812" and "+4913". In the
                // single-value branch the raw pn text is prefixed, so 4812 adds "+4812". Text that
                // nextValue cannot parse throws and fails the whole download.
                if (!"".equals(pn)) {
                    Object pnObj = new JSONTokener(pn).nextValue();
                    if (pnObj instanceof JSONArray) {
                        for (int ii = 0, len = ((JSONArray) pnObj).length(); ii < len; ii++) {
                            String tmp = ((JSONArray) pnObj).getString(ii);
                            Phone phone = Phone.create("+" + tmp, 2);
                            contactForSync.addPhone(phone);
                        }
                    } else {
                        Phone phone = Phone.create("+" + pn, 2);
                        contactForSync.addPhone(phone);
                    }
                }

                // add extensions
                String ext = p.optString("ext");

                // The text is read as an array by stripping brackets and double quotes and
                // splitting on commas, so ["101","102"] gives 101 and 102. Spaces after commas are
                // kept.
                if (!TextUtils.isEmpty(ext)) {
                    ext = ext.replaceAll("\\[", "").replaceAll("]", "").replaceAll("\"", "");
                    String[] extSplit = ext.split(",");
                    for (String extension : extSplit) {
                        contactForSync.addPhone(new Phone(extension, lg, 0, null, false));
                    }
                }

                // A group is flagged own when any of its members has the sync account's login.
                if (contactForSync.syncLogin.equals(account.name)) {
                    appGroup.own = true;
                }

                // if contact exists add group ID to contact
                if (contactSet.contains(contactForSync)) {
                    // Set has no lookup by value, so the stored equal instance is found by
                    // scanning. The group id is added to that stored instance and the freshly
                    // built one is discarded, which means field values from the first group that
                    // listed the person are kept.
                    for (ContactForSync c : contactSet) {
                        if (c.equals(contactForSync)) {
                            c.groupIds.add(bid);
                            break;
                        }
                    }
                } else {
                    // A first-seen member records this group id before it is stored.
                    contactForSync.groupIds.add(bid);
                    contactSet.add(contactForSync);
                }
            }
        }

        return appGroup;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> result = new HashMap<String, String>();

        // Unlike the upload and delta actions, this header uses the stored user name and password,
        // joined with a colon.
        SettingsManagerImpl settingsManager = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
        String userAuth = String.format("%s:%s", settingsManager.getUserName(),
                settingsManager.getPassword());
        result.put("Authorization", "Basic " +
                Base64.encodeToString(userAuth.getBytes(), Base64.NO_WRAP));

        return result;
    }

    /**
     * Payload of the OK response. It is a non-static inner class, so each instance is tied to an
     * outer ContactsDownloadHttpAction.
     */
    public class ContactsDownloadResult {
        public List<ContactGroup> contacts;
        public Set<ContactForSync> contactSet;
        public String checksum;
    }
}
