/*
 * Constants for a content provider's events data: a base content URI, per-kind URIs nested under
 * the events path, and column projections for plain, grouped and thread-joined event queries. The
 * sub-interfaces extend EventsColumns, directly or through Image, Messages and GroupChat, so each
 * inherits every URI and projection of its parents. GroupChatNotification also maps numeric
 * subtype codes to SubType constants, filled as each constant is constructed.
 */
package unique.packagename.events;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public interface EventsContract {

	Uri contentUri = Uri.parse("content://com.netlive.pbx.db.provider");

	interface EventsColumns extends BaseColumns {

		/**
		 * Every URI below hangs off eventsUri except eventsThreadUri, which sits directly under
		 * the base; eventsByDateUri, for example, is the base followed by
		 * events/events_group_by_date.
		 */
		Uri eventsUri = Uri.withAppendedPath(contentUri, "events");
		Uri eventsThreadUri = Uri.withAppendedPath(contentUri, "events_thread");
		Uri eventsByDateUri = Uri.withAppendedPath(eventsUri, "events_group_by_date");
		Uri eventsByNameUri = Uri.withAppendedPath(eventsUri, "events_group_by_name");

		/**
		 * Columns of a plain event row; the id is qualified as events._id so it stays unambiguous
		 * in queries that also reach the threads table.
		 */
		String[] eventsProjection = new String[]{
				"events._id",
				"source_id",
				"conf_id",
				"number",
				"display_name",
				"gc_from",
				"type",
				"subtype",
				"timestamp",
				"date",
				"mod_timestamp",
				"process_timestamp",
				"direction",
				"state",
				"pay",
				"sync",
				"dirty",
				"priority",
				"new",
				"star",
				"deleted",
                "archived",
                "error",
                "flags",
				"size",
				"transferredBytes",
                "data_replay",
                "data1",
                "data2",
                "data3",
                "data4",
                "data5",
                "data6",
                "data7",
				"extension",
		};

		/**
		 * Projection for grouped queries: new, size and transferredBytes are summed and count(*)
		 * is added, with aliases keeping the names size, transferredBytes and count, while the
		 * thread id is aliased th_id so it is not confused with the event id.
		 */
		String[] groupedEventsProjection = new String[]{
				"events._id",
				"source_id",
				"conf_id",
				"number",
				"display_name",
				"gc_from",
				"type",
				"subtype",
				"timestamp",
				"date",
				"mod_timestamp",
				"process_timestamp",
				"direction",
				"state",
				"pay",
				"sync",
				"dirty",
				"priority",
				"sum(new)",
				"star",
				"deleted",
				"archived",
                "error",
                "flags",
				"sum(size) as size",
				"sum(transferredBytes) as transferredBytes",
                "data_replay",
				"data1",
                "data2",
                "data3",
                "data4",
                "data5",
                "data6",
                "data7",
				"extension",
				// threads
				"threads._id as th_id",
				"th_number",
				"th_type",
				"th_name",
				"th_archive",
				"th_sync",
				"th_sync_finished",
				"th_last_modify_date",
				"th_data1",
				"th_data2",
				"th_data3",
				"th_data4",
				"th_data5",
				"th_data6",
				"count(*) as count",
		};

		/**
		 * Same event columns as eventsProjection followed by the thread columns, with no
		 * aggregates and with threads._id left unaliased.
		 */
		String[] eventsWithThreadsProjection = new String[]{
				"events._id",
				"source_id",
				"conf_id",
				"number",
				"display_name",
				"gc_from",
				"type",
				"subtype",
				"timestamp",
				"date",
				"mod_timestamp",
				"process_timestamp",
				"direction",
				"state",
				"pay",
				"sync",
				"dirty",
				"priority",
				"new",
				"star",
				"deleted",
				"archived",
                "error",
                "flags",
				"size",
				"transferredBytes",
                "data_replay",
				"data1",
                "data2",
                "data3",
                "data4",
                "data5",
                "data6",
                "data7",
				"extension",
				// threads
				"threads._id",
				"th_number",
				"th_type",
				"th_name",
				"th_archive",
				"th_sync",
				"th_sync_finished",
				"th_last_modify_date",
				"th_data1",
				"th_data2",
				"th_data3",
				"th_data4",
				"th_data5",
				"th_data6",
		};

	}

	interface Calls extends EventsColumns {
		Uri callsUri = Uri.withAppendedPath(eventsUri, "calls");
		Uri callsWithVoicemailsUri = Uri.withAppendedPath(eventsUri, "callWithVoicemails");
		Uri lastCalledNumberUri = Uri.withAppendedPath(eventsUri, "lastCalledNumber");
	}

	interface Voicemails extends EventsColumns {
		Uri voicemailsUri = Uri.withAppendedPath(eventsUri, "voicemails");
	}

	interface Messages extends EventsColumns {
		Uri messagesUri = Uri.withAppendedPath(eventsUri, "messages");
	}

	interface Location2 extends EventsColumns {
		Uri locationUri = Uri.withAppendedPath(eventsUri, "location");
	}

	interface Image extends EventsColumns {
		Uri imageUri = Uri.withAppendedPath(eventsUri, "image");
	}

	/**
	 * Video and Audio extend Image, so each also inherits imageUri, while its own URI sits beside
	 * it under eventsUri.
	 */
	interface Video extends Image {
		Uri videoUri = Uri.withAppendedPath(eventsUri, "video");
	}

	interface Audio extends Image {
		Uri audioUri = Uri.withAppendedPath(eventsUri, "audio");
	}

	interface ContactVcard extends EventsColumns {
		Uri contactVcardUri = Uri.withAppendedPath(eventsUri, "contact_vcard");
	}

	interface GroupChat extends Messages {
		Uri groupChatUri = Uri.withAppendedPath(eventsUri, "groupchat");
		Uri groupChatThreadUri = Uri.withAppendedPath(eventsUri, "groupchat_thread");
	}

	interface GroupChatNotification extends GroupChat {
		Uri gcNotificationUri = Uri.withAppendedPath(eventsUri, "gcnotification");
		/**
		 * Filled only by the SubType constructor; reading it directly before SubType has been
		 * initialized finds it empty.
		 */
		HashMap<Integer, SubType> subtypeMap = new HashMap<>();

		public enum SubType {
			NEW_GROUP(41),
			LEAVE_GROUP(42),
			DEL_MEMBER(43),
			SUBJECT_CHANGE(44),
			PHOTO_CHANGE(45),
			ADD_MEMBER(46),
			DEL_GROUP(47),
			JOIN_GROUP(48),
			ADD_ADMINS(49),
			DEL_ADMINS(50),
			DEL_YOU(51),
			VIDEO_CHANGE(52),

			FAKE(53);

			public int subtype;

			SubType(int subtype) {
				this.subtype = subtype;
				// Each constant registers its code as it is created; a repeated code would
				// overwrite the earlier entry.
				GroupChatNotification.subtypeMap.put(subtype, this);
			}

			/**
			 * Calling this static method initializes SubType first, so the map is full: 45 gives
			 * PHOTO_CHANGE, while an unlisted code such as 40, or null, gives null.
			 */
			public static SubType fromSubtype(Integer subtype) {
				return GroupChatNotification.subtypeMap.get(subtype);
			}
		}

	}


}
