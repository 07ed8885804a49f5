/*
 * Handles the add-contact button. When a name is present, it adds the user the search already
 * found, using the typed first and last name with that user's phone number and username. When no
 * user was found, it adds the non-empty search text as a number. Without a name it only shows a
 * toast.
 */
package app.search;

import android.view.View;
import android.widget.Toast;

import com.netlive.pbx.R;

import app.contacts.StringUtil;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.UserAddActivity;

public class AddUserClickListener implements View.OnClickListener {
	public final UserAddActivity activity;

	public AddUserClickListener(UserAddActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// In state 5 the name check is skipped, so empty first and last names still pass.
		boolean hasName = activity.hasName(activity.firstNameVal.getText()
				.toString(), activity.lastNameVal.getText().toString())
				|| activity.stateHandler.state == 5;
		if (hasName) {
			if (activity.foundUser != null) {
				FoundUser user = activity.foundUser;
				String firstName = activity.firstNameVal.getText().toString();
				String lastName = activity.lastNameVal.getText().toString();
				String number = user.phoneNumber;
				String userMail = user.userName;
				activity.addContact(firstName, lastName, number, userMail);
			} else {
				String text = activity.searchText.getText().toString();
				if (!StringUtil.isEmptyString(text)) {
					activity.addContactForNumber(text);
				}
			}
		} else {
			Toast.makeText(activity.context, R.string.add_empty_name,
					Toast.LENGTH_SHORT).show();
		}

	}

}
