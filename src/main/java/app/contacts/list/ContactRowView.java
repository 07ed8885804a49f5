/*
 * Row view for a contact name. The constructor inflates contacts_list_row into this layout and
 * keeps its name TextView, which setName writes and getText reads back.
 */
package app.contacts.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

public class ContactRowView extends LinearLayout {

	public TextView nameView;

	public ContactRowView(Context context) {
		super(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.contacts_list_row, this, true);
		this.nameView = (TextView) findViewById(R.id.contacts_row_name);
	}

	/**
	 * A null name clears the text instead of passing null, so getText then returns an empty
	 * string.
	 */
	public void setName(String name) {
		if (name != null) {
			this.nameView.setText(name);
		} else {
			this.nameView.setText("");
		}
	}

	public String getText() {
		return this.nameView.getText().toString();
	}

}
