/*
 * Sends, receives and stores group chat events, and uploads group attachments. Incoming events
 * pass through notifyEvent, which either moves a plain message's delivery state forward with the
 * server or applies a group notification (members, subject, photo, video, admins) to the thread
 * cached by GroupChatThreadLoader, fetching that thread from the server when it is not cached.
 * Outgoing events pass through removeEvent, which sends the matching group request and on success
 * stores the server id in confId and moves the event to state 3; plain messages are sent through
 * handleDownloadResult. Every server call here runs on the caller's thread through
 * HttpRequestTask, and successful paths clear errorMessage and processTimestamp before saving the
 * event.
 */
package app.events.groupchat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.attachment.AttachmentUploadTask;
import app.util3.AppConfig;
import event.parser.AttachmentBodyParser;
import app.chat.reply.ReplayEntry;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.GroupChatEntry;
import l.a.g0.groupchat.FavoritesManager;
import l.a.g0.groupchat.GroupChatThreadLoader;
import app.groupchat.request.AddAdminRequest;
import app.groupchat.request.AddGroupRequest;
import app.groupchat.request.AddMemberRequest;
import app.groupchat.request.ConfMessageRequest;
import app.groupchat.request.DelAdminRequest;
import app.groupchat.request.DelAvatarRequest;
import app.groupchat.request.DelMemberRequest;
import app.groupchat.request.GetGroupRequest;
import app.groupchat.request.JoinGroupRequest;
import app.groupchat.request.LeaveGroupRequest;
import app.groupchat.request.ReadMessageRequest;
import app.groupchat.request.SendMessageRequest;
import app.groupchat.request.SetGroupSubjectRequest;
import app.http.request.HttpRequestTask;
import app.contacts.StringUtil;
import app.util.StringBuilders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.parser.GroupChatEventDataParser;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Event factory for group chat rows. It builds GroupChatEventData objects and renderers, and it
 * runs the server side of each group event. Notification subtypes from
 * EventsContract.GroupChatNotification.SubType pick the branch in notifyEvent and removeEvent.
 * Events with no matching subtype are handled as plain chat messages whose delivery state is
 * counted in event.state.
 */
public class GroupChatEventFactory implements AttachmentFactory {

    /**
     * A single static parser is shared by all instances and handed out by getHandler.
     */
    public static final GroupChatEventDataParser parser = new GroupChatEventDataParser();

    /**
     * Reads the cursor's current row into a new event and does not move the cursor, so the caller
     * chooses the row.
     */
    @Override
    public EventData fromCursor(Cursor cursor) {
        return new GroupChatEventData(cursor);
    }

    /**
     * Returns all stored group chat rows that share the reference event's conf_id and direction.
     * Each row is built by the factory registered for its own kind, so the list can hold events of
     * other classes. A null cursor gives an empty list.
     */
    @Override
    public List<EventData> queryEvents(ContentResolver contentResolver, EventData refEvent) {
        // The type filter is a literal in the selection. conf_id and direction are bound as
        // arguments, and direction is turned into a string for binding.
        Cursor cursor = contentResolver.query(EventsContract.GroupChat.groupChatUri, EventsContract.EventsColumns.eventsProjection, "type=4 AND conf_id=? AND direction=?", new String[]{refEvent.confId, Integer.toString(refEvent.direction)}, null);
        List<EventData> eventDataList = new ArrayList<>();
        if(cursor != null) {
            while (cursor.moveToNext()) {
                // The integers in projection columns 6 and 7 choose the factory. Rows for which
                // the registry has no factory are skipped and do not appear in the result.
                IEventFactory iEventFactory = EventFactoryRegistry.getFactory(cursor.getInt(6), cursor.getInt(7));
                if (iEventFactory != null) {
                    eventDataList.add(iEventFactory.fromCursor(cursor));
                }
            }
            // The cursor is closed only after the whole loop, so every row has been read before it
            // is released.
            cursor.close();
        }
        return eventDataList;
    }

    /**
     * A new, empty group chat event that callers fill in themselves.
     */
    @Override
    public EventData getDefaultEvent() {

        return new GroupChatEventData();
    }

    /**
     * Each call returns a new GroupChatEntry renderer, so callers do not share renderer state.
     */
    @Override public EventEntryRenderer getEntry() {
        return new GroupChatEntry();
    }

    /**
     * Copies the reference event through the GroupChatEventData copy constructor, giving a
     * separate object the caller can change.
     */
    @Override
    public EventData cloneEvent(EventData refEvent) {
        return new GroupChatEventData(refEvent);
    }

