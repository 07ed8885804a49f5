/*
 * Holds one event row and converts it between four forms: a database cursor, ContentValues for the
 * content provider, an Android Parcel, and Gson JSON for the nested replay event. The row covers
 * identity, parties, timestamps, state flags and a key-value map of extra columns. The save
 * methods set processTimestamp and errorMessage, then call saveToDatabase. That method saves the
 * attached thread first, then updates the row by eventId or inserts it and keeps the new id. The
 * stored dirty column counts processing attempts: buildValues writes 0 for a final save and dirty
 * + 1 otherwise, and saveFailure uses that count to pick a retry delay. Subclasses override
 * createEmpty, getContentUri and the text getters so copying and saving keep their own type and
 * table.
 */
package unique.packagename.events.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.events.json.AttachmentMetadata;
import app.util3.DateFormatter;

import app.util.StringBuilders;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class EventData implements Parcelable {

  /**
   * A value of -1 means the event is not stored yet, so saveToDatabase inserts instead of
   * updating.
   */
  @SerializedName("id")
  public long eventId = -1;
  /**
   * A value of -1 means unset; updateFrom copies the other event's sourceId only in that case.
   */
  @SerializedName("sourceId")
  public int sourceId = -1;

  // ========================= Normal event fields =============================
  @SerializedName("confId")
  public String confId = "";
  @SerializedName("number")
  public String number;
  @SerializedName("displayName")
  public String displayName;
  @SerializedName("gcFrom")
  public String gcFrom;
  /**
   * Type 4 marks a group chat (isGroupChat), and a negative value makes isInvalid true.
   */
  @SerializedName("type")
  public int type;
  /**
   * A value of -1 means no subtype (hasSubType).
   */
  @SerializedName("subType")
  public int subType;
  @SerializedName("timestamp")
  public long timestamp;
  @SerializedName("timestampDate")
  public long timestampDate;
  @SerializedName("modifyTimestamp")
  public long modifyTimestamp;
  @SerializedName("processTimestamp")
  public long processTimestamp;
  /**
   * A value of 1 means incoming (isIncoming); the copy and factory paths in these classes set 0.
   */
  @SerializedName("direction")
  public int direction;
  @SerializedName("state")
  public int state;

  @SerializedName("pay")
  public boolean paid;
  @SerializedName("sync")
  public boolean synced;
  // number of processing errors
  @SerializedName("dirty")
  public int dirty;
  @SerializedName("isNew")
  public int newFlag;
  @SerializedName("isStar")
  public int starFlag;
  @SerializedName("isDeleted")
  public int deletedFlag;
  @SerializedName("error")
  public String errorMessage;
  @SerializedName("flags")
  public int flags;

  /**
   * Extra columns keyed by column name. toContentValues writes each entry after the fixed fields,
   * so an entry named like a fixed column replaces that column's value.
   */
  @SerializedName("data")
  public Map<String, String> extraData = new HashMap<>();

  @SerializedName("size")
  public long size;
  @SerializedName("transferredBytes")
  public long transferredBytes;

  // retry delays in seconds, indexed by the number of failed attempts
  public static final List<Integer> RETRY_DELAYS = new ArrayList<>();

  static {
    // The delay is looked up as RETRY_DELAYS.get(dirty - 1). The first failure (dirty 1) retries
    // at once and the fifth waits 3600 seconds; above five, saveFailure saves the event as final.
    RETRY_DELAYS.add(0);
    RETRY_DELAYS.add(10);
    RETRY_DELAYS.add(60);
    RETRY_DELAYS.add(300);
    RETRY_DELAYS.add(3600);
  }

  public String originalSource;
  /**
   * The event this one replies to. It is stored as Gson JSON in data_replay and written to a
   * Parcel as a nested Parcelable.
   */
  public EventData replayEvent;
  @SerializedName("extension")
  public String extension;

  /**
   * When set, saveToDatabase saves this thread before the event row.
   */
  public ThreadData thread;

  /**
   * Takes the number and display name from the SIP URI and copies its external flag into paid;
   * toSipFormattedUri maps paid back to external.
   */
  public EventData(SipUri uri, long timestamp, int direction) {
    this.number = uri.getUser();
    this.displayName = uri.displayName;
    this.paid = uri.external;
    this.timestamp = timestamp;
    this.direction = direction;
  }

  public EventData() {

  }

  /**
   * Copies every field. displayName goes through getDisplayName, so an empty name becomes the
   * number in the copy. extraData gets a new map, while thread and replayEvent are shared with the
   * source.
   */
  public EventData(EventData eventData) {
    eventId = eventData.eventId;
    sourceId = eventData.sourceId;
    confId = eventData.confId;
    number = eventData.number;
    displayName = eventData.getDisplayName();
    gcFrom = eventData.gcFrom;
    type = eventData.getType();
    subType = eventData.subType;
    timestamp = eventData.timestamp;
    timestampDate = eventData.timestampDate;
    modifyTimestamp = eventData.modifyTimestamp;
    processTimestamp = eventData.processTimestamp;
    direction = eventData.direction;
    state = eventData.state;
    paid = eventData.paid;
    synced = eventData.synced;
    dirty = eventData.dirty;
    newFlag = eventData.newFlag;
    starFlag = eventData.starFlag;
    deletedFlag = eventData.deletedFlag;
    errorMessage = eventData.errorMessage;
    flags = eventData.flags;
    size = eventData.size;
    transferredBytes = eventData.transferredBytes;
    originalSource = eventData.originalSource;
    replayEvent = eventData.replayEvent;
    setExtension(eventData.extension);
    thread = eventData.thread;
    extraData = new HashMap<>(eventData.extraData);
  }

  // ***************************** DB & contentProvider section *********************************/

  public EventData(Cursor cursor) {
    // Reads columns by fixed position, so the query's projection must list the event columns in
    // exactly this order.
    eventId = cursor.getLong(0);
    sourceId = cursor.getInt(1);
    confId = cursor.getString(2);
    number = cursor.getString(3);
    displayName = cursor.getString(4);
    gcFrom = cursor.getString(5);
    type = cursor.getInt(6);
    subType = cursor.getInt(7);
    timestamp = cursor.getLong(8);
    timestampDate = cursor.getLong(9);
    modifyTimestamp = cursor.getLong(10);
    processTimestamp = cursor.getLong(11);
    direction = cursor.getInt(12);
    state = cursor.getInt(13);
    // Booleans are stored as integers, and any value other than 1 reads as false.
    paid = cursor.getInt(14) == 1;
    synced = cursor.getInt(15) == 1;
    dirty = cursor.getInt(16);
    newFlag = cursor.getInt(18);
    starFlag = cursor.getInt(19);
    deletedFlag = cursor.getInt(20);
    errorMessage = cursor.getString(22);
    flags = cursor.getInt(23);
    size = cursor.getLong(24);
    transferredBytes = cursor.getLong(25);
    String replay = cursor.getString(26);

    // Malformed replay JSON is ignored and leaves replayEvent null.
    try {
      replayEvent = new GsonBuilder().create().fromJson(replay, EventData.class);
    } catch (JsonSyntaxException ignore) {
    }

    setExtension(cursor.getString(34));

    // putData skips null or empty columns, so extraData holds only data columns that carry a
    // value.
    putData("data1", cursor.getString(27));
    putData("data2", cursor.getString(28));
    putData("data3", cursor.getString(29));
    putData("data4", cursor.getString(30));
    putData("data5", cursor.getString(31));
    putData("data6", cursor.getString(32));
    putData("data7", cursor.getString(33));

    try {
      // getColumnIndex returns -1 when the projection has no th_number column, so plain event
      // queries get no thread.
      int threadNumberIndex = cursor.getColumnIndex("th_number");
      if (threadNumberIndex > 0) {
        String _threadNumber = cursor.getString(threadNumberIndex);

        // With no joined thread row, a thread is made from this event: an empty name for a group
        // chat, otherwise the display name (or the number).
        if (TextUtils.isEmpty(_threadNumber)) {
          if (isGroupChat()) {
            thread = new ThreadData(this, "");
          } else {
            thread = new ThreadData(this, getDisplayName());
          }
        } else {
          // Thread columns are read starting one position before th_number.
          thread = new ThreadData(cursor, threadNumberIndex - 1);
        }
      }
    } catch (IllegalArgumentException ignore) {
    }
  }

  /**
   * For the stored dirty value, finalStatus true writes 0; otherwise an in-memory dirty of 2 is
   * stored as 3. The field itself is left unchanged.
   */
  public ContentValues buildValues(boolean finalStatus) {
    ContentValues contentValues = toContentValues();
    if (finalStatus) {
      contentValues.put("dirty", 0);
    } else {
      contentValues.put("dirty", dirty + 1);
    }
    return contentValues;
  }

  public Uri getContentUri() {
    return EventsContract.EventsColumns.eventsUri;
  }

  /**
   * The values carry no id, so they serve both insert and update; the id travels in the URI.
   */
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();

    values.put("source_id", sourceId);
    values.put("conf_id", confId);
    values.put("number", number);
    // display_name falls back to number when displayName is empty.
    values.put("display_name", getDisplayName());
    values.put("gc_from", gcFrom);
    values.put("type", getType());
    values.put("subtype", subType);
    values.put("timestamp", timestamp);
    // the modification timestamp is always the time of saving
    values.put("mod_timestamp", (new Date()).getTime());
    values.put("process_timestamp", processTimestamp);
    values.put("direction", direction);
    values.put("state", state);
    values.put("pay", paid);
    values.put("sync", synced);
    values.put("dirty", dirty);
    values.put("new", newFlag);
    values.put("star", starFlag);
    values.put("deleted", deletedFlag);
    values.put("error", errorMessage);
    values.put("flags", flags);

    values.put("size", size);
    values.put("transferredBytes", transferredBytes);

    // replay
    String replay = "";
    // With no replay, an empty string is stored instead of null.
    if (replayEvent != null) {
      replay = new Gson().toJson(replayEvent);
    }
    values.put("data_replay", replay);
    values.put("extension", extension);
    // Written last, so extra entries win over the fixed columns above that have the same key.
    for (Map.Entry<String, String> entry : extraData.entrySet()) {
      values.put(entry.getKey(), entry.getValue());
    }

    return values;
  }

  /**
   * Keeps the current dirty count and saves non-final, so the stored count rises by one. The
   * cleared processTimestamp makes the event due again at once.
   */
  public void saveAsOldButSendAgain(Context context) {
    processTimestamp = 0;
    errorMessage = "";
    saveToDatabase(context, false);
  }

  /**
   * Persists the event as finished: the stored dirty counter is reset to 0,
   * so the event is not processed again.
   *
   * @param context Android's context.
   */
  public void saveFinal(Context context) {
    processTimestamp = 0;
    errorMessage = "";
    saveToDatabase(context, true);
  }

  /**
   * Starts the attempt count over: with dirty 0 and a non-final save, the row is stored with dirty
   * 1.
   */
  public void resetAndSave(Context context) {
    dirty = 0;
    processTimestamp = 0;
    errorMessage = "";
    saveToDatabase(context, false);
  }

  /**
   * Stores a new or changed event as dirty with no retry time, so the sync managers send or
   * dispatch it at their next pass. A new event is inserted.
   */
  public void saveAsNew(Context context) {
    resetAndSave(context);
  }

  /**
   * Whether a parsed event takes the server's display name ("dn").
   */
  public boolean usesRemoteDisplayName() {
    return true;
  }

  /**
   * A "404" error is saved as final (stored dirty 0) with no retry. Otherwise, while dirty is at
   * most the number of delays, the row is saved non-final with a retry time. For example, dirty 3
   * picks RETRY_DELAYS.get(2) = 60, so processTimestamp = now + 60000. Dirty 0 sets no retry time,
   * and a count above the list size is saved as final.
   */
  public void saveFailure(Context context, String errorMessage) {
    if ("404".equals(errorMessage)) {
      this.errorMessage = errorMessage;
      processTimestamp = 0;
      saveToDatabase(context, true);
    } else {
      this.errorMessage = errorMessage;
      if (dirty <= RETRY_DELAYS.size()) {
        if (dirty > 0) {
          int size = Math.min(dirty, RETRY_DELAYS.size());

          int delay = RETRY_DELAYS.get(size - 1);
          // The delay is in seconds and is added as milliseconds.
          processTimestamp = StringBuilders.now() + delay * 1000;
        }
        saveToDatabase(context, false);
      } else {
        saveToDatabase(context, true);
      }
    }

  }

  public void saveToDatabase(Context context, boolean finalStatus) {
    // The thread is saved first, with the event's number and type.
    if (thread != null) {
      thread.saveThread(context, this.number, getType(), false);
    }

    if (eventId >= 0) {
      context.getContentResolver().update(Uri.withAppendedPath(getContentUri(), Long.toString(eventId)),
              buildValues(finalStatus), null, null);
    } else {
      // The insert returns the new row's URI. Its last segment is the id, which is kept so later
      // saves update this row.
      Uri insert = context.getContentResolver().insert(getContentUri(), buildValues(finalStatus));

      eventId = Long.parseLong(insert.getLastPathSegment());
    }
  }

  /**
   * Builds a delete for a deleted event, an update when the event has an id, and an insert
   * otherwise. It uses toContentValues directly, so the stored dirty equals the field, unlike
   * buildValues.
   */
  public ContentProviderOperation buildOperation() {
    if (eventId != -1 || isDeleted()) {
      ContentProviderOperation.Builder builder;
      if (isDeleted()) {
        builder = ContentProviderOperation
                .newDelete(Uri.withAppendedPath(getContentUri(), Long.toString(eventId)));
        return builder.build();
      } else {
        builder = ContentProviderOperation.newUpdate(
                Uri.withAppendedPath(getContentUri(), Long.toString(eventId))
        );

        builder.withValues(toContentValues());
      }
      return builder.build();
    } else {
      ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getContentUri());
      builder.withValues(toContentValues());
      return builder.build();
    }
  }

  // ****************** Parcelable section *******************/
  public EventData(Parcel in) {
    // The read order must match writeToParcel field for field; any new field goes at the same
    // position in both.
    eventId = in.readLong();
    sourceId = in.readInt();
    confId = in.readString();
    number = in.readString();
    displayName = in.readString();
    gcFrom = in.readString();
    timestamp = in.readLong();
    timestampDate = in.readLong();
    modifyTimestamp = in.readLong();
    processTimestamp = in.readLong();
    direction = in.readInt();
    state = in.readInt();
    dirty = in.readInt();
    paid = in.readByte() != 0;
    synced = in.readByte() != 0;
    newFlag = in.readInt();
    starFlag = in.readInt();
    deletedFlag = in.readInt();
    errorMessage = in.readString();
    flags = in.readInt();
    type = in.readInt();
    subType = in.readInt();
    // Extra data is read as an entry count followed by key/value pairs.
    int dataCount = in.readInt();
    extraData = new HashMap<>(dataCount);
    for (int i = 0; i < dataCount; i++) {
      String key = in.readString();
      String value = in.readString();
      extraData.put(key, value);
    }
    size = in.readLong();
    transferredBytes = in.readLong();
    thread = in.readParcelable(ThreadData.class.getClassLoader());
    originalSource = in.readString();
    replayEvent = in.readParcelable(EventData.class.getClassLoader());
    extension = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(eventId);
    dest.writeInt(sourceId);
    dest.writeString(confId);
    dest.writeString(number);
    dest.writeString(displayName);
    dest.writeString(gcFrom);
    dest.writeLong(timestamp);
    dest.writeLong(timestampDate);
    dest.writeLong(modifyTimestamp);
    dest.writeLong(processTimestamp);
    dest.writeInt(direction);
    dest.writeInt(state);
    dest.writeInt(dirty);
    dest.writeByte((byte) (paid ? 1 : 0));
    dest.writeByte((byte) (synced ? 1 : 0));
    dest.writeInt(newFlag);
    dest.writeInt(starFlag);
    dest.writeInt(deletedFlag);
    dest.writeString(errorMessage);
    // this.flags is the event's flag field; the parameter flags is the Parcelable write flag
    // passed on to the nested parcelables.
    dest.writeInt(this.flags);
    dest.writeInt(type);
    dest.writeInt(subType);
    dest.writeInt(extraData.size());
    for (Map.Entry<String, String> entry : extraData.entrySet()) {
      dest.writeString(entry.getKey());
      dest.writeString(entry.getValue());
    }
    dest.writeLong(size);
    dest.writeLong(transferredBytes);
    dest.writeParcelable(thread, flags);
    dest.writeString(originalSource);
    dest.writeParcelable(replayEvent, flags);
    dest.writeString(extension);
  }

  /**
   * This creator yields a base EventData; a subclass that must come back as its own type from a
   * Parcel declares its own CREATOR.
   */
  public static final Parcelable.Creator<EventData> CREATOR = new Parcelable.Creator<EventData>() {
    @Override
    public EventData createFromParcel(Parcel in) {
      return new EventData(in);
    }

    @Override
    public EventData[] newArray(int size) {
      return new EventData[size];
    }
  };

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(getClass().getSimpleName() + "{");
    sb.append("id=").append(eventId);
    sb.append(", sourceId=").append(sourceId);
    sb.append(", confId='").append(confId).append('\'');
    sb.append(", number='").append(number).append('\'');
    sb.append(", displayName='").append(displayName).append('\'');
    sb.append(", gcFrom='").append(gcFrom).append('\'');
    sb.append(", type=").append(type);
    sb.append(", subType=").append(subType);
    sb.append(", timestamp=").append(timestamp);
    sb.append(", timestampDate=").append(timestampDate);
    sb.append(", modTimestamp=").append(modifyTimestamp);
    sb.append(", processTimestamp=").append(processTimestamp);
    sb.append(", direction=").append(direction);
    sb.append(", state=").append(state);
    sb.append(", dirty=").append(dirty);
    sb.append(", pay=").append(paid);
    sb.append(", sync=").append(synced);
    sb.append(", isNew=").append(newFlag);
    sb.append(", isStar=").append(starFlag);
    sb.append(", isDeleted=").append(deletedFlag);
    sb.append(", error=").append(errorMessage);
    sb.append(", flags=").append(flags);
    sb.append(", thread=").append(thread);
    sb.append(", size=").append(size);
    sb.append(", transferredBytes=").append(transferredBytes);
    sb.append(", data=").append(extraData);
    sb.append(", extension=").append(extension);
    sb.append('}');
    return sb.toString();
  }

  // **************** other section ********************/

  public int getType() {
    return type;
  }

  public boolean isInvalid() {
    // A negative type marks an invalid event.
    return getType() < 0;
  }

  public boolean isDeleted() {
    return deletedFlag > 0;
  }

  public boolean hasSubType() {
    return subType != -1;
  }

  public boolean hasError() {
    return !TextUtils.isEmpty(errorMessage);
  }

  public boolean isGroupChat() {
    return type == 4;
  }

  public boolean isIncoming() {
    return direction == 1;
  }

  public boolean isNew() {
    return newFlag > 0;
  }

  public boolean isDirty() {
    return dirty > 0;
  }

  public boolean isStarred() {
    return starFlag > 0;
  }

  /**
   * Returns true only when every bit of flag is set: with flags 5, hasFlag(4) is true and
   * hasFlag(6) is false.
   */
  public boolean hasFlag(int flag) {
    return (flags & flag) == flag;
  }

  /**
   * Builds a new outgoing event of eventType through createEmpty, so a subclass gets its own type
   * back. The copy takes source as its number, the current time as its timestamp, state -1, the
   * same subType and a copy of extraData. For type 3 it also gets a six-character confId taken
   * from positions 2 to 7 of a random UUID string.
   */
  public EventData copyAsType(String source, String destination, int eventType) {
    EventData newEventData = createEmpty();
    newEventData.number = source;
    newEventData.timestamp = StringBuilders.now();
    newEventData.direction = 0;
    if (eventType == 3) {
      newEventData.confId = UUID.randomUUID().toString().substring(2, 8);
    }
    newEventData.extraData = new HashMap<>(extraData);
    newEventData.type = eventType;
    newEventData.subType = subType;
    newEventData.state = -1;
    return newEventData;
  }

  public EventData createEmpty() {
    return new EventData();
  }

  public EventData setNumber(String number) {
    // Setters return this for chaining; the number is stored after PushUtils.stripDialPrefix.
    this.number = MyFirebaseMessagingService.PushUtils.stripDialPrefix(number);
    return this;
  }

  public EventData setDisplayName(String displayName) {
    this.displayName = MyFirebaseMessagingService.PushUtils.normalizeNumber(displayName);
    return this;
  }

  public EventData setGcFrom(String gcFrom) {
    this.gcFrom = MyFirebaseMessagingService.PushUtils.stripDialPrefix(gcFrom);
    return this;
  }

  public String getDisplayName() {
    // Falls back to number when displayName is null or empty; the copy constructor and
    // toContentValues read the name through here.
    return TextUtils.isEmpty(displayName) ? number : displayName;
  }

  public EventData setFromSipUri(SipUri sipUri) {
    setNumber(sipUri.getUser());
    setDisplayName(sipUri.displayName);
    return this;
  }

  public EventData setStarred(boolean starred) {
    this.starFlag = starred ? 1 : 0;
    // Starring also sets synced to true.
    synced = true;
    return this;
  }

  /**
   * Two events are equal when their numbers are equal or both null, whatever their ids or other
   * fields; hashCode follows the same rule.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    EventData eventData = (EventData) o;

    if (number != null ? !number.equals(eventData.number) : eventData.number != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return number != null ? number.hashCode() : 0;
  }

  public EventData(String number, long timestamp, int direction) {
    this.number = number;
    this.timestamp = timestamp;
    this.direction = direction;
  }

  public EventData putData(String key, String value) {
    // Null or empty values are not stored, and any existing entry for the key is left as it is.
    if (!TextUtils.isEmpty(value)) {
      this.extraData.put(key, value);
    }
    return this;
  }

  public String getData(String key) {
    // A missing key gives an empty string.
    return extraData.get(key) != null ? extraData.get(key) : "";
  }

  public int getIntData(String key) {
    // A missing key gives 0; a value that is not an integer throws NumberFormatException.
    return extraData.get(key) != null ? Integer.parseInt(extraData.get(key)) : 0;
  }

  public double getDoubleData(String key) {
    return extraData.get(key) != null ? Double.parseDouble(extraData.get(key)) : 0;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public static String currentTimeKey() {
    Calendar c = Calendar.getInstance();
    DateFormatter sdf = new DateFormatter("yyyyddMMHHmmssSS");
    return sdf.format(c.getTime());
  }

  public EventData getReplay() {
    return replayEvent;
  }

  public String toReplayJson() {
    // Returns an empty string when there is no replay; otherwise AttachmentMetadata JSON whose
    // replyTo carries only the replayed event's confId.
    String result = "";
    if (replayEvent != null) {
      AttachmentMetadata metadata = new AttachmentMetadata();
      MetadataReplay replay = new MetadataReplay();
      replay.confId = replayEvent.confId;
      metadata.replyTo = replay;
      result = new Gson().toJson(metadata);
    }

    return result;
  }

  public String getSubtitle() {
    return "";
  }

  public String getPreviewText() {
    return "";
  }

  public String getBody() {
    return "";
  }

  public void mergeFrom(EventData event) {
    // State only moves forward, so the higher value wins. newFlag is taken from the other event
    // only while this one is still new, so once cleared it stays cleared.
    if (event.state > state) {
      this.state = event.state;
    }
    if (isNew()) {
      newFlag = event.newFlag;
    }
  }

  public void updateFrom(EventData eventData) {
    // Works like mergeFrom, but timestamp, star and deleted flags are also overwritten, and
    // sourceId is copied only while still -1.
    if (sourceId == -1) {
      sourceId = eventData.sourceId;
    }
    timestamp = eventData.timestamp;
    if (eventData.state > state) {
      state = eventData.state;
    }
    if (isNew()) {
      newFlag = eventData.newFlag;
    }
    starFlag = eventData.starFlag;
    deletedFlag = eventData.deletedFlag;
  }

  public SipFormattedUri toSipFormattedUri() {
    // A non-empty extension is used as the address instead of number.
    String address = TextUtils.isEmpty(extension) ? number : extension;
    SipUri sipUri = new SipUri(address, null, getDisplayName(), null);
    sipUri.external = paid;
    return new SipFormattedUri(sipUri, sipUri.external);
  }
}
