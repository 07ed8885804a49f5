/*
 * Static helpers that keep no state of their own, apart from the SIP instance id, which is
 * persisted through SettingsStore. getDeviceId falls back to getSipInstanceId, and the transport
 * helpers map between names and the index codes in TRANSPORTS. The chat helpers turn markers into
 * spans, stored events into an e-mail transcript, and group-chat events into readable lines;
 * getGroupChatEventText uses memberNames for added members. HTTP actions run through
 * HttpRequestTask and block the caller, while token registration runs RegistrationTask on a new
 * thread.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.jalvatra.sip.SipUri;
import com.netlive.pbx.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.http.request.HttpRequestTask;
import app.preferences.SettingsStore;
import app.push.registration.RegistrationCallback;
import app.push.registration.RegistrationTask;
import app.ui.dialog.DialogClickHandler;
import app.util3.AppConfig;
import pub.devrel.easypermissions.EasyPermissions;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.features.avatarshape.AvatarShape;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Static helpers shared across the app: device ids, User-Agent, transport codes, permissions,
 * blocking HTTP actions, push token registration, chat text helpers and small dialogs.
 */
public final class AppUtils {

    // Transport codes as PJSIPManager.getTransportParam() reads them: 0 UDP, 1 TCP, 2 TLS
    public static final String[] TRANSPORTS = {"UDP", "TCP", "TLS"};

    /**
     * Index order matters: applyMarkdownSpans turns index 0 into bold, 1 into italic and 2 into
     * strike-through. Each pattern needs at least one character between its markers, and that text
     * may hold no newline and no copy of the same marker. So "**", or a pair split across lines,
     * is left as typed.
     */
    public static final Pattern[] MARKDOWN = {
            Pattern.compile("\\*([^*\\n]+)\\*"), Pattern.compile("_([^_\\n]+)_"), Pattern.compile("~([^~\\n]+)~")};

    private AppUtils() {
    }