    /**
     * Processes one incoming group chat event. Plain messages are acknowledged or marked read with
     * the server. Notifications update the cached group thread and then persist the event. Network
     * calls block the calling thread. The thread lookup may itself make a GetGroupRequest and
     * download avatar or video media before the notification is applied.
     */
    @Override public void notifyEvent(Context ctx, EventData event) {
        String logMessage = "dispatchIncomingEvent:" + event;
        // A null subtype means the event is not a group notification and is treated as an ordinary
        // chat message.
        EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType.fromSubtype(event.subType);
        if(subtype == null){
            if(event.subType == 0){
                // For subtype 0 the byte count is the length of the preview text encoded in the
                // platform default charset. For example, the text "hi" gives 2.
                event.transferredBytes = event.getPreviewText().getBytes().length;
            }
            // Delivery state moves one step per call. State 0 is confirmed with ConfMessageRequest
            // and becomes 1. State 1 is marked read with ReadMessageRequest and becomes 2, but
            // only once the event is no longer new. Any other state is only re-saved. On failure
            // the state is left as it was and handleResponseError receives the response.
            if(event.state == 0){
                final IHttpAction request = new ConfMessageRequest(event.number, event.confId);
                final IHttpAction[] ha = new IHttpAction[]{request};

                // onPreExecute and doInBackground are called directly instead of executing the
                // task, so the request runs to completion on the current thread before the
                // response is checked.
                HttpRequestTask hrt = new HttpRequestTask(ctx);
                hrt.onPreExecute();
                HttpActionResponse har = hrt.doInBackground(ha);

                // Only an OK status advances the state. The response values are not read here, so
                // confId stays as it was.
                if (HttpActionResponse.Status.OK == har.getStatus()) {
                    event.state = 1;
                    event.errorMessage = "";
                    event.processTimestamp = 0;
                    event.saveToDatabase(ctx, true);
                } else {
                    // On a non-OK status the event keeps state 0, so a later call sends the
                    // confirmation again.
                    StringUtil.handleResponseError(har, event, ctx);
                }
            }else if(event.state == 1 && !event.isNew()){
                final IHttpAction request = new ReadMessageRequest(event.number, event.confId);
                final IHttpAction[] ha = new IHttpAction[]{request};

                HttpRequestTask hrt = new HttpRequestTask(ctx);
                hrt.onPreExecute();
                HttpActionResponse har = hrt.doInBackground(ha);

                if (HttpActionResponse.Status.OK == har.getStatus()) {
                    event.state = 2;
                    event.errorMessage = "";
                    event.processTimestamp = 0;
                    event.saveToDatabase(ctx, true);
                } else {
                    StringUtil.handleResponseError(har, event, ctx);
                }
            }else {
                // States other than 0 and 1 make no network call. This branch also covers a
                // state-1 event that is still new, which falls through to here and is only
                // re-saved.
                event.errorMessage = "";
                event.processTimestamp = 0;
                event.saveToDatabase(ctx, true);
            }

        } else {
            // The cached thread is keyed by the group number carried in event.number.
            GroupChatThreadData thread = GroupChatThreadLoader.getInstance().loadThread(ctx, event.number);
            // A thread with no self status counts as incomplete and is fetched again from the
            // server, just like a thread that is missing from the cache.
            if(thread == null || thread.getSelfStatus() == null){
                thread = fetchThread(event, ctx);
                if(thread != null){
                    // Media for a freshly fetched thread is downloaded before the thread is
                    // cached. The avatar download depends on isAutoEnabled and the video download
                    // depends on hasThreadKey.
                    if(thread.isAutoEnabled()){
                        SipManager sm = (SipManager) VippieApplication.getSipManager();
                        sm.getAvatarManager().downloadAvatar(event.number, AvatarManager.AvatarType.FULL_SIZE, "image");
                    }
                    if(thread.hasThreadKey()){
                        SipManager sm = (SipManager) VippieApplication.getSipManager();
                        sm.getAvatarManager().downloadVideo(event.number);
                    }
                    // The fetched thread replaces the cached one only when the fetch succeeded.
                    GroupChatThreadLoader.getInstance().updateThread(ctx, event.number, thread);
                }
            }

            // If neither the cache nor the server gives a thread, the notification is not applied
            // and the event is not saved on this call.
            if(thread != null){
                GroupChatMemberData member;
                switch (subtype){
                    // A new-group notification changes nothing in the thread, because the fetch
                    // above already brought in its data, and is only persisted.
                    case NEW_GROUP:
                        event.errorMessage = "";
                        event.processTimestamp = 0;
                        event.saveToDatabase(ctx, true);
                        break;
                    case LEAVE_GROUP:
                        // LEAVE_GROUP and JOIN_GROUP name the member by the sender (gcFrom).
                        // Removals and admin changes name the affected member in data1.
                        member = thread.getMember(event.gcFrom);
                        if(member != null){
                            thread.removeMember(member.getAddress());
                            GroupChatThreadLoader.getInstance().updateThread(ctx, event.number, thread);
                        }
                        event.errorMessage = "";
                        event.processTimestamp = 0;
                        event.saveToDatabase(ctx, true);
                        break;
                    case DEL_MEMBER:
                        // The removed member's address is read from data1. An unknown address
                        // leaves the thread as it is, but the event is still saved.
                        member = thread.getMember(event.getData("data1"));
                        if(member != null){
                            thread.removeMember(member.getAddress());
                            GroupChatThreadLoader.getInstance().updateThread(ctx, event.number, thread);
                        }
                        event.errorMessage = "";
                        event.processTimestamp = 0;
                        event.saveToDatabase(ctx, true);
                        break;
                    case SUBJECT_CHANGE:
                        // The new subject is read from data2 and replaces the thread name, even
                        // when data2 is empty.
                        thread.name = event.getData("data2");
                        GroupChatThreadLoader.getInstance().updateThread(ctx, event.number, thread);
                        event.errorMessage = "";
                        event.processTimestamp = 0;
                        event.saveToDatabase(ctx, true);
                        break;
                    case PHOTO_CHANGE:
                        // The avatar path is the hidden avatars folder plus the group number plus
                        // ".jpg". For example, group number 123 gives ".../avatars/123.jpg".
                        String str = StringBuilders.concat(new StringBuilder().append(StorageUtils.getHiddenFilePath("avatars/")), event.number, ".jpg");
                        // An empty data1 means the group photo was removed. The local file and its
                        // cached image are deleted and no download is tried.
                        if (TextUtils.isEmpty(event.getData("data1"))) {
                            File file = new File(str);
                            if (file.exists()) {
                                file.delete();
                            }
                            AppImageLoader.getInstance().deleteCachedPhoto(str);
                            event.errorMessage = "";
                            event.processTimestamp = 0;
                            event.saveToDatabase(ctx, true);
                            break;
                        }
                        SipManager sm = (SipManager) VippieApplication.getSipManager();
                        // The full-size avatar is downloaded again for the group. Only status 2
                        // counts as success here, and any other status is recorded as the failure
                        // message.
                        int status = sm.getAvatarManager().downloadAvatar(event.number, AvatarManager.AvatarType.FULL_SIZE,
                                "image");
                        if(status == 2){
                            // The cached bitmap is dropped after a good download so that the image
                            // loader reads the new file.
                            AppImageLoader.getInstance().deleteCachedPhoto(str);
                            event.errorMessage = "";
                            event.processTimestamp = 0;
                            event.saveToDatabase(ctx, true);
                        } else {
                            // saveFailure stores the download status as a string. For example,
                            // status 5 is saved as "5".
                            event.saveFailure(ctx, Integer.toString(status));
                        }
                        break;
                    case ADD_MEMBER:
                        // data1 holds a JSON array of new members. parseMembers returns null for
                        // empty or malformed input, and then only the event is saved.
                        Map<String, GroupChatMemberData> members = parseMembers(event.getData("data1"));
                        if (members != null) {
                            for (GroupChatMemberData mem : members.values()) {
                                // New members start as WAITING. They change to JOINED when a
                                // JOIN_GROUP from that member arrives.
                                mem.setStatus(GroupChatMemberData.Status.WAITING);
                            }
                            // putAll replaces any existing entry with the same address, so an
                            // address that is already a member is reset to WAITING.
                            thread.membersMap.putAll(members);
                            GroupChatThreadLoader.getInstance().updateThread(ctx, event.number, thread);
                        }
                        event.errorMessage = "";
                        event.processTimestamp = 0;
                        event.saveToDatabase(ctx, true);
                        break;
                    case JOIN_GROUP:
                        // The joining member is found by sender address. A sender who is not in
                        // the member map is ignored.
                        member = thread.getMember(event.gcFrom);
                        if(member != null){
                            member.setStatus(GroupChatMemberData.Status.JOINED);
                            GroupChatThreadLoader.getInstance().updateThread(ctx, event.number, thread);
                        }
                        event.errorMessage = "";
                        event.processTimestamp = 0;
                        event.saveToDatabase(ctx, true);
                        break;
                    case ADD_ADMINS:
                        member = thread.getMember(event.getData("data1"));
                        if(member != null){
                            // The admin flag is held in the member's enabled field. ADD_ADMINS
                            // sets it and DEL_ADMINS clears it.
                            member.setEnabled(true);
                            GroupChatThreadLoader.getInstance().updateThread(ctx, event.number, thread);
                        }
                        event.errorMessage = "";
                        event.processTimestamp = 0;
                        event.saveToDatabase(ctx, true);
                        break;
                    case DEL_ADMINS:
                        member = thread.getMember(event.getData("data1"));
                        if(member != null){
                            member.setEnabled(false);
                            GroupChatThreadLoader.getInstance().updateThread(ctx, event.number, thread);
                        }
                        event.errorMessage = "";
                        event.processTimestamp = 0;
                        event.saveToDatabase(ctx, true);
                        break;
                    case DEL_YOU:
                        // The local user's status becomes DELETED. The member map is left
                        // unchanged.
                        thread.setSelfStatus(GroupChatMemberData.Status.DELETED);
                        GroupChatThreadLoader.getInstance().updateThread(ctx, event.number, thread);
                        event.errorMessage = "";
                        event.processTimestamp = 0;
                        event.saveToDatabase(ctx, true);
                        break;
                    case VIDEO_CHANGE: {
                        // The video and its thumbnail are stored under paths derived from the
                        // thread's number.
                        final String originPath = AvatarManager.getVideoPath(thread.number);
                        final String videoPath = AvatarManager.getVideoThumbnailPath(thread.number);
                        // data1 holds the video's timestamp in milliseconds and must be a decimal
                        // number. When it is absent, 0 is used, so no download happens.
                        long expires = event.extraData.get("data1") != null ? Long.parseLong(event.extraData.get("data1")) : 0;
                        long syncDataP = thread.getTimeMillis();
                        // Without a thread key, the local video, the thumbnail and their cached
                        // images are deleted. This path leaves the switch before the event is
                        // saved and before favorites are touched.
                        if (!thread.hasThreadKey()) {
                            File file = new File(originPath);
                            if (file.exists())
                                file.delete();
                            AppImageLoader.getInstance().deleteCachedPhoto(originPath);
                            File videoFile = new File(videoPath);
                            if (videoFile.exists())
                                videoFile.delete();
                            AppImageLoader.getInstance().deleteCachedPhoto(videoPath);
                            break;
                        }

                        // The video is downloaded again only when the event's timestamp is newer
                        // than the thread's. For example, expires 5000 against 4000 downloads;
                        // 4000 against 4000 only saves the event.
                        if (expires > syncDataP)  {
                            File file = new File(originPath);
                            if (file.exists())
                                file.delete();
                            AppImageLoader.getInstance().deleteCachedPhoto(originPath);
                            File videoFile = new File(videoPath);
                            if (videoFile.exists())
                                videoFile.delete();

                            SipManager mu = (SipManager) VippieApplication.getSipManager();
                            int statusSec = mu.getAvatarManager().downloadVideo(event.number);
                            // As with the photo, status 2 is the only success. On success the
                            // cached thumbnail is dropped so that the new one is loaded.
                            if (statusSec == 2) {
                                AppImageLoader.getInstance().deleteCachedPhoto(videoPath);
                                event.errorMessage = "";
                                event.processTimestamp = 0;
                                event.saveToDatabase(ctx, true);
                            } else {
                                event.saveFailure(ctx, Integer.toString(statusSec));
                            }
                        } else {
                            event.errorMessage = "";
                            event.processTimestamp = 0;
                            event.saveToDatabase(ctx, true);
                        }

                        // On both the download path and the save-only path, the thread key is then
                        // cleared as a favorite.
                        final String aKey = thread.getThreadKey();
                        FavoritesManager.getInstance().setFavorite(aKey, false);
                    }
                    break;
                    default:
                        // Other subtypes change nothing in the thread and are only persisted.
                        event.errorMessage = "";
                        event.processTimestamp = 0;
                        event.saveToDatabase(ctx, true);
                        break;
                }
            }
        }
    }

