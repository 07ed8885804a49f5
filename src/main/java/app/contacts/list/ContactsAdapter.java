/*
 * Binds rows of a contacts cursor into list rows: the name and a number or presence line, each
 * highlighted where the search query matches, plus an avatar, an optional call button and alphabet
 * section headers. It is also the list's SectionIndexer, through an AlphabetIndexer that
 * changeCursor keeps on the displayed cursor. Photo URIs and call button visibility come from the
 * per-contact entries of CachedCursorAdapter, which are filled separately through loadEntries. The
 * displayed cursor is read by position: 0 contact id, 1 name, 2 photo, 3 the indexed column, 5
 * number or presence text.
 */
package app.contacts.list;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.Locale;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.sip.DialNumberFormatter;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.util.imageloader.AppImageLoader;

public class ContactsAdapter extends CachedCursorAdapter implements SectionIndexer {

    public Context context;
	public ContactPickMode pickMode;
	public ContactsListModel filter;
	public AppImageLoader imageLoader;
	public TextAppearanceSpan highlightSpan;
	public LayoutInflater inflater;
	public int layoutResId;
	public AlphabetIndexer alphabetIndexer;

	public ContactsAdapter(Context context, ContactsListModel filter, ContactPickMode pickMode, int layoutResId) {

		super(context, null, 0);
		this.context = context;
		this.imageLoader = AppImageLoader.getInstance();
		this.filter = filter;
		this.pickMode = pickMode;
		this.layoutResId = layoutResId;
		inflater = LayoutInflater.from(context);

		String subject = context.getString(R.string.alphabet);
		// Indexes column 3 of the cursor against the letters of the alphabet string resource; the
		// cursor starts as null and arrives through changeCursor.
		this.alphabetIndexer = new AlphabetIndexer(null, 3, subject);
		this.highlightSpan = new TextAppearanceSpan(this.context, R.style.searchTextHiglight);

	}

	/**
	 * Returns where the current query first occurs in input, ignoring case under the default
	 * locale, or -1 when the query is null or empty. For query "an" and input "Joanna" it returns
	 * 2, so bindView highlights characters 2 to 4.
	 */
	public final int indexOfFilter(String input) {

		if (!TextUtils.isEmpty(filter.query)) {
			return input.toLowerCase(Locale.getDefault()).indexOf(filter.query.toLowerCase(Locale.getDefault()));
		}

		return -1;

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();

		View view;

		// A layoutResId of -1 selects the default contacts row layout; any other value is inflated
		// as given.
		if (layoutResId != -1) {
			view = inflater.inflate(layoutResId, parent, false);
		} else {
			view = inflater.inflate(R.layout.contacts_list_row, parent, false);
		}


		// Only these three views are looked up, so holders made here leave sectionView,
		// sectionDivider and callButton null, and bindView skips the blocks that use them.
		holder.nameView = (TextView) view.findViewById(R.id.contacts_row_name);
		holder.presenceView = (TextView) view.findViewById(R.id.contacts_row_presence);
		holder.avatarView = (ImageView) view.findViewById(R.id.avatar_image);

		// The holder is stored as the tag so bindView reuses these lookups when the row is
		// recycled.
		view.setTag(holder);

		return view;

	}

	@Override
	public int getCount() {

		// When no cursor attached, we'd just report zero
		if (mCursor == null) {
			return 0;
		}

		return super.getCount();

	}

