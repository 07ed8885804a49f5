/*
 * RecyclerView adapter that shows the members of a group chat, one row per entry in members2,
 * including entries whose status is DELETED. A new member list arrives as a message on
 * membersHandler. The handler copies the list, reports the count of entries that are not DELETED
 * to the optional MembersChangeListener, and redraws every row. onBindViewHolder shows the local
 * user as a fixed "me" label with their own avatar. Other members show their contact name, or
 * their display name plus a cached lookup name. Only in INFO_MODE does it also set call status
 * text, admin visibility and a status icon.
 */
package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.threads.UnknownNumbersCache;
import app.groupchat.members.MembersAdapterBase;
import app.groupchat.members.MemberClickListener;
import app.contacts.StringUtil;

import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatMembersAdapter extends MembersAdapterBase implements
        UnknownNumbersCache.LookupListener {
    /**
     * Chooses how much each row shows: INFO_MODE adds the status and admin views, while
     * CREATE_MODE leaves those views as the inflated or recycled layout has them.
     */
    public TypeMode mode;
    public List<GroupChatMemberData> members2;// also holds members with DELETED status
    /**
     * Gets the non-DELETED member count each time membersHandler installs a list; when it is null,
     * the counting loop is skipped entirely.
     */
    public MembersChangeListener listener;

    public GroupChatMembersAdapter(Activity activity, TypeMode mode) {
        super(activity);
        this.mode = mode;
        members2 = new ArrayList<>();
    }

    /**
     * Holds the row's child views, found once per inflated row so that binding does not repeat
     * findViewById.
     */
    public static class GroupChatMemberViewHolder extends RecyclerView.ViewHolder {
        public View rowView;
        public TextView nameText;
        public ImageView avatarImage;
        public ImageView statusIcon;
        public TextView statusText;
        public TextView adminText;
        public TextView additionalNameText;

        public GroupChatMemberViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;

            LinearLayout userContainer = (LinearLayout) itemView.findViewById(R.id.gc_menu_user_container);

            nameText = (TextView) itemView.findViewById(R.id.gc_menu_user_name);
            statusIcon = (ImageView) itemView.findViewById(R.id.gc_menu_user_status_icon);
            statusText = (TextView) itemView.findViewById(R.id.gc_menu_user_status);
            adminText = (TextView) itemView.findViewById(R.id.gc_menu_user_admin);
            avatarImage = (ImageView) itemView.findViewById(R.id.avatar_image);
            ImageView avatarStatusIcon = (ImageView) itemView.findViewById(R.id.avatar_status_icon);
            additionalNameText = (TextView) itemView.findViewById(R.id.gc_menu_additional_name);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.group_chat_menu_user_row, parent,
                false);
        return new GroupChatMemberViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return members2.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates GroupChatMemberViewHolder
        // rows.
        GroupChatMemberViewHolder vh = (GroupChatMemberViewHolder) holder;
        GroupChatMemberData member = members2.get(position);
        vh.rowView.setOnClickListener(new MemberClickListener(this, member));
        // A member whose address equals the logged-in user name is shown as the "me" string with
        // the user's own avatar, and the additional name line is blanked so a recycled row keeps
        // no stale text.
        if (member.getAddress().equals(SettingsManagerImpl.getInstance().getUserName())) {
            vh.nameText.setText(R.string.gc_me_text);
            vh.additionalNameText.setText("");
            AppImageLoader.getInstance().displayPhoto(
                    AvatarManager.getInstance().getAvatarUri(), vh.avatarImage, "ME", 0);
        } else {
            Contact contact = member.contact;
            // Without a matched contact, the display name is shown and a name is looked up for the
            // number; an empty result clears the second line, otherwise it reads "~ " followed by
            // the found name.
            if (contact == null) {
                vh.nameText.setText(member.getDisplayName());
                // A new cache is built on every bind, with this adapter passed as its
                // LookupListener.
                UnknownNumbersCache cache = new UnknownNumbersCache(
                        vh.additionalNameText.getContext(), this);
                String result = cache.lookupName(member.getDisplayName(),
                        member.getAddress());
                vh.additionalNameText
                        .setText(StringUtil.isEmptyString(result) ? "" : "~ " + result);
            } else {
                vh.nameText.setText(contact.name);
                vh.additionalNameText.setText("");
            }
            // The avatar is loaded from the contact when one exists, otherwise with no URI and the
            // member's display name as the label.
            if(contact!=null){
                AppImageLoader.getInstance().displayPhoto(contact.getStatusMessage(),vh.avatarImage, contact.name, 0);
            }
            else{
                AppImageLoader.getInstance().displayPhoto(null,vh.avatarImage, member.getDisplayName(), 0);
            }

        }
        if (mode == TypeMode.INFO_MODE) {
            // A member with LEFT status gets the left icon and a hidden admin label, and skips the
            // status text and media icon below.
            if (member.getStatus().equals(GroupChatMemberData.Status.LEFT)) {
                vh.statusIcon.setBackgroundResource(R.drawable.ic_gc_left);
                vh.adminText.setVisibility(View.GONE);
            } else {
                if (member.isEnabled()) {
                    vh.adminText.setVisibility(View.VISIBLE);
                } else {
                    vh.adminText.setVisibility(View.GONE);
                }
                // The int status field drives the text, separate from the enum from getStatus();
                // 100 selects the dialing string, 400 the disconnected string, and any other value
                // clears the text.
                switch (member.status) {
                    case 100:
                        vh.statusText.setText(R.string.call_state_dialing);
                        break;
                    case 400:
                        vh.statusText.setText(R.string.call_state_disconnected);
                        break;
                    default:
                        vh.statusText.setText("");
                        break;
                }
                // WAITING takes priority over the media type for the icon, though the status text
                // above was still set from the int status.
                if (member.getStatus() == GroupChatMemberData.Status.WAITING) {
                    vh.statusIcon.setBackgroundResource(R.drawable.ic_gc_waiting);
                } else {
                    if (member.mediaType != null) {
                        switch (member.mediaType) {
                            case VIDEO:
                                vh.statusIcon.setBackgroundResource(R.drawable.ic_calling_enable_video_active);
                                break;
                            case AUDIO:
                                vh.statusIcon.setBackgroundResource(R.drawable.ic_calling_toggle_speaker_active);
                                break;
                            case NONE:
                            // NONE and any unlisted media type show the end-call icon
                            // only while status is 100. A background of 0 removes the icon.
                            default:
                                if (member.status == 100) {
                                    vh.statusIcon.setBackgroundResource(R.drawable.ic_calling_end_call_1);
                                } else {
                                    vh.statusIcon.setBackgroundResource(0);
                                }
                                break;
                        }
                    } else {
                        vh.statusIcon.setBackgroundResource(0);
                    }
                }
            }
        }

    }

    public interface MembersChangeListener {
        void onCountChanged(int number);

        void onMemberSelected(GroupChatMemberData member);
    }

    public static enum TypeMode {
        CREATE_MODE, INFO_MODE
    }

    /**
     * Takes only messages with what == 0 and expects msg.obj to hold a List<GroupChatMemberData>;
     * other message codes are ignored.
     */
    public Handler membersHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                List<GroupChatMemberData> membersCopy = (List<GroupChatMemberData>) msg.obj;
                // The list is copied, so later changes to the sender's list do not alter what the
                // adapter shows until a new message arrives.
                members2 = new ArrayList<>(membersCopy);
                if (listener != null) {
                    // The count skips DELETED entries, so a list of 5 with 2 DELETED reports 3,
                    // while getItemCount still returns 5.
                    int users = 0;
                    for (GroupChatMemberData m : membersCopy) {
                        if (m.getStatus() != GroupChatMemberData.Status.DELETED) {
                            users++;
                        }
                    }
                    listener.onCountChanged(users);
                }
                // The whole list is redrawn, since the new list can differ from the old one at any
                // position.
                GroupChatMembersAdapter.this.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onResult(String number, String name) {
    }

    /**
     * Orders members by display name without regard to case, so "anna" sorts before "Bob" and
     * "bob" and "Bob" compare as equal.
     */
    public final Comparator<GroupChatMemberData> nameComparator() {
        return new Comparator<GroupChatMemberData>() {
            @Override
            public int compare(GroupChatMemberData h1, GroupChatMemberData h2) {
                return h1.getDisplayName().compareToIgnoreCase(h2.getDisplayName());
            }
        };
    }

}
