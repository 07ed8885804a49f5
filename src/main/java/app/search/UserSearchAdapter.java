/*
 * Adapter for the search result list. Rows reuse their views through a ViewHolder kept in each
 * row's tag. The mode given at construction decides the two text lines: modes 1 and 2 use inline
 * layouts, and any other mode uses bindRow. Avatars come from a thumbnail file named after the
 * user's login when fileExist is set, and otherwise a default contact icon is shown.
 */
package app.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import app.contacts.StringUtil;
import unique.packagename.features.search.FoundUser;
import unique.packagename.util.StorageUtils;

public class UserSearchAdapter extends BaseAdapter {
	/**
	 * Replaced by SearchResultHandler and cleared by SearchClickListener; whoever changes it calls
	 * notifyDataSetChanged afterwards.
	 */
	public ArrayList<FoundUser> users;
	public LayoutInflater inflater;
	public int mode;
	public Context context;

	public UserSearchAdapter(Context context, int mode) {
		this.mode = mode;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public int getCount() {
		// A null list counts as zero rows, so the list never asks for a row while users is null.
		return users != null ? users.size() : 0;
	}

	public Object getItem(int position) {
		return users.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		FoundUser user;
		// Only a freshly inflated row looks up its views; a recycled row takes its holder from the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_list_row, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.search_row_avatar);
			holder.firstLine = (TextView) convertView
					.findViewById(R.id.search_first_row);
			holder.secondLine = (TextView) convertView
					.findViewById(R.id.search_second_row);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		user = users.get(position);
		String fullName;
		switch (mode) {
		case 1:
			user = users.get(position);
			holder.firstLine.setText(user.userName);
			holder.firstLine.setVisibility(View.VISIBLE);

			// The second line takes the first present of full name, phone number, email and
			// country, where the full name is the two names joined by a space.
			fullName = user.firstName + " " + user.lastName;
			if (!StringUtil.isBlank(fullName)) {
				holder.secondLine.setText(fullName);
				holder.secondLine.setVisibility(View.VISIBLE);
			} else if (!StringUtil.isEmptyString(user.phoneNumber)) {
				holder.secondLine.setText(user.phoneNumber);
				holder.secondLine.setVisibility(View.VISIBLE);
			} else if (!StringUtil.isEmptyString(user.email)) {
				holder.secondLine.setText(user.email);
				holder.secondLine.setVisibility(View.VISIBLE);
			} else {
				holder.secondLine.setText(user.country);
				holder.secondLine.setVisibility(View.VISIBLE);
			}
			if (user.fileExist) {
				loadThumbnail(String.valueOf(user.login), holder.avatar);
			} else {
				showDefaultAvatar(holder.avatar);
			}
			break;
		case 2:
			// Mode 2 shows the phone number on the first line; the second line and the avatar
			// follow the same rules as mode 1.
			holder.firstLine.setText(user.phoneNumber);

			fullName = user.firstName + " " + user.lastName;
			if (!StringUtil.isBlank(fullName)) {
				holder.secondLine.setText(fullName);
				holder.secondLine.setVisibility(View.VISIBLE);
			} else if (!StringUtil.isEmptyString(user.phoneNumber)) {
				holder.secondLine.setText(user.phoneNumber);
				holder.secondLine.setVisibility(View.VISIBLE);
			} else if (!StringUtil.isEmptyString(user.email)) {
				holder.secondLine.setText(user.email);
				holder.secondLine.setVisibility(View.VISIBLE);
			} else {
				holder.secondLine.setText(user.country);
				holder.secondLine.setVisibility(View.VISIBLE);
			}
			if (user.fileExist) {
				loadThumbnail(String.valueOf(user.login), holder.avatar);
			} else {
				showDefaultAvatar(holder.avatar);
			}
			break;
		case 3:
			bindRow(user, convertView, holder);
			break;
		default:
			bindRow(user, convertView, holder);
			break;
		}

		return convertView;
	}

	/**
	 * Puts the full name on the first line and the email on the second. When the name is blank,
	 * the first line stays empty and the second falls back to phone number, then email, then
	 * country.
	 */
	public final View bindRow(FoundUser user, View convertView, ViewHolder holder) {
		holder.secondLine.setText(user.email);
		holder.firstLine.setText("");

		String fullName = user.firstName + " " + user.lastName;

		if (!StringUtil.isBlank(fullName)) {
			holder.firstLine.setText(fullName);
			holder.firstLine.setVisibility(View.VISIBLE);
		} else if (!StringUtil.isEmptyString(user.phoneNumber)) {
			holder.secondLine.setText(user.phoneNumber);
			holder.secondLine.setVisibility(View.VISIBLE);
		} else if (!StringUtil.isEmptyString(user.email)) {
			holder.secondLine.setText(user.email);
			holder.secondLine.setVisibility(View.VISIBLE);
		} else {
			holder.secondLine.setText(user.country);
			holder.secondLine.setVisibility(View.VISIBLE);
		}
		if (user.fileExist) {
			loadThumbnail(String.valueOf(user.login), holder.avatar);
		} else {
			showDefaultAvatar(holder.avatar);
		}

		return convertView;
	}

	/**
	 * Reads temp/<login>_thumbnail.jpg under the hidden storage path. An empty login leaves the
	 * avatar untouched, and a missing file shows the default icon. A file that does not decode
	 * leaves whatever image the view had.
	 */
	public final void loadThumbnail(String login, ImageView avatar) {
		if (StringUtil.isEmptyString(login))
			return;
		Bitmap decodeStream = null;
		try {
			String fileName = StorageUtils.getHiddenFilePath("temp/") + login
					+ "_thumbnail.jpg";
			FileInputStream fis = new FileInputStream(fileName);
			BufferedInputStream bis = new BufferedInputStream(fis);
			// The finally block closes the buffered stream, which also closes the file stream
			// beneath it, even if decoding throws.
			try {
				decodeStream = BitmapFactory.decodeStream(bis);
			} finally {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (decodeStream != null) {
				avatar.setImageBitmap(decodeStream);
			}
		} catch (FileNotFoundException e) {
			showDefaultAvatar(avatar);
			e.printStackTrace();
		}
	}

	public void showDefaultAvatar(ImageView avatar) {
		avatar.setImageDrawable(context.getResources().getDrawable(
				R.drawable.ic_list_contact));
	}

	/**
	 * Holds a row's three views so getView can skip findViewById on reused rows.
	 */
	public static class ViewHolder {
		public ImageView avatar;
		public TextView firstLine;
		public TextView secondLine;
	}

}