    /**
     * Does nothing with status updates for group chat events.
     */
    @Override
    public void notifyStatus(Context context, EventData event, IEventFactory.Status status, int code) {

    }

    /**
     * Sends one outgoing group chat event to the server. Plain messages in state -1 or 0 are sent
     * through handleDownloadResult. Notifications without a confId are turned into the matching
     * group request, and the local thread is updated on success. Events that already carry a
     * confId are only re-saved. Each call runs on the calling thread.
     */
    @Override public void removeEvent(Context context, EventData event) {
        String logMessage = "dispatchOutgoingEvent:" + event;
        IHttpAction request;
        // The byte count is set before the subtype is checked, so it is also set for notifications
        // that have subtype 0.
        if(event.subType == 0){
            event.transferredBytes = event.getPreviewText().getBytes().length;
        }

        EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType.fromSubtype(event.subType);
        if(subtype == null){
            switch (event.state) {
            // States -1 and 0 both mean the message still has to be sent. State 1 has no case and
            // leaves the event untouched.
            case -1:
            case 0: {
                handleDownloadResult(event, context);
                break;
            }
            // States 2 and 3 need no network call and are only re-saved with their error cleared.
            case 2: {
                event.errorMessage = "";
                event.processTimestamp = 0;
                event.saveToDatabase(context, true);
                break;
            }
            case 3:
                event.errorMessage = "";
                event.processTimestamp = 0;
                event.saveToDatabase(context, true);
                break;
            }
        } else {
            // An empty confId means the server has not yet accepted this action. Once a success
            // has set confId, later calls skip the request.
            if(TextUtils.isEmpty(event.confId)){
                switch (subtype) {
                    case SUBJECT_CHANGE: {
                        // data2 carries the new subject. Success takes the server id from the
                        // first response value and sets state 3.
                        request = new SetGroupSubjectRequest(event.number,
                                event.getData("data2"));
                        HttpRequestTask httpRequestTask = new HttpRequestTask(context);
                        final IHttpAction[] ha = new IHttpAction[]{request};
                        httpRequestTask.onPreExecute();
                        HttpActionResponse res = httpRequestTask.doInBackground(ha);

                        if (HttpActionResponse.Status.OK == res.getStatus()) {
                            event.confId = res.getValues()[0];
                            event.state = 3;
                            event.errorMessage = "";
                            event.processTimestamp = 0;
                            event.saveToDatabase(context, true);
                        } else {
                            // On failure the event keeps its state and its empty confId, so the
                            // request is sent again on the next call.
                            StringUtil.handleResponseError(res, event, context);
                        }
                        break;
                    }
                    case LEAVE_GROUP: {
                        request = new LeaveGroupRequest(event.number);
                        HttpRequestTask httpRequestTask = new HttpRequestTask(context);
                        final IHttpAction[] ha = new IHttpAction[]{request};
                        httpRequestTask.onPreExecute();
                        HttpActionResponse res = httpRequestTask.doInBackground(ha);

                        if (HttpActionResponse.Status.OK == res.getStatus()) {
                            // The local user is marked LEFT only after the server accepts the
                            // request. A group that is not cached is left as it is.
                            GroupChatThreadData groupChatThreadData = GroupChatThreadLoader.getInstance().loadThread(context, event.number);
                            if (groupChatThreadData != null) {
                                groupChatThreadData.setSelfStatus(GroupChatMemberData.Status.LEFT);
                                GroupChatThreadLoader.getInstance().updateThread(context, event.number, groupChatThreadData);
                            }
                            event.confId = res.getValues()[0];
                            event.state = 3;
                            event.errorMessage = "";
                            event.processTimestamp = 0;
                            event.saveToDatabase(context, true);
                        } else {
                            StringUtil.handleResponseError(res, event, context);
                        }
                        break;
                    }
                    case DEL_MEMBER: {
                        // data1 holds a single address, which becomes a one-element list for the
                        // request.
                        List<String> mem = Arrays.asList(event.getData("data1"));
                        request = new DelMemberRequest(event.number, mem);
                        HttpRequestTask httpRequestTask = new HttpRequestTask(context);
                        final IHttpAction[] ha = new IHttpAction[]{request};
                        httpRequestTask.onPreExecute();
                        HttpActionResponse res = httpRequestTask.doInBackground(ha);

                        if (HttpActionResponse.Status.OK == res.getStatus()) {
                            GroupChatThreadData groupChatThreadData = GroupChatThreadLoader.getInstance().loadThread(context, event.number);
                            if (groupChatThreadData != null) {
                                // The cached member is removed by the same data1 address after the
                                // server accepts.
                                groupChatThreadData.removeMember(event.getData("data1"));
                                GroupChatThreadLoader.getInstance().updateThread(context, event.number, groupChatThreadData);
                            }
                            event.confId = res.getValues()[0];
                            event.state = 3;
                            event.errorMessage = "";
                            event.processTimestamp = 0;
                            event.saveToDatabase(context, true);
                        } else {
                            StringUtil.handleResponseError(res, event, context);
                        }
                        break;
                    }
                    case NEW_GROUP: {
                        // data2 is the group name and data1 is the member list, sent as one
                        // string. On success the server returns the new conf id and the new group
                        // number.
                        String groupName = event.getData("data2");
                        String members = event.getData("data1");
                        request = new AddGroupRequest(groupName, members);
                        HttpRequestTask httpRequestTask = new HttpRequestTask(context);
                        final IHttpAction[] ha = new IHttpAction[]{request};
                        httpRequestTask.onPreExecute();
                        HttpActionResponse res = httpRequestTask.doInBackground(ha);

                        if (HttpActionResponse.Status.OK == res.getStatus()) {
                            // The local number is saved first, because event.number is replaced by
                            // the server's group number below and the old avatar file is named
                            // after the old number.
                            String sourceNumber = event.number;
                            // A thread with an empty name is saved under the old number before the
                            // event moves to the new number.
                            ThreadData temp = new ThreadData(event, "");
                            temp.saveThread(context, temp.number, temp.type, true);
                            event.confId = res.getValues()[0];
                            // Response value 1 becomes the event's number. From here on every path
                            // and thread lookup uses the server's group number.
                            event.number = res.getValues()[1];
                            event.thread = new ThreadData(event, groupName);
                            // The full group is fetched from the server under the new number. If
                            // the fetch fails nothing is cached, but the event still moves to
                            // state 3.
                            GroupChatThreadData groupChatThreadData = fetchThread(event, context);
                            if (groupChatThreadData != null) {
                                GroupChatThreadLoader.getInstance().updateThread(context, event.number, groupChatThreadData);
                            }
                            event.state = 3;
                            event.errorMessage = "";
                            event.processTimestamp = 0;
                            event.saveToDatabase(context, true);
                            // An avatar chosen before the group existed is stored under the old
                            // number. It is renamed to avatarPath(event), which now uses the new
                            // number.
                            String avPath = StorageUtils.getHiddenFilePath("avatars/") + sourceNumber + ".jpg";
                            if (StringBuilders.fileExists(avPath)) {
                                StorageUtils.renameFile(avPath, avatarPath(event));
                                // A photo-change notification for the new group is saved so that
                                // the avatar is uploaded through the PHOTO_CHANGE branch.
                                EventData photoChangeEvent = GroupChatNotificationEventData.createPhotoChange(event.number, true);
                                photoChangeEvent.errorMessage = "";
                                photoChangeEvent.processTimestamp = 0;
                                photoChangeEvent.saveToDatabase(context, false);
                            }
                        } else {
                            StringUtil.handleResponseError(res, event, context);
                        }
                        break;
                    }
                    case PHOTO_CHANGE: {
                        String data = event.getData("data1");
                        // An empty data1 asks the server to delete the group photo. Otherwise the
                        // file at avatarPath is uploaded.
                        if (TextUtils.isEmpty(data)) {
                            request = new DelAvatarRequest(event.number);
                            HttpRequestTask httpRequestTask = new HttpRequestTask(context);
                            final IHttpAction[] ha = new IHttpAction[]{request};
                            httpRequestTask.onPreExecute();
                            HttpActionResponse res = httpRequestTask.doInBackground(ha);

                            if (HttpActionResponse.Status.OK == res.getStatus()) {
                                event.confId = res.getValues()[0];
                                event.state = 3;
                                event.errorMessage = "";
                                event.processTimestamp = 0;
                                event.saveToDatabase(context, true);
                            } else {
                                StringUtil.handleResponseError(res, event, context);
                            }
                        } else {
                            JSONObject number = new JSONObject();
                            // When the response or its timestamp cannot be parsed, the event is
                            // saved as failed.
                            try {
                                // The metadata sent with the upload holds the group number as a
                                // JSON number, so event.number must be numeric. It also carries
                                // the display name and a mid flag.
                                number.put("id", Long.parseLong(event.number));
                                SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
                                number.put("dn", settings.getDisplayName());
                                number.put("mid", true);
                                // The response text is parsed as JSON. Its "mid" value becomes
                                // confId, and a missing key throws JSONException, which is caught
                                // below.
                                String response = AvatarManager.uploadAvatar(avatarPath(event), null, number.toString(), "image/jpeg");
                                JSONObject json = new JSONObject(response);

                                event.confId = json.getString("mid");
                                //Save timestamp
                                Date at = AppConfig.localTimestampFormat.parse(json.getString("at"));
                                String atStr = Long.toString(at.getTime());
                                event.extraData.put("data1", atStr);

                                event.state = 3;
                                event.errorMessage = "";
                                event.processTimestamp = 0;
                                event.saveToDatabase(context, true);
                            } catch (JSONException | ParseException e) {
                                event.saveFailure(context, e.toString());
                            }
                        }
                        break;
                    }
                    case ADD_MEMBER: {
                        String data = event.getData("data1");
                        // data1 goes to the server as it is and is parsed only after success, to
                        // add the members locally.
                        request = new AddMemberRequest(event.number, data);
                        HttpRequestTask httpRequestTask = new HttpRequestTask(context);
                        final IHttpAction[] ha = new IHttpAction[]{request};
                        httpRequestTask.onPreExecute();
                        HttpActionResponse res = httpRequestTask.doInBackground(ha);

                        if (HttpActionResponse.Status.OK == res.getStatus()) {
                            GroupChatThreadData thread = GroupChatThreadLoader.getInstance().loadThread(context, event.number);
                            if (thread != null) {
                                Map<String, GroupChatMemberData> members = parseMembers(data);
                                if (members != null) {
                                    for (GroupChatMemberData mem : members.values()) {
                                        // Members added by the local user start as WAITING, the
                                        // same as members added by others.
                                        mem.setStatus(GroupChatMemberData.Status.WAITING);
                                    }
                                    thread.membersMap.putAll(members);
                                    GroupChatThreadLoader.getInstance().updateThread(context, event.number, thread);
                                }
                            }
                            event.confId = res.getValues()[0];
                            event.state = 3;
                            event.errorMessage = "";
                            event.processTimestamp = 0;
                            event.saveToDatabase(context, true);
                        } else {
                            StringUtil.handleResponseError(res, event, context);
                        }
                        break;
                    }
                    case JOIN_GROUP: {
                        request = new JoinGroupRequest(event.number);
                        HttpRequestTask httpRequestTask = new HttpRequestTask(context);
                        final IHttpAction[] ha = new IHttpAction[]{request};
                        httpRequestTask.onPreExecute();
                        HttpActionResponse res = httpRequestTask.doInBackground(ha);

                        // Unlike the other cases, the event is saved before the thread is updated.
                        // Both happen only on success.
                        if (HttpActionResponse.Status.OK == res.getStatus()) {
                            event.confId = res.getValues()[0];
                            event.state = 3;
                            event.errorMessage = "";
                            event.processTimestamp = 0;
                            event.saveToDatabase(context, true);

                            GroupChatThreadData groupChatThreadData = GroupChatThreadLoader.getInstance().loadThread(context, event.number);
                            if (groupChatThreadData != null) {
                                groupChatThreadData.setSelfStatus(GroupChatMemberData.Status.JOINED);
                                GroupChatThreadLoader.getInstance().updateThread(context, event.number, groupChatThreadData);
                            }
                        } else {
                            StringUtil.handleResponseError(res, event, context);
                        }
                        break;
                    }
                    case ADD_ADMINS: {
                        // data1 holds one address, sent as a one-element list to the admin
                        // request.
                        List<String> members = Arrays.asList(event.getData("data1"));
                        request = new AddAdminRequest(event.number, members);
                        HttpRequestTask httpRequestTask = new HttpRequestTask(context);
                        final IHttpAction[] ha = new IHttpAction[]{request};
                        httpRequestTask.onPreExecute();
                        HttpActionResponse res = httpRequestTask.doInBackground(ha);

                        if (HttpActionResponse.Status.OK == res.getStatus()) {
                            GroupChatThreadData groupChatThreadData = GroupChatThreadLoader.getInstance().loadThread(context, event.number);
                            if (groupChatThreadData != null) {
                                GroupChatMemberData member = groupChatThreadData.getMember(event.getData("data1"));
                                if (member != null) {
                                    member.setEnabled(true);
                                }
                                // The thread is written back even when the member is not found, in
                                // which case it is unchanged.
                                GroupChatThreadLoader.getInstance().updateThread(context, event.number, groupChatThreadData);
                            }
                            event.confId = res.getValues()[0];
                            event.state = 3;
                            event.errorMessage = "";
                            event.processTimestamp = 0;
                            event.saveToDatabase(context, true);
                        } else {
                            StringUtil.handleResponseError(res, event, context);
                        }
                        break;
                    }
                    case DEL_ADMINS: {
                        List<String> members = Arrays.asList(event.getData("data1"));
                        request = new DelAdminRequest(event.number, members);
                        HttpRequestTask httpRequestTask = new HttpRequestTask(context);
                        final IHttpAction[] ha = new IHttpAction[]{request};
                        httpRequestTask.onPreExecute();
                        HttpActionResponse res = httpRequestTask.doInBackground(ha);

                        if (HttpActionResponse.Status.OK == res.getStatus()) {
                            GroupChatThreadData groupChatThreadData = GroupChatThreadLoader.getInstance().loadThread(context, event.number);
                            if (groupChatThreadData != null) {
                                GroupChatMemberData member = groupChatThreadData.getMember(event.getData("data1"));
                                if (member != null) {
                                    member.setEnabled(false);
                                }
                                GroupChatThreadLoader.getInstance().updateThread(context, event.number, groupChatThreadData);
                            }
                            event.confId = res.getValues()[0];
                            event.state = 3;
                            event.errorMessage = "";
                            event.processTimestamp = 0;
                            event.saveToDatabase(context, true);
                        } else {
                            StringUtil.handleResponseError(res, event, context);
                        }
                        break;
                    }
                    // DEL_YOU sends nothing and is only persisted.
                    case DEL_YOU:
                        event.errorMessage = "";
                        event.processTimestamp = 0;
                        event.saveToDatabase(context, true);
                        break;
                    case VIDEO_CHANGE: {
                        JSONObject number = new JSONObject();
                        try {
                            // The upload metadata needs a numeric group number, as in the photo
                            // case, but has no mid flag.
                            number.put("id", Long.parseLong(event.number));
                            SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
                            number.put("dn", settings.getDisplayName());

                            String originPath = AvatarManager.getVideoPath(event.number);
                            File file = new File(originPath);
                            // The upload happens only when the local video file exists. Otherwise
                            // the event is neither saved nor failed and keeps its state.
                            if (file.exists()) {
                                String path = AvatarManager.getVideoThumbnailPath(event.number);
                                // A thumbnail is made from the video before the upload, and both
                                // files are sent together.
                                StorageUtils.createVideoThumbnailFile(originPath, path);
                                String response = AvatarManager.uploadAvatar(originPath, path, number.toString(), "video/mp4");
                                JSONObject json = new JSONObject(response);
                                event.confId = json.getString("mid");
                                //Save timestamp
                                Date at = AppConfig.localTimestampFormat.parse(json.getString("vt"));
                                String atStr = Long.toString(at.getTime());
                                event.extraData.put("data1", atStr);
                                event.state = 3;
                                event.errorMessage = "";
                                event.processTimestamp = 0;
                                event.saveToDatabase(context, true);
                            }
                        } catch (JSONException | ParseException e) {
                            event.saveFailure(context, e.toString());
                        }
                        break;
                    }
                    default:
                        event.errorMessage = "";
                        event.processTimestamp = 0;
                        event.saveToDatabase(context, true);
                        break;
                }
            } else {
                // An event with a confId has already been accepted, so it is only re-saved.
                event.errorMessage = "";
                event.processTimestamp = 0;
                event.saveToDatabase(context, true);
            }
        }
    }

