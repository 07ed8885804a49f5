/*
 * Describes each chat list this enum offers: a title string, a content URI, a projection, an
 * optional SQL selection and an optional ArgsProvider that builds the selection arguments from a
 * Bundle. Each constant also carries an IEntryTypeProvider, which maps a row's type code to the
 * EventEntryRenderer that draws it and to an adapter view-type index. A caller builds a query from
 * getUri, getProjection, getWhere and getArgs, then uses the provider to pick renderers for the
 * rows that come back. The provider classes keep their lookup tables in static fields, so
 * instances of one class share them.
 */
package unique.packagename.messages.threads;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import app.chat.rows.FileEntryRenderer;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.GroupChatEntryRenderer;
import app.chat.rows.LinkGalleryEntry;
import app.chat.rows.SingleChatEntryRenderer;
import app.chat.rows.VoicemailRow;

import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.IEntryTypeProvider;

public enum EventTypeFilter {
  /**
   * Uses the same provider and selection as RECENT, plus the extra th_archive = 1 condition.
   */
  ARCHIVED(R.string.archive_chat_tittle, new RecentChatProvider(),
      EventsContract.EventsColumns.eventsByNameUri,
      EventsContract.EventsColumns.eventsWithThreadsProjection, "type in (3,4) AND th_archive =1", null),
  /**
   * The selection keeps to type 4, the only key in GroupChatProvider.typeMap.
   */
  GROUP_CHAT(R.string.forward_tab_gc, new GroupChatProvider(),
      EventsContract.EventsColumns.eventsByNameUri,
      EventsContract.EventsColumns.eventsWithThreadsProjection, "type = 4", null),

  RECENT(R.string.forward_tab_recent, new RecentChatProvider(),
      EventsContract.EventsColumns.eventsByNameUri,
      EventsContract.EventsColumns.eventsWithThreadsProjection, "type in (3,4)", null),
  /**
   * The four attachment constants share the shape "number=? AND subtype = N". Subtype 6 selects
   * file rows and subtype 7 selects link rows; free-chat variants query messagesUri and group-chat
   * variants query groupChatUri.
   */
  FILE_ATTACHMENTS_FREE_CHAT(R.string.media_links_docs, new FileAttachmentProvider(),
      EventsContract.Messages.messagesUri, EventsContract.EventsColumns.eventsProjection,
      "number=? AND subtype = 6", new ArgsProvider() {
    // Returns a one-element array for the single placeholder in the selection; Bundle.getString
    // gives null when "number" is absent, so the array then holds null.
    @Override public String[] provideArgs(Bundle extras) {
      String number = extras.getString("number");
      return new String[] { number };
    }
  }),
  FILE_ATTACHMENTS_GROUP_CHAT(R.string.media_links_docs, new FileAttachmentProvider(),
      EventsContract.GroupChat.groupChatUri, EventsContract.EventsColumns.eventsProjection,
      "number=? AND subtype = 6", new ArgsProvider() {
    @Override public String[] provideArgs(Bundle extras) {
      String number = extras.getString("number");
      return new String[] { number };
    }
  }),
  LINK_ATTACHMENTS_FREE_CHAT(R.string.media_links_docs, new  LinkAttachmentProvider(),
      EventsContract.Messages.messagesUri, EventsContract.EventsColumns.eventsProjection,
      "number=? AND subtype = 7", new ArgsProvider() {
    @Override public String[] provideArgs(Bundle extras) {
      String number = extras.getString("number");
      return new String[] { number };
    }
  }),
  LINK_ATTACHMENTS_GROUP_CHAT(R.string.media_links_docs, new LinkAttachmentProvider(),
      EventsContract.GroupChat.groupChatUri, EventsContract.EventsColumns.eventsProjection,
      "number=? AND subtype = 7", new ArgsProvider() {
    @Override public String[] provideArgs(Bundle extras) {
      String number = extras.getString("number");
      return new String[] { number };
    }
  }),
  /**
   * With a null selection and no ArgsProvider, getArgs returns null and the voicemail query has no
   * filter.
   */
  VOICEMAIL(R.string.call_voicemail_displayname, new VoicemailProvider(),
      EventsContract.Voicemails.voicemailsUri, EventsContract.EventsColumns.eventsProjection, null,
      null);

  public final  int           titleId;
  public final  IEntryTypeProvider  provider;
  public final  String       where;
  /**
   * These three fields are not final, and each enum constant is a single shared instance, so
   * assigning one changes it for every user of that constant.
   */
  public Uri        uri;
  public String[]       projection;
  public ArgsProvider    argsProvider;

  EventTypeFilter(int titleId, IEntryTypeProvider provider, Uri uri, String[] projection,
      String where, ArgsProvider argsProvider) {
    this.titleId = titleId;
    this.provider = provider;
    this.uri = uri;
    this.projection = projection;
    this.where = where;
    this.argsProvider = argsProvider;
  }

  /**
   * Returns null when the constant has no ArgsProvider, which fits a selection with no
   * placeholders.
   */
  public String[] getArgs(Bundle extras) {
    return argsProvider != null ? argsProvider.provideArgs(extras) : null;
  }

  public String[] getProjection() {
    return projection;
  }

  public Uri getUri() {
    return uri;
  }

  public String getWhere() {
    return where;
  }

  public interface ArgsProvider {
    String[] provideArgs(Bundle extras);
  }