	@Override
	public int getPositionForSection(int section) {
		if (mCursor == null) {
		    return 0;
		}
		// If the indexer's cursor cannot reach the needed row, the exception is swallowed and
		// position 0 is returned instead.
		try {
			return alphabetIndexer.getPositionForSection(section);
		} catch (CursorIndexOutOfBoundsException e) {
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (mCursor == null) {
			return 0;
		}
		try {
			return alphabetIndexer.getSectionForPosition(position);
		} catch (CursorIndexOutOfBoundsException e) {
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		return alphabetIndexer.getSections();
	}

	@Override
	public boolean isEmpty() {
		// The pick mode at ordinal 3 is never reported as empty.
		if (pickMode.ordinal() != 3) {
			return super.isEmpty();
		}
		return false;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();
		String name = cursor.getString(1);
		int indx;

		// Name
		if ((indx = indexOfFilter(name)) != -1) {
			// The highlight runs from the match start for the length of the query.
			SpannableString span = new SpannableString(name);
			span.setSpan(highlightSpan, indx, indx + filter.query.length(), 0);
			holder.nameView.setText(span);
		} else {
			holder.nameView.setText(name);
		}

		// Type
		if (holder.presenceView != null) {
			// Column 5 holds a phone number when its name is Phone.NUMBER; the number is
			// normalized before matching, so highlight offsets refer to the normalized text.
			// Otherwise column 5 is shown as is, and null or empty text becomes an empty string.
			if (Phone.NUMBER.equals(cursor.getColumnName(5))) {
                String number = DialNumberFormatter.normalizeNumber(cursor.getString(5));
				if ((indx = indexOfFilter(number)) != -1) {
					SpannableString span = new SpannableString(number);
					span.setSpan(highlightSpan, indx, indx + filter.query.length(), 0);
					holder.presenceView.setText(span);
				} else {
					holder.presenceView.setText(number);
				}
			} else {
				if (TextUtils.isEmpty(cursor.getString(5))) {
					holder.presenceView.setText("");
				} else {
					holder.presenceView.setText(cursor.getString(5));
				}
			}
		}

		final long contactId = cursor.getLong(0);

		ContactEntry entry = getEntry(contactId);

		// A cached photo URI, built from the raw contact in ContactsQuery, takes precedence;
		// otherwise the display cursor's column 2 is passed to the loader along with the name.
		if (entry != null && entry.photoUri != null) {
			imageLoader.displayPhoto(entry.photoUri, holder.avatarView, name, 0);
		} else {
			imageLoader.displayPhoto(cursor.getString(2), holder.avatarView,
					name, 0);
		}

		if (holder.callButton != null) {

			long id = cursor.getLong(0);
			// The call button is visible only for contacts that have a cached entry, and it gets a
			// click listener only in NORMAL pick mode.
			if (hasEntry(id)) {
				if (holder.callButton.getVisibility() != View.VISIBLE) {
					holder.callButton.setVisibility(View.VISIBLE);
				}
				if (pickMode == ContactPickMode.NORMAL) {
					holder.callButton.setOnClickListener(new CallClickListener(this, holder, id));
				}
			} else {
				if (holder.callButton.getVisibility() != View.INVISIBLE) {
					holder.callButton.setVisibility(View.INVISIBLE);
				}
				// Clearing the listener keeps a recycled row from carrying a previous contact's
				// call action.
				holder.callButton.setOnClickListener(null);
			}
		}

		// Set the section header
		if (holder.sectionView != null && holder.sectionDivider != null) {

			// A letter header shows only on the first row of its section. With rows Adam, Alice
			// and Bob at positions 0 to 2, A maps to position 0 and B to 2, so rows 0 and 2 show
			// headers and row 1 hides its own; INVISIBLE keeps the space so row heights stay
			// equal.
			int section = alphabetIndexer.getSectionForPosition(cursor.getPosition());
			String letter = (String) alphabetIndexer.getSections()[section];

			if (cursor.getPosition() == alphabetIndexer
					.getPositionForSection(section)) {
				holder.sectionView.setText(letter);
				holder.sectionView.setVisibility(View.VISIBLE);
				holder.sectionDivider.setVisibility(View.VISIBLE);
			} else {
				holder.sectionView.setVisibility(View.INVISIBLE);
				holder.sectionDivider.setVisibility(View.INVISIBLE);
			}
		}

		// A new listener is attached on each bind so that it captures this row's contactId.
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the full contact through the provider held by StringUtil, prefers its
				// default phone over its first phone, and opens the badge screen with that number
				// as a formatted URI.
				Contact contact = ((ContactsDao) StringUtil.provider).getContactById(contactId);
				SipUri phone = contact.getDefaultPhone();
				if (phone == null) {
					phone = contact.getFirstPhone();
				}
				context.startActivity(ContactBadgeFragmentActivity.createIntent(context, phone.toFormattedUri(), contact));
			}
		});

	}
	
	@Override
	public void changeCursor(Cursor arg0) {
		// The indexer gets the new cursor before super.changeCursor notifies observers, so section
		// queries made in response already see the new rows.
		alphabetIndexer.setCursor(arg0);
		super.changeCursor(arg0);
	}

	public void showCallMenu(Context context, View anchor,
			final long contactId) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final PopupWindow popup = new PopupWindow(null,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Always throws a NullPointerException.
		throw null;

	}
	
	public static class ViewHolder {
		public View sectionDivider;
		public TextView sectionView;
        public TextView nameView;
        public TextView presenceView;
        public ImageView avatarView;
    	public View callButton;
	}

}
