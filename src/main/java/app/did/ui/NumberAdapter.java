/*
 * Feeds a list view with the user's phone numbers, binding one recycled row per PhoneNumber and
 * wiring its remove button to a RemoveButtonListener built from this adapter and that row's
 * number. The list is kept by reference, so changes made to it show after notifyDataSetChanged.
 */
package app.did.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.ArrayList;

/**
 * Rows of the user's numbers: the number and its description. In edit mode each row shows a
 * remove button.
 */
public class NumberAdapter extends BaseAdapter {

	public final Context context;
	public final ArrayList<PhoneNumber> numbers;
	public final NumberAdapterCallback callback;
	/**
	 * Shows the remove buttons; call notifyDataSetChanged after changing it.
	 */
	public boolean editMode;

	public NumberAdapter(Context context, ArrayList<PhoneNumber> numbers, NumberAdapterCallback callback) {
		this.context = context;
		// A null list becomes an empty one, so getCount returns 0 instead of failing.
		this.numbers = numbers != null ? numbers : new ArrayList<PhoneNumber>();
		this.callback = callback;
	}

	@Override
	public int getCount() {
		return numbers.size();
	}

	@Override
	public Object getItem(int position) {
		return numbers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when numbers are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused; only a fresh row is inflated.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.did_number_row, parent, false);
		}
		PhoneNumber number = numbers.get(position);
		((TextView) row.findViewById(R.id.did_number)).setText(number.number);
		((TextView) row.findViewById(R.id.did_number_description)).setText(number.description);
		View remove = row.findViewById(R.id.did_number_remove);
		// Visibility and listener are reset on every bind, because a recycled row still carries
		// the previous row's edit state and number.
		remove.setVisibility(editMode ? View.VISIBLE : View.GONE);
		remove.setOnClickListener(new RemoveButtonListener(this, number));
		return row;
	}
}