  public static class  GroupChatProvider implements IEntryTypeProvider {
    /**
     * The map is static, so the separate RecentChatProvider instances in ARCHIVED and RECENT read
     * and write the same maps.
     */
    public  static final LinkedHashMap<Integer, EventEntryRenderer> typeMap = new LinkedHashMap<>();
    public  static final List<Integer> typeOrder;
    static {
      typeMap.put(4, new GroupChatEntryRenderer());

      // Copies the keys in insertion order, and a key's index in this list becomes its view type.
      // The copy is made after the puts, so it stays valid as long as no key is added later.
      typeOrder = new ArrayList<>(typeMap.keySet());
    }

    @Override public Collection<EventEntryRenderer> getEntries() {
      return typeMap.values();
    }

    @Override public ViewMode getViewMode() {
      return IEntryTypeProvider.ViewMode.COMMON;
    }

    @Override public int getViewTypeCount() {
      return typeMap.size();
    }

    /**
     * The second argument is ignored; for any type other than 4, LinkedHashMap.get returns null.
     */
    @Override public EventEntryRenderer getEntry(Integer aLong, Integer aLong1) {
      return typeMap.get(aLong);
    }

    /**
     * List.indexOf returns -1 for a type that is not mapped; type 4 gives 0.
     */
    @Override public int getViewType(Integer msgtype, Integer csmtype, Cursor cursor) {
      return typeOrder.indexOf(msgtype);
    }
  }

  public static class RecentChatProvider implements IEntryTypeProvider {
    public  static final LinkedHashMap<Integer, EventEntryRenderer> typeMap = new LinkedHashMap<>();
    public  static final List<Integer> typeOrder;
    static {
      // Insertion order fixes the view types: 3 gets index 0 and 4 gets index 1.
      typeMap.put(3, new SingleChatEntryRenderer());
      typeMap.put(4, new GroupChatEntryRenderer());

      typeOrder = new ArrayList<>(typeMap.keySet());
    }

    @Override public Collection<EventEntryRenderer> getEntries() {
      return typeMap.values();
    }

    @Override public ViewMode getViewMode() {
      return IEntryTypeProvider.ViewMode.COMMON;
    }

    @Override public int getViewTypeCount() {
      return typeMap.size();
    }

    @Override public EventEntryRenderer getEntry(Integer aLong, Integer aLong1) {
      return typeMap.get(aLong);
    }

    /**
     * For example, msgtype 3 gives 0, msgtype 4 gives 1 and msgtype 5 gives -1, which falls
     * outside the two types reported by getViewTypeCount.
     */
    @Override public int getViewType(Integer msgtype, Integer csmtype, Cursor cursor) {
      return typeOrder.indexOf(msgtype);
    }
  }

  /**
   * Every row gets the same fileType renderer whatever its type, and typeMap only feeds
   * getEntries.
   */
  public static class FileAttachmentProvider implements IEntryTypeProvider {
    public  static final FileEntryRenderer fileType = new FileEntryRenderer();
    public  static final LinkedHashMap<Integer, EventEntryRenderer> typeMap = new LinkedHashMap<>();

    static {
      typeMap.put(3, fileType);
    }

    @Override public Collection<EventEntryRenderer> getEntries() {
      return typeMap.values();
    }

    @Override public ViewMode getViewMode() {
      return IEntryTypeProvider.ViewMode.COMMON;
    }

    @Override public EventEntryRenderer getEntry(Integer aLong, Integer aLong1) {
      return fileType;
    }

    @Override public int getViewType(Integer msgtype, Integer csmtype, Cursor cursor) {
      // A constant 0 matches the single view type reported by getViewTypeCount.
      return 0;
    }

    @Override public int getViewTypeCount() {
      return 1;
    }
  }

  public static class LinkAttachmentProvider implements IEntryTypeProvider {
    public  static final LinkGalleryEntry linkType = new LinkGalleryEntry();
    public  static final LinkedHashMap<Integer, EventEntryRenderer> typeMap = new LinkedHashMap<>();

    static {
      typeMap.put(3, linkType);
    }

    @Override public Collection<EventEntryRenderer> getEntries() {
      return typeMap.values();
    }

    @Override public ViewMode getViewMode() {
      return IEntryTypeProvider.ViewMode.COMMON;
    }

    @Override public EventEntryRenderer getEntry(Integer aLong, Integer aLong1) {
      // Like FileAttachmentProvider, this ignores both type arguments and always returns the
      // shared LinkGalleryEntry.
      return linkType;
    }

    @Override public int getViewType(Integer msgtype, Integer csmtype, Cursor cursor) {
      return 0;
    }

    @Override public int getViewTypeCount() {
      return 1;
    }
  }

  public static class VoicemailProvider implements IEntryTypeProvider {
    public  static final VoicemailRow voicemailType = new VoicemailRow();
    public  static final LinkedHashMap<Integer, EventEntryRenderer> typeMap = new LinkedHashMap<>();

    static {
      typeMap.put(2, voicemailType);
    }

    @Override public Collection<EventEntryRenderer> getEntries() {
      return typeMap.values();
    }

    @Override public ViewMode getViewMode() {
      return IEntryTypeProvider.ViewMode.COMMON;
    }

    @Override public EventEntryRenderer getEntry(Integer aLong, Integer aLong1) {
      return voicemailType;
    }

    @Override public int getViewType(Integer msgtype, Integer csmtype, Cursor cursor) {
      return 0;
    }

    @Override public int getViewTypeCount() {
      // typeMap holds one entry, so this returns 1, the same count the attachment providers return
      // as a constant.
      return typeMap.size();
    }
  }
}
