/*
 * Feeds a list whose first rows are the subgroups of the model's lastGroup and whose remaining
 * rows come from a contacts cursor. changeCursor wraps each new cursor in a FilteredCursor that
 * keeps the rows matching lastGroup, and every position-based override shifts indices past the
 * group rows. bindView fills a contact row, highlights the query, loads the avatar and wires the
 * actions button, which opens a popup through showContactActions. Opening the popup sets
 * actionsShown and selectedContactId to dim the other rows, and the popup's listeners call
 * resetSelection to undo that.
 */
package app.contacts.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.contacts.groups.ContactGroup;
import app.contacts.list.CachedCursorAdapter;
import app.contacts.list.ContactEntry;
import app.contacts.list.ContactsListModel;
import common.util.log.Logger;
import app.util3.cursor.FilteredCursor;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.util.imageloader.AppImageLoader;

public class ContactsAdapter extends CachedCursorAdapter {

	/**
	 * Told true when the actions popup opens and false when resetSelection clears it.
	 */
	public interface SelectionListener {
		void onActionsShown(boolean shown);
	}

	public LayoutInflater inflater;
	public ContactsListModel listModel;
	public SelectionListener selectionListener;
	/**
	 * While true, bindView dims every row whose contact id differs from selectedContactId.
	 */
	public boolean actionsShown;
	public long selectedContactId;
	public Context context;
	public AppImageLoader imageLoader;

	public ContactsAdapter(Context context, ContactsListModel contactsFrameModel, SelectionListener selectionListener) {
		super(context, null, 0);
		this.context = context;
		this.imageLoader = AppImageLoader.getInstance();
		this.listModel = contactsFrameModel;
		this.selectionListener = selectionListener;
		this.inflater = LayoutInflater.from(context);
		this.highlightSpan = new TextAppearanceSpan(this.context, R.style.searchTextHiglight);
	}

	/**
	 * Keeps a cursor row when no group is selected, when the contact has no cached entry, or when
	 * its entry's groupId equals lastGroup.id. Example: lastGroup id 4, contact 10 in group 4,
	 * contact 11 in group 2 and contact 12 without an entry leave the rows for 10 and 12. A null
	 * cursor is passed on as null.
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		FilteredCursor c = null;

		if (cursor != null) {
			List<Integer> positions = new ArrayList<Integer>();

			if (cursor.moveToFirst()) {
				do {
					boolean valid = true;

					if (this.listModel.lastGroup != null) {
						// Column 0 holds the contact id in both projections the model builds.
						long contactId = cursor.getLong(0);
						ContactEntry entry = this.entries.get(contactId);

						valid = entry == null || this.listModel.lastGroup.id == entry.groupId;
					}

					if (valid) {
						positions.add(cursor.getPosition());
					}

				} while (cursor.moveToNext());
			}

			// FilteredCursor takes the kept positions as an int array, in original cursor order.
			int[] filtered = new int[positions.size()];
			int index = 0;

			for (int position : positions) {
				filtered[index] = position;
				index++;
			}

			c = FilteredCursor.create(cursor, filtered);
		}

		super.changeCursor(c);
	}

	/**
	 * Stores the row's child views in a RowHolder tag so bindView skips repeated lookups.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = this.inflater.inflate(R.layout.contacts_list_row, parent, false);
		RowHolder row = new RowHolder();

		row.nameView = (TextView) view.findViewById(R.id.contacts_row_name);
		row.avatarView = (ImageView)view.findViewById(R.id.avatar_image);
		ImageView statusIcon = (ImageView)view.findViewById(R.id.avatar_status_icon);
		row.presenceView = (TextView) view.findViewById(R.id.contacts_row_presence);
		row.actionsView = view.findViewById(R.id.contacts_actions);
		view.setTag(row);

		return view;
	}

	/**
	 * Group rows come first. Example: a lastGroup with 2 children and 5 cursor rows gives 7 items;
	 * positions 0 and 1 are groups, and position 2 is cursor row 0.
	 */
	@Override
	public int getCount() {
		int cursorCount = super.getCount();
		int groupSize = this.getSelectedGroupSize();
		return cursorCount + groupSize;
	}

	@Override
	public Object getItem(int position) {
		int groupSize = this.getSelectedGroupSize();
		boolean isGroup = position < groupSize;

		if (isGroup) {
			return this.listModel.lastGroup.children.get(position);
		} else {
			return super.getItem(position - groupSize);
		}
	}

	@Override
	public long getItemId(int position) {
		int groupSize = this.getSelectedGroupSize();
		boolean isGroup = position < groupSize;

		if (isGroup) {
			return this.listModel.lastGroup.children.get(position).id;
		} else {
			return super.getItemId(position - groupSize);
		}
	}