    /**
     * Returns the group's avatar file path from its current number, following the pattern
     * avatars/<number>.jpg in hidden storage.
     */
    public final String avatarPath(EventData event) {
        String sdcardPath = StorageUtils.getHiddenFilePath("avatars/");
        return StringBuilders.concat(new StringBuilder().append(sdcardPath), event.number, ".jpg");
    }

    /**
     * Sends a plain group message and waits for the result. The server id in the first response
     * value becomes confId and the state becomes 1, which notifyEvent later moves to 2 with a read
     * receipt.
     */
    @Override public void handleDownloadResult(EventData event, Context context) {
        // The message text is the body, then the reply JSON, then the preview text, joined with no
        // separator.
        final IHttpAction request = new SendMessageRequest(event.number, event.getBody() + event.toReplayJson() + event.getPreviewText());
        final IHttpAction[] ha = new IHttpAction[]{request};

        HttpRequestTask hrt = new HttpRequestTask(context);
        hrt.onPreExecute();
        HttpActionResponse har = hrt.doInBackground(ha);

        if (HttpActionResponse.Status.OK == har.getStatus()) {
            event.confId = har.getValues()[0];
            event.state = 1;
            event.errorMessage = "";
            event.processTimestamp = 0;
            event.saveToDatabase(context, true);
        } else {
            StringUtil.handleResponseError(har, event, context);
        }
    }

