/*
 * Fills the found-user section with one user's name, "country, city" line, email and username,
 * then switches to state 2. It loads the avatar and binds free actions for the user's login.
 * Finally it shows a flag from assets flags/ named after the lowercased country, hiding the flag
 * when the country is empty or the image fails to load. A null user makes the run do nothing.
 */
package app.search;

import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import app.contacts.StringUtil;
import common.util.log.Logger;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.UserAddActivity;

public class ShowUserRunnable implements Runnable {
	public final SearchResultHandler handler;
	public final FoundUser user;

	public ShowUserRunnable(SearchResultHandler handler, FoundUser user) {
		this.handler = handler;
		this.user = user;
	}

	@Override
	public void run() {
		if (user != null) {
			handler.activity.firstNameVal.setText(user.firstName);
			handler.activity.lastNameVal.setText(user.lastName);
			handler.activity.foundCountry.setText(user.country + ", "
					+ user.city);

			final TextView status = handler.activity.userInfoText;
			FoundUser x = user;
			StringBuilder sb = new StringBuilder();
			String email = x.email;
			String userName = x.userName;
			// The email gets a trailing newline only when present, so the text reads email then
			// username on two lines, or just whichever one exists.
			sb.append(!StringUtil.isEmptyString(email) ? email + "\n" : "");
			sb.append(!StringUtil.isEmptyString(userName) ? userName : "");
			status.setText(sb.toString());
			handler.activity.stateHandler.showState(2);

			handler.loadAvatar();

			String number = "";
			if (!StringUtil.isEmptyString(user.phoneNumber)) {
				number = "+" + user.phoneNumber;
			} else {
				number = user.userName;
			}

			handler.activity.bindFreeActions(String.valueOf(user.login), null);

			try {

				// An IOException while loading the bitmap also hides the flag, so a failed load
				// never leaves a stale image visible.
				if (!StringUtil.isEmptyString(user.country)) {
					handler.activity.foundFlag
							.setImageBitmap(UserAddActivity.loadAssetBitmap(String.format("flags/%s.png", new Object[] { user.country
									.toLowerCase() }),handler.activity.context));
					handler.activity.foundFlag.setVisibility(View.VISIBLE);
				} else {
					handler.activity.foundFlag.setVisibility(View.GONE);
				}
			} catch (IOException e) {
				Logger.ErrorLogger.error("UserAddActivity sth went wrong with flag", e);
				handler.activity.foundFlag.setVisibility(View.GONE);
			}

		}
	}
}
