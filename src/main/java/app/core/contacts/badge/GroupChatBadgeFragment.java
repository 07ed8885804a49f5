/*
 * Shows a group chat's badge in the same contact_badge layout, loading the thread for the group_id
 * argument through GroupChatThreadLoader. The call and video buttons are always hidden. Chat and
 * details show only when a group id was given. onClick passes that id to the group chat or group
 * info screen and then closes the host activity.
 */
package app.core.contacts.badge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import l.a.g0.groupchat.GroupChatThreadLoader;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Quick view of a group chat ("group_id" argument): avatar and subject, with chat and group
 * details actions. Each action closes the dialog.
 */
public class GroupChatBadgeFragment extends Fragment implements View.OnClickListener {

    /**
     * Null when the arguments are missing or lack "group_id"; then no thread is loaded and both
     * action buttons stay hidden.
     */
    public String groupId;
    public GroupChatThreadData thread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_badge, container, false);
        groupId = getArguments() != null ? getArguments().getString("group_id") : null;
        if (groupId != null) {
            // Loaded synchronously while the view is built; the result may be null.
            thread = GroupChatThreadLoader.getInstance().loadThread(getActivity(), groupId);
        }
        // A missing thread or name leaves the title empty and sends a null avatar URL to the
        // loader.
        String name = thread != null && thread.name != null ? thread.name : "";
        ((TextView) view.findViewById(R.id.badge_name)).setText(name);
        AppImageLoader.getInstance().displayPhoto(thread != null ? thread.getAvatarUrl() : null,
                (ImageView) view.findViewById(R.id.avatar_image), name, true);

        view.findViewById(R.id.badge_call).setVisibility(View.GONE);
        view.findViewById(R.id.badge_video).setVisibility(View.GONE);
        View chat = view.findViewById(R.id.badge_chat);
        View info = view.findViewById(R.id.badge_info);
        chat.setOnClickListener(this);
        info.setOnClickListener(this);
        // Only groupId is checked, so chat and details still show when the thread failed to load.
        chat.setVisibility(groupId != null ? View.VISIBLE : View.GONE);
        info.setVisibility(groupId != null ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.badge_chat) {
            startActivity(GroupChatActivity.createIntent(getActivity(), groupId));
        } else if (v.getId() == R.id.badge_info) {
            startActivity(GroupChatInfoActivity.createIntentForId(getActivity(), groupId));
        }
        // Runs after either button, so the dialog closes once its action has started.
        getActivity().finish();
    }
}
