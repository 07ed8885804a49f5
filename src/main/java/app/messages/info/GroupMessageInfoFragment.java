/*
 * Shows per-member delivery and read receipts for one group chat message. onCreateView reads the
 * message EventData from the "msg" argument and loads the thread's members map, keyed by login. It
 * then runs a GetMessageInfoRequest for the message's number and confId through
 * GroupMessageInfoCallback. populateMemberList builds one row per MemberInfo and resolves each
 * login against groupMembers for name and avatar, so groupMembers must be filled before rows are
 * built. The remaining helpers read or change the visibility of a row's delivered and read date
 * and label views.
 */
package app.messages.info;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import l.a.g0.groupchat.GroupChatThreadLoader;
import app.groupchat.request.GetMessageInfoRequest;
import app.threads.UnknownNumbersCache;
import app.util3.DateUtils2;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupMessageInfoFragment extends Fragment {

	/**
	 * Kept so populateMemberList and the visibility helpers can reach views after onCreateView
	 * returns.
	 */
	public View rootView;
	/**
	 * Member data keyed by login; every MemberInfo.login passed to populateMemberList must be a
	 * key here, because each lookup below is dereferenced without a null check.
	 */
	public Map<String, GroupChatMemberData> groupMembers;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.message_info_gc_data, container, false);

		// The fragment must be created with arguments that hold a parcelable under "msg".
		EventData messageEventData = getArguments().getParcelable("msg");

		groupMembers = GroupChatThreadLoader.getInstance().loadThread(getContext(), messageEventData.number).membersMap;

		GetMessageInfoRequest messageInfoRequest =
				new GetMessageInfoRequest(messageEventData.number, messageEventData.confId);
		GroupMessageInfoCallback callback = new GroupMessageInfoCallback(this, getContext());
		callback.execute(messageInfoRequest);

		return rootView;
	}

	/**
	 * Fills the rowId container inside divId with one inflated row per member. Earlier rows are
	 * removed first, so repeat calls don't pile up, and an empty list hides the whole divId view.
	 */
	public void populateMemberList(List<MemberInfo> members, int divId, int rowId) {
		View divView = rootView.findViewById(divId);
		divView.setVisibility(members.isEmpty() ? View.GONE : View.VISIBLE);
		LinearLayout rowView = (LinearLayout) divView.findViewById(rowId);
		rowView.removeAllViews();
		for (MemberInfo member : members) {
			LayoutInflater inflater = getLayoutInflater(null);
			View rowLayout = inflater.inflate(R.layout.message_info_gc_row, null);
			
			// delivery & read times
			if (member.hasConfirmed()) {
				setDateText(R.id.message_info_gc_delivered_date, member.confirmedAt, rowLayout);
			}
			if (member.hasRead()) {
				setDateText(R.id.message_info_gc_read_date, member.readAt, rowLayout);
			}
			else {
				// With no read time, both the read date and the read label are hidden.
				setReadState(rowLayout, false);
			}
			
			// username
			TextView name = (TextView) rowLayout.findViewById(R.id.message_info_gc_displayname);
			GroupChatMemberData memberData = groupMembers.get(member.login);
			memberData.loadContact();
			name.setText(memberData.getDisplayName());
			
			// avatar
			ImageView avatar = (ImageView) rowLayout.findViewById(R.id.avatar_image);
			GroupChatMemberData avatarMemberData = groupMembers.get(member.login);
			avatarMemberData.loadContact();
			Contact contact = avatarMemberData.contact;
			if ( contact != null ) {
				AppImageLoader.getInstance().displayPhoto(contact.getStatusMessage(), avatar, contact.name, 0);
			} else {
				AppImageLoader.getInstance().displayPhoto(null, avatar, avatarMemberData.getDisplayName(), 0);
			}
			
			// touch receipt details
			if ( member.hasRead() ) {
				hideDeliveredState(rowLayout);
				hideReadLabel(rowLayout);
				rowLayout.setOnClickListener(new DeliveredToggleListener(this, rowLayout));
			} 
			else if ( member.hasConfirmed()) {
				hideDeliveredLabel(rowLayout);
				rowLayout.setOnClickListener(new ReadToggleListener(this, rowLayout));
			}
			
			// name for orphan contacts
			TextView nameText = (TextView) rowLayout.findViewById(R.id.message_info_gc_name);
			GroupChatMemberData nickMemberData = groupMembers.get(member.login);
			nickMemberData.loadContact();
			// A member with no matching contact gets a name lookup through UnknownNumbersCache by
			// display name and login, with a StatusTextListener bound to nameText.
			if (nickMemberData.contact == null) {
				UnknownNumbersCache unknownNumbersCache = new UnknownNumbersCache(getContext(), new StatusTextListener(this, nameText));
				unknownNumbersCache.lookupName(nickMemberData.getDisplayName(), member.login);
			}
			
			rowView.addView(rowLayout);
		}
	}
	
	public boolean isReadLabelShown(View row) {
		return row.findViewById(R.id.message_info_gc_read_label).getVisibility() == View.VISIBLE;
	}

	public boolean isDeliveredLabelShown(View row) {
		return row.findViewById(R.id.message_info_gc_delivered_label).getVisibility() == View.VISIBLE;
	}
	
	/**
	 * True shows both the read date and the read label; false hides both with GONE, so they take
	 * no space.
	 */
	public void setReadState(View row, boolean read) {
		row.findViewById(R.id.message_info_gc_read_date).setVisibility(read ? View.VISIBLE : View.GONE);
		row.findViewById(R.id.message_info_gc_read_label).setVisibility(read ? View.VISIBLE : View.GONE);
	}

	/**
	 * Works like setReadState but for the delivered date and label; the flag named read drives the
	 * delivered views here.
	 */
	public void setDeliveredState(View row, boolean read) {
		row.findViewById(R.id.message_info_gc_delivered_date).setVisibility(read ? View.VISIBLE : View.GONE);
		row.findViewById(R.id.message_info_gc_delivered_label).setVisibility(read ? View.VISIBLE : View.GONE);
	}

	public void hideReadLabel(View row) {
		row.findViewById(R.id.message_info_gc_read_label).setVisibility(View.GONE);
	}

	public void hideDeliveredLabel(View row) {
		row.findViewById(R.id.message_info_gc_delivered_label).setVisibility(View.GONE);
	}

	public void hideDeliveredState(View row) {
		setDeliveredState(row, false);
	}

	/**
	 * A null row is ignored; otherwise the date is formatted by DateUtils2 for the current
	 * context.
	 */
	public void setDateText(int viewId, Date confirmedAt, View rowLayout) {
		if (rowLayout != null) {
			TextView text = (TextView) rowLayout.findViewById(viewId);
			String dateString = DateUtils2.formatDateAndTime(getContext(), confirmedAt);
			text.setText(dateString);
		}
	}
	
	/**
	 * An inner, non-static class, so each instance needs an enclosing fragment. It is built from
	 * one JSON entry: "l" is required, and getString throws JSONException when it is absent, while
	 * "cf" and "rd" are optional.
	 */
	public class MemberInfo {
		public final String login;
		public final Date confirmedAt;
		public final Date readAt;
		
		public MemberInfo(JSONObject json) throws ParseException, JSONException {
			login = json.getString("l");
			// optString gives an empty string for a missing key, which parseDate turns into null,
			// so a member with no "cf" has hasConfirmed false.
			confirmedAt = parseDate(json.optString("cf"));
			readAt = parseDate(json.optString("rd"));
		}
		
		/**
		 * Null or empty input gives null. Otherwise the first "T" is replaced by a space before
		 * DateUtils2.parseDate runs, and its ParseException goes to the caller.
		 */
		public Date parseDate(String confirmed) throws ParseException {
			Date result = null;
			if ( !TextUtils.isEmpty(confirmed) ) {
				result = DateUtils2.parseDate(confirmed.replaceFirst("T", " "));
			}
			return result;
		}
		
		public boolean hasConfirmed() {
			return confirmedAt != null;
		}
		
		public boolean hasRead() {
			return readAt != null;
		}
		
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("MemberInfo{");
			sb.append("login='").append(login).append('\'');
			sb.append(", confirmed=").append(confirmedAt);
			sb.append(", read=").append(readAt);
			sb.append('}');
			return sb.toString();
		}
	}
}