    public static String getUserAgentInfo() {
        // The result has the form PbxPhone/<app version> (Android <release>; <device model>) and
        // is built fresh on every call.
        return "PbxPhone/" + AppConfig.getAppVersionName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * The SIP instance id: a random UUID made once and kept in settings_key_sip_instance.
     */
    public static synchronized String getSipInstanceId() {
        SettingsStore store = SettingsManagerImpl.getInstance().store;
        SettingsStore.Setting setting = store.settings.get("settings_key_sip_instance");
        // The method is synchronized so two first callers cannot each make and save a different
        // UUID. Only a null or empty value is replaced, and it is saved at once, so every later
        // call and restart returns the same string.
        if (TextUtils.isEmpty(setting.value)) {
            setting.value = UUID.randomUUID().toString();
            store.save();
        }
        return setting.value;
    }

    public static String getDeviceId() {
        return getDeviceId(VippieApplication.appContext);
    }

    /**
     * A UUID derived from the device's ANDROID_ID, so it stays the same across installs; without
     * one the SIP instance id is used.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            return getSipInstanceId();
        }
        // nameUUIDFromBytes hashes the UTF-8 bytes into a name-based UUID, so the same ANDROID_ID
        // always yields the same string and the raw id itself is never handed out.
        return UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8"))).toString();
    }

    /**
     * "UDP", "TCP" or "TLS" to its transport code as text ("0", "1", "2"); "0" for anything else.
     */
    public static String protocolCode(String protocol) {
        // Case is ignored, so "tls" gives "2" and "Tcp" gives "1". Null or an unknown name such as
        // "SCTP" falls through to "0", the UDP code.
        for (int i = 0; i < TRANSPORTS.length; i++) {
            if (TRANSPORTS[i].equalsIgnoreCase(protocol)) {
                return String.valueOf(i);
            }
        }
        return "0";
    }

    public static String transportName(int code) {
        // Codes outside 0..2, such as -1 or 3, give "UDP", the same default protocolCode uses.
        return code >= 0 && code < TRANSPORTS.length ? TRANSPORTS[code] : TRANSPORTS[0];
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        return EasyPermissions.hasPermissions(context, permissions);
    }

    public static void requestPermissionsWithRationale(Activity activity, String rationale, int requestCode, String... permissions) {
        // This delegates to EasyPermissions. The grant result comes back to the activity under
        // requestCode, so the activity's result handling must check that same code.
        EasyPermissions.requestPermissions(activity, rationale, requestCode, permissions);
    }

    /**
     * Runs the actions on the calling thread (never the main thread) and returns the result of
     * HttpRequestTask.doInBackground.
     */
    public static HttpActionResponse executeHttpAction(Context context, IHttpAction... actions) {
        return new HttpRequestTask(context).doInBackground(actions);
    }

    /**
     * Sends the push token to the server (an empty token with "logout" removes it) on a worker
     * thread; the callback, if any, hears the outcome.
     */
    public static void sendCloudToken(boolean simpleCallback, RegistrationCallback callback, String token, String message) {
        // Each call starts its own thread, so two quick calls can run their registrations side by
        // side. The thread name only labels it.
        new Thread(new RegistrationTask(token, callback, simpleCallback, message), "CloudToken").start();
    }

    public static AvatarShape createAvatarShape() {
        return new AvatarShape() {
            @Override
            public void drawBitmap(ImageView imageView, Bitmap bmp) {
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), bmp);
                drawable.setCircular(true);
                imageView.setImageDrawable(drawable);
            }

            @Override
            public void showPlaceholder(ImageView imageView) {
                imageView.setImageResource(R.drawable.ic_avatar_contact);
            }
        };
    }

    /**
     * Bold for *text*, italic for _text_, strike-through for ~text~; the markers are removed and
     * the spans already on the text are kept.
     */
    public static CharSequence applyMarkdownSpans(CharSequence text) {
        if (text == null) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (int style = 0; style < MARKDOWN.length; style++) {
            // Each style matches against a fresh snapshot of the text, so its offsets refer to the
            // text as the earlier styles left it. removed counts how far this style's own
            // deletions have shifted the later matches.
            Matcher matcher = MARKDOWN[style].matcher(builder.toString());
            int removed = 0;
            while (matcher.find()) {
                int start = matcher.start() - removed;
                int end = matcher.end() - removed;
                // Trace for "a *b* c": the match is 2..5. The closing marker at 4 is deleted
                // first, so index 2 still points at the opening one. The text becomes "a b c" and
                // the span covers 2..3, just "b". A second match in the same pass has both offsets
                // lowered by 2.
                builder.delete(end - 1, end);
                builder.delete(start, start + 1);
                removed += 2;
                Object span = style == 0 ? new StyleSpan(Typeface.BOLD)
                        : style == 1 ? new StyleSpan(Typeface.ITALIC) : new StrikethroughSpan();
                builder.setSpan(span, start, end - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * An e-mail (ACTION_SEND) with the transcript of the conversation with the uri's user, for
     * events of the given type in time order.
     */
    public static Intent createEmailIntent(Context context, SipUri uri, int type, boolean chooser) {
        String number = uri.getUser();
        StringBuilder body = new StringBuilder();
        // The indexes read below follow this projection: 0 timestamp, 1 direction, 2 display_name,
        // 3 gc_from, 4 data1. Rows are limited to this number and event type, with deleted rows
        // excluded, oldest first.
        Cursor cursor = context.getContentResolver().query(EventsContract.EventsColumns.eventsUri,
                new String[]{"timestamp", "direction", "display_name", "gc_from", "data1"},
                "number = ? AND type = ? AND deleted = 0", new String[]{number, String.valueOf(type)}, "timestamp ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String text = cursor.getString(4);
                    // Rows with empty data1 are left out of the transcript.
                    if (TextUtils.isEmpty(text)) {
                        continue;
                    }
                    // Direction 1 is the only value read as the other side. For it, the sender is
                    // gc_from, else display_name, else the bare number; every other direction is
                    // written as "Me".
                    String sender = cursor.getInt(1) != 1 ? "Me"
                            : !TextUtils.isEmpty(cursor.getString(3)) ? cursor.getString(3)
                            : !TextUtils.isEmpty(cursor.getString(2)) ? cursor.getString(2) : number;
                    // Each line is the timestamp as yyyy-MM-dd HH:mm in brackets, then the sender,
                    // a colon and the text, ending in a newline.
                    body.append('[').append(DateFormat.format("yyyy-MM-dd HH:mm", new Date(cursor.getLong(0))))
                            .append("] ").append(sender).append(": ").append(text).append('\n');
                }
            } finally {
                cursor.close();
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Conversation with " + number);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        // With chooser set, the ACTION_SEND intent is wrapped in a system chooser with no title.
        // Otherwise it is returned as is, for the caller to start.
        return chooser ? Intent.createChooser(intent, null) : intent;
    }

    /**
     * The line shown for a group-chat system event (EventsContract.GroupChatNotification.SubType).
     */
    public static String getGroupChatEventText(Context context, EventData event, String sender) {
        EventsContract.GroupChatNotification.SubType subType =
                EventsContract.GroupChatNotification.SubType.fromSubtype(event.subType);
        if (subType == null) {
            return "";
        }
        String data1 = event.getData("data1");
        String data2 = event.getData("data2");
        // member prefers data2 and falls back to data1; for example, data1 "ann" with an empty
        // data2 gives "ann". Only the remove-member and admin cases use it.
        String member = TextUtils.isEmpty(data2) ? data1 : data2;
        switch (subType) {
            case NEW_GROUP:
                return TextUtils.isEmpty(data2) ? sender + " created the group" : sender + " created the group \"" + data2 + "\"";
            case LEAVE_GROUP:
                return sender + " left the group";
            case DEL_MEMBER:
                return sender + " removed " + member;
            case SUBJECT_CHANGE:
                return sender + " changed the subject to \"" + data2 + "\"";
            case PHOTO_CHANGE:
                // Here and for VIDEO_CHANGE, an empty data1 means the media was removed; any other
                // value means it changed.
                return TextUtils.isEmpty(data1) ? sender + " removed the group photo" : sender + " changed the group photo";
            case ADD_MEMBER:
                // Added members come from data1 as a JSON array, not from member, so several names
                // can show.
                return sender + " added " + memberNames(data1);
            case DEL_GROUP:
                return sender + " deleted the group";
            case JOIN_GROUP:
                return sender + " joined the group";
            case ADD_ADMINS:
                return sender + " made " + member + " an admin";
            case DEL_ADMINS:
                return sender + " removed " + member + " as admin";
            case DEL_YOU:
                return sender + " removed you";
            case VIDEO_CHANGE:
                return TextUtils.isEmpty(data1) ? sender + " removed the group video" : sender + " changed the group video";
            default:
                return "";
        }
    }

    // Display names from the members JSON of GroupChatNotificationEventData.buildMembersJson
    public static String memberNames(String membersJson) {
        if (TextUtils.isEmpty(membersJson)) {
            return "";
        }
        StringBuilder names = new StringBuilder();
        try {
            JSONArray members = new JSONArray(membersJson);
            for (int i = 0; i < members.length(); i++) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                // A member without "dn" uses its "l" value instead, and a comma goes before every
                // name but the first. For example, [{"dn":"Ann"},{"l":"bob"}] gives "Ann, bob".
                names.append(members.getJSONObject(i).optString("dn", members.getJSONObject(i).optString("l")));
            }
        } catch (JSONException e) {
            // Any parse error, even after some names were read, returns the input unchanged, so
            // the caller still has text to show.
            return membersJson;
        }
        return names.toString();
    }

    /**
     * A "leave this group?" confirmation; Yes goes to the handler, No just closes.
     */
    public static AlertDialog.Builder createLeaveGroupDialog(Activity activity, final DialogClickHandler handler) {
        // Only the builder is returned; the caller must still call show() or create() on it.
        return new AlertDialog.Builder(activity)
                .setMessage("Leave this group?")
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.onDialogClick(dialog, which);
                    }
                })
                .setNegativeButton(R.string.button_no, null);
    }
}
