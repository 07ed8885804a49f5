/*
 * Backs the nearby-places list: each row shows a place's name and vicinity, with its icon loaded
 * from iconUrl. Rows are recycled through a view holder kept in the row's tag. The adapter holds
 * the caller's list itself, so changes the caller makes to it show after notifyDataSetChanged.
 */
package app.map.places;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;
import common.util.log.Logger;
import unique.packagename.util.imageloader.AppImageLoader;

public class PlaceListAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this with the caller's list, so the initial empty list is not kept.
	 */
	public List<Place> places = new ArrayList<Place>();
	public LayoutInflater inflater;
	public ImageLoader imageLoader;

	public PlaceListAdapter(Context context, List<Place> places) {
		imageLoader = AppImageLoader.getInstance();
		this.places = places;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int position) {
		return places.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// The row is inflated without a parent, so the root layout parameters from the XML are
			// not applied.
			convertView = inflater.inflate(R.layout.location_list_row, null);
			viewHolder.addressView = (TextView) convertView.findViewById(R.id.map_row_address);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.map_row_name);
			viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.map_row_avatar);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The tag is set on both paths; a reused row already carries the same holder.
		convertView.setTag(viewHolder);

		Place place = places.get(position);
		Logger.ErrorLogger.info("MapActivity place details url: " + place.url);
		viewHolder.nameView.setText(place.name);
		viewHolder.addressView.setText(place.vicinity);

		imageLoader.displayImage(place.iconUrl, viewHolder.avatarView);

		return convertView;
	}

	private class ViewHolder {

		TextView addressView;
		TextView nameView;
		ImageView avatarView;
	}

	@Override
	public boolean isEmpty() {
		return places.isEmpty();
	}

}