    /**
     * Uploads an attachment to every member address of the group named by uri. The recipients are
     * joined with ';'. An unknown group uploads nothing and returns an empty string.
     */
    @Override
    public String downloadToFile(Context ctx, String uri, String attachmentId, String contentType, String duration, EventData eventRecord) {
        GroupChatThreadData groupChatThreadData = GroupChatThreadLoader.getInstance().loadThread(ctx, uri);
        if (groupChatThreadData == null) {
            return "";
        }
        AttachmentUploadTask.UploadResult result = AttachmentUploadTask.upload(attachmentId, TextUtils.join(";", groupChatThreadData.membersMap.keySet()), contentType, duration, eventRecord, ctx);
        // The bytes sent are added to the record's running total instead of replacing it, so
        // repeated uploads add up.
        eventRecord.transferredBytes += result.bytes;
        return result.response;
    }

    @Override
    public int sendAttachment(Context ctx, String filePath, String url) {
        // url is the group number, and the recipients are its member addresses joined with ';'. An
        // unknown group sends nothing and fails with 404.
        GroupChatThreadData groupChatThreadData = GroupChatThreadLoader.getInstance().loadThread(ctx, url);
        if (groupChatThreadData == null) {
            return 404;
        }
        // The status code comes straight from uploadRecipients. The recipient order follows the
        // member map's key order.
        return AttachmentUploadTask.uploadRecipients(TextUtils.join(";", groupChatThreadData.membersMap.keySet()), filePath);
    }

