/*
 * Feeds a list view with RateEntry rows, showing each entry's country and rate in the two text
 * views of a freshly inflated row layout.
 */
package app.rates.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.ArrayList;

public class RateListAdapter extends BaseAdapter {

		
	public LayoutInflater inflater;

	public ArrayList<RateEntry> rates;
	
	public RateListAdapter(Context context){
		inflater = LayoutInflater.from(context);	
	}

	/**
	 * Stores the list reference without copying it, so the caller must call notifyDataSetChanged
	 * afterwards, as RateListUpdater does.
	 */
	public void setRates(ArrayList<RateEntry> rates) {
		this.rates = rates;
	}
	
	@Override
	public int getCount() {
		// A null list, which is the state before the first setRates, counts as empty.
		return rates != null ? rates.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return rates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.rates_list_row, null);
		
		TextView country = (TextView)view.findViewById(R.id.rate_row_country);
		TextView rate = (TextView)view.findViewById(R.id.rate_row_rate);		

		country.setText(rates.get(position).country);
		rate.setText(rates.get(position).rate);
		
		return view;
	}
}