	/**
	 * Type 1 marks group rows and 0 marks contact rows. With two view types, the list recycles
	 * each layout only into rows of its own kind.
	 */
	@Override
	public int getItemViewType(int position) {
		int groupSize = this.getSelectedGroupSize();
		return position < groupSize ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Group rows reuse convertView or inflate contacts_group_item and show the group title.
	 * Contact rows go to the cursor adapter with the group offset removed.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int groupSize = this.getSelectedGroupSize();
		boolean isGroup = position < groupSize;

		if (isGroup) {
			View view = convertView;

			if (view == null) {
				view = this.inflater.inflate(R.layout.contacts_group_item, parent, false);
			}

			TextView view2 = (TextView) view.findViewById(R.id.text);

			if (view2 != null) {
				view2.setText(((ContactGroup) this.getItem(position)).title);
			}

			return view;
		} else {
			return super.getView(position - groupSize, convertView, parent);
		}
	}

	/**
	 * Number of group rows ahead of the contacts. It is read afresh on each call, so the split
	 * moves as soon as lastGroup changes.
	 */
	public final int getSelectedGroupSize() {
		return this.listModel.lastGroup != null
				? this.listModel.lastGroup.children.size()
						: 0;
	}

	/**
	 * One span instance, built in the constructor from the searchTextHiglight style, marks the
	 * matched query text.
	 */
	public TextAppearanceSpan highlightSpan;

	/**
	 * Reads cursor columns by index in CONTACT_COLUMNS order: 0 id, 1 name, 2 thumbnail, 5 status,
	 * 6 lookup key. Binding is skipped when the view carries no RowHolder with a name view.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		RowHolder row = (RowHolder) view.getTag();

		if (row != null && row.nameView != null) {

			final long contactId = cursor.getLong(0);
			final String lookupKey = cursor.getString(6);
			ContactEntry entry = this.getEntry(contactId);

			String name = cursor.getString(1);
			// Case-insensitive first match of the query in the name, or -1 for an empty query or
			// no match. Example: name "Anna Smith" and query "sm" give start 5 and a span from 5
			// to 7.
			final int highlightStart = !TextUtils.isEmpty(listModel.query)
										? name.toLowerCase(Locale.getDefault()).indexOf(listModel.query.toLowerCase(Locale.getDefault()))
										: -1;
			if (highlightStart == -1) {
				row.nameView.setText(name);
			} else {
				String itemText = name;
				SpannableString highlightedString = new SpannableString(itemText);
				highlightedString.setSpan(this.highlightSpan, highlightStart, listModel.query.length() + highlightStart, 0);
				row.nameView.setText(highlightedString);
			}

			// A null status is shown as empty text.
			if(cursor.getString(5) == null){
				row.presenceView.setText("");
			}
			else {
				row.presenceView.setText(cursor.getString(5));
			}

			// display avatar
			if (entry != null && entry.photoUri != null) {
					// A photo from the cached entry is preferred; otherwise the thumbnail from
					// column 2 is used.
					this.imageLoader.displayPhoto(entry.photoUri, row.avatarView, name, 0);
			} else {
				this.imageLoader.displayPhoto(cursor.getString(2), row.avatarView, name, 0);
			}

			// contact actions
			if (row.actionsView != null) {
				final long id = cursor.getLong(0);
				final String customKey = cursor.getString(6);
				// The actions button shows only for contacts with a cached entry. Other rows set
				// it INVISIBLE, which keeps its space, and drop the listener because rows are
				// recycled.
				boolean isVoIPContact = this.hasEntry(id);

				if (isVoIPContact) {
					row.actionsView.setVisibility(View.VISIBLE);
					View.OnClickListener listener = new PopupOpenListener(this, row, id, customKey);
					row.actionsView.setOnClickListener(listener);
				} else {
					row.actionsView.setVisibility(View.INVISIBLE);
					row.actionsView.setOnClickListener(null);
				}
			}

			// While the popup is open, rows of other contacts drop to 0.1 alpha. Once it closes,
			// every bound row returns to full opacity.
			if (this.actionsShown) {
				long selectedId = contactId;

				if (selectedId != this.selectedContactId) {
					view.setAlpha(0.1f);
				}
			}
			else
				view.setAlpha(1f);

			// An avatar tap looks the contact up by id, then by lookup key. It takes the default
			// phone, or else the first, and opens the contact badge with that phone's formatted
			// URI.
			row.avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Contact contact = ((ContactsDao) StringUtil.provider).getContactById(contactId);
					if (contact == null) {
						contact = ((ContactsDao) StringUtil.provider).getContactByLookupKey(lookupKey);
					}
					SipUri uri = contact.getDefaultPhone();

					if (uri == null)
						uri = contact.getFirstPhone();

					Intent intent = ContactBadgeFragmentActivity.createIntent(context, uri.toFormattedUri(), contact);
					context.startActivity(intent);

				}
			});
		}
	}

	/**
	 * Static entry point for the popup listeners; opens the phone chooser for voice or video.
	 */
	public static void dialContact(ContactsAdapter adapter, Context c, Contact contact,
			boolean video) {
		adapter.showPhoneChooser(c, contact, video);
	}

