/*
 * Action bar header for a group chat thread, with an avatar, a title and a subtitle listing
 * members; the subtitle gives way to a typing line while anyone is typing. bindThread fills the
 * avatar, title and member names from thread data. addTypingMember and removeTypingMember maintain
 * typingMembers and switch between the typing views and the member subtitle. The view fields it
 * updates come from the ActionBarView parent.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import app.util.StringBuilders;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatActionBarView extends ActionBarView {

	/**
	 * Members currently typing, in arrival order; duplicates are kept, and only the first entry's
	 * name is shown.
	 */
	public ArrayList<GroupChatMemberData> typingMembers = new ArrayList<GroupChatMemberData>();

	/**
	 * Unlike the other constructors, this one does not run initViews(). The others get it from the
	 * ActionBarView constructors, so they must not run it again (it would inflate a second header).
	 */
	public GroupChatActionBarView(Context context) {
		super(context);
	}

	public GroupChatActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GroupChatActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public GroupChatActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAvatar(String conversationID, GroupChatThreadData threadData) {
		// The avatar path is the hidden "avatars/" storage path plus the conversation ID and
		// ".jpg".
		String filePath = StorageUtils.getHiddenFilePath("avatars/") + conversationID + ".jpg";
		if (StringBuilders.fileExists(filePath)) {
			// Shows the saved file if there is one; otherwise it passes a null path. Both cases
			// pass the thread name, or an empty string when threadData is null.
			AppImageLoader.getInstance().displayPhoto(filePath, avatarView, threadData != null ? threadData.name : "", true);
		} else {
			if (threadData != null) {
				AppImageLoader.getInstance().displayPhoto(null, avatarView, threadData.name, true);
			} else {
				AppImageLoader.getInstance().displayPhoto(null, avatarView, "", true);
			}
		}
	}

	public void bindThread(String conversationId, GroupChatThreadData threadData) {
		// Sets the avatar, then the title, then the member subtitle; the last two do nothing when
		// threadData is null.
		loadAvatar(conversationId, threadData);
		setTitleFromThread(threadData);
		updateMemberNames(threadData);
	}

	public void setHeaderTitle(String title) {
		titleView.setText(title);
	}

	public final void updateMemberNames(GroupChatThreadData threadData) {
		if (threadData != null) {
			List<String> list = new ArrayList<String>();
			// Address of the local user, left out of the loop because the localized "me" text is
			// appended at the end instead.
			String currentUser = ((SettingsManagerImpl)VippieApplication.getSettingsProvider()).getUserName();
			for (GroupChatMemberData member : threadData.getMembers()) {
				// only members with the first two statuses are listed
				switch (member.getStatus().ordinal()) {
					case 0:
					case 1: {
						if (currentUser.equals(member.getAddress())) {
							break;
						}

						// Contact data is loaded before the display name is read.
						member.loadContact();
						String name = member.getDisplayName();
						String displayName = null;
						if (!TextUtils.isEmpty(name)) {
							// Only the first word is shown, so "Anna Smith" becomes "Anna";
							// members with an empty name are left out.
							if (name.contains(" ")) {
								displayName = name.split(" ")[0];
							} else {
								displayName = member.getDisplayName();
							}
						}
						if (displayName != null) {
							list.add(displayName);
						}
						break;

					}
					default: {

					}
				}
			}
			// Names are sorted and the "me" text always goes last; e.g. "Bob" and "Anna" give
			// "Anna, Bob, " followed by the me text.
			Collections.sort(list);
			list.add(getContext().getString(R.string.gc_me_text));
			subtitleView.setText(TextUtils.join(", ", list));
		}
	}

	/**
	 * Shows the member subtitle and stops the indicator even if typingMembers is not empty; the
	 * list itself is not cleared.
	 */
	public void showMemberList(GroupChatThreadData groupChatThreadData) {
		typingCountView.setVisibility(View.GONE);
		subtitleView.setVisibility(View.VISIBLE);
		sendingIndicator.stopAnimation();
		updateMemberNames(groupChatThreadData);
	}

	public void addTypingMember(GroupChatMemberData gcMemeberData) {
		typingMembers.add(gcMemeberData);
		updateTypingState();
	}

	public void removeTypingMember(GroupChatMemberData gcMemeberData) {
		// Removes only the first equal entry, so a member added twice stays in the list until
		// removed twice.
		typingMembers.remove(gcMemeberData);
		updateTypingState();
	}

	public final void updateTypingState() {
		if (typingMembers.isEmpty()) {
			typingCountView.setVisibility(View.GONE);
			subtitleView.setVisibility(View.VISIBLE);
			sendingIndicator.stopAnimation();
		} else {
			// Only the first typing member's name is shown, followed by the typing string.
			String txt = typingMembers.get(0).getDisplayName();
			typingTextView.setText(txt + " " + getContext().getString(R.string.message_typing));
			typingCountView.setVisibility(View.VISIBLE);
			subtitleView.setVisibility(View.GONE);
			sendingIndicator.beginAnimation();
		}
	}

	public void setTitleFromThread(GroupChatThreadData threadData) {
		if (threadData != null) {
			// An empty or null name falls back to a fixed string resource; a null threadData
			// leaves the title unchanged.
			if (TextUtils.isEmpty(threadData.name)) {
				titleView.setText(R.string.push_notyfication_new_gc);
			} else {
				titleView.setText(threadData.name);
			}
		}
	}
}