    /**
     * Builds a member map, keyed by address, from a JSON array of member objects. Each entry is
     * created as a MEMBER. Null or empty input returns null. Malformed JSON is logged and returns
     * null, and in that case no partial map is returned.
     */
    public final Map<String, GroupChatMemberData> parseMembers(String value) {
        if (!TextUtils.isEmpty(value)) {
            final String TAG = "GroupChatEventFactory";
            try {
                JSONArray json = new JSONArray(value);
                Map<String, GroupChatMemberData> membersMap = new HashMap<String, GroupChatMemberData>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject m = json.getJSONObject(i);
                    GroupChatMemberData member = new GroupChatMemberData(m, GroupChatMemberData.Type.MEMBER);
                    // A duplicate address replaces the earlier entry, so the last object in the
                    // array wins.
                    membersMap.put(member.getAddress(), member);
                }
                return membersMap;
            } catch (JSONException e) {
                Log.e(TAG, "", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Finds the stored event whose conf_id equals refEvent.originalSource. An empty source returns
     * null without running a query.
     */
    @Override public EventData findEvent(ContentResolver contentResolver, EventData refEvent) {
        EventData existingEvent = null;
        String originalSource = refEvent.originalSource;
        if (!TextUtils.isEmpty(originalSource)) {
            Cursor cursor = contentResolver.query(EventsContract.GroupChat.groupChatUri, EventsContract.EventsColumns.eventsProjection, "conf_id==?", new String[]{originalSource}, null);
            if (cursor != null) {
                // Each matching row overwrites the previous result, so the last row with a
                // registered factory is the one returned.
                while (cursor.moveToNext()) {
                    IEventFactory factory = EventFactoryRegistry.getFactory(cursor.getInt(6), cursor.getInt(7));
                    if (factory != null) {
                        existingEvent = factory.fromCursor(cursor);
                    }
                }
                cursor.close();
            }
        }
        return existingEvent;
    }

    /**
     * Returns the shared static parser, the same object on every call.
     */
    @Override public AttachmentBodyParser getHandler() {
        return parser;
    }

    /**
     * Downloads the group's full data for event.number with GetGroupRequest and blocks until the
     * response arrives. Any non-OK status returns null, and callers then skip caching and
     * notification handling.
     */
    public final GroupChatThreadData fetchThread(EventData event, Context ctx) {
        final IHttpAction i = new GetGroupRequest(event.number);
        final IHttpAction[] iar = new IHttpAction[]{i};

        HttpRequestTask hrt = new HttpRequestTask(ctx);
        hrt.onPreExecute();
        HttpActionResponse har = hrt.doInBackground(iar);

        if (HttpActionResponse.Status.OK == har.getStatus()) {
            // On OK, the response data is expected to be a GroupChatThreadData, and the cast fails
            // if it is not.
            return (GroupChatThreadData) har.getData();
        }
        return null;
    }

    /**
     * No reply repository is supplied for group chat events, so callers receive null.
     */
    @Override
    public ReplayEntry getRepository() {
        return null;
    }
}