	/**
	 * Clears actionsShown, reports false to the listener and refreshes the list so bindView
	 * restores full opacity.
	 */
	public static void resetSelection(ContactsAdapter adapter) {
		adapter.actionsShown = false;

		if (adapter.selectionListener != null) {
			adapter.selectionListener.onActionsShown(adapter.actionsShown);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Marks contactId as selected and refreshes the list so the other rows dim. It then wires the
	 * call, video, sms and cancel buttons to listener classes, each of which dismisses the popup
	 * and calls resetSelection.
	 */
	public void showContactActions(Context c, final View view, final long contactId,
			final String customKey) {
		LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = layoutInflater.inflate(R.layout.contact_actions, null);
		final PopupWindow popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		this.actionsShown = true;
		this.selectedContactId = contactId;

		if (this.selectionListener != null) {
			this.selectionListener.onActionsShown(this.actionsShown);
		}

		ContactsAdapter.this.notifyDataSetChanged();

		ImageView call = (ImageView) popupView.findViewById(R.id.contact_actions_call);
		ImageView video = (ImageView) popupView.findViewById(R.id.contact_actions_video);
		ImageView sms = (ImageView) popupView.findViewById(R.id.contact_actions_sms);
		View cancel = (FrameLayout) popupView.findViewById(R.id.contact_actions_cancel);

		final Context context = c;

		call.setOnClickListener(new FreeCallListener(this, contactId, customKey, context, popup));
		video.setOnClickListener(new FreeVideoListener(this, contactId, customKey, context, popup));
		sms.setOnClickListener(new FreeSmsListener(this, contactId, customKey, context, popup));
		cancel.setOnClickListener(new PopupDismissListener(this, popup));

		popup.setFocusable(true);
		popup.setTouchable(true);
		popup.setAnimationStyle(R.style.contacts_actions_animation);
		// The background drawable and outside-touchable setting let touches outside the popup
		// reach the interceptor. The later setFocusable(false) overrides the earlier true.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);
		popup.setFocusable(false);

		popup.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch outside the popup clears the selection and closes it. Returning false
				// leaves the event unconsumed.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					ContactsAdapter.resetSelection(ContactsAdapter.this);
					popup.dismiss();
					return false;
				}

				return false;
			}
		});

		// Gets the absolute position on the screen
		Rect location = new Rect();
		// The popup anchors on the centre of the tapped view in screen coordinates.
		view.getGlobalVisibleRect(location);
		int x = location.centerX();
		int y = location.centerY();

		String msg = "Contacts: clicked at x,y: " + x + " , " + y;
		Logger.ErrorLogger.debug( msg );

		int xOffset = MyFirebaseMessagingService.PushUtils.dpToPx(context, 85);
		int yOffset = MyFirebaseMessagingService.PushUtils.dpToPx(context, 31);
		// Raises the popup 31dp above that centre while x stays at the centre.
		popup.showAtLocation(view, Gravity.NO_GRAVITY, x, y - yOffset);

	}

	/**
	 * Lists the contact's phones as "label number" entries and starts a call to the chosen one.
	 * The TreeSet orders phones by their natural ordering and drops any that compare equal. The
	 * click handler rebuilds a list from the same set, so the index which matches the label order.
	 * ctx must be an Activity for the cast made when a phone is picked.
	 */
	public final void showPhoneChooser(Context c, final Contact contact, final boolean video) {
		final Context ctx = c;
		List<String> phones = new ArrayList<String>();
		// A copy, so the cached contact keeps its phones.
		final Set<Phone> phoneSet = new TreeSet<Phone>(contact.phones);
		Iterator<Phone> iterator = phoneSet.iterator();

		for(Phone phone : phoneSet){
			CharSequence phoneLabel = phone.getLabel(ctx);
			String phoneString = phone.getNumber();
			phones.add(phoneLabel+" "+phoneString);
		}

		String[] array = phones.toArray(new String[phones.size()]);
		VippieApplication.showChoiceDialog(c, contact.name, array,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<Phone> list = new ArrayList<Phone>(phoneSet);
						Phone p = list.get(which);
						CallActivity.startCallActivity((Activity) ctx, p.toFormattedUri(), contact, video);
						dialog.dismiss();
					}
		});
	}

	/**
	 * Child views looked up once in newView and kept as the row's tag.
	 */
	public class RowHolder {
		public TextView presenceView;
		public TextView nameView;
		public ImageView avatarView;
		public View actionsView;
	}

}
