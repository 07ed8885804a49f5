/*
 * Spinner adapter over a list of AreaOffer entries that shows each entry's name, using a closed
 * layout for the selected row and a dropped-down layout for list rows. Positions map straight to
 * list indexes, all rows share one view type with id 0, and data-set observers are ignored, so a
 * change to the list is only seen when the adapter is set on the spinner again.
 */
package app.did.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.ArrayList;

public class AreaSpinnerAdapter implements SpinnerAdapter
{	
 	public ArrayList<AreaOffer> areas;
	public Context context;

	public AreaSpinnerAdapter(Context context, ArrayList<AreaOffer> areas)
	{
		super();
		this.context = context;	
		this.areas = areas;
	}

	@Override
	public int getCount() 
	{
		return areas.size(); 
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// Inflates only when no recycled view is given; a passed-in view is reused as is, so both
		// layouts need a did_spiner_text view for the lookup below to find.
		if (convertView==null)
	        convertView = LayoutInflater.from(context).inflate(R.layout.did_spiner_droped,null);
		
		AreaOffer areaOffer = areas.get(position);
        String text = "";
        // A null entry shows as empty text instead of failing.
        if (areaOffer!=null)
        		text = areaOffer.name;
        TextView tv = (TextView) convertView.findViewById(R.id.did_spiner_text);
        tv.setText(text);
                
		return convertView;
	}

	@Override
	public Object getItem(int position) 
	{
		return areas.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView==null)
	        convertView = LayoutInflater.from(context).inflate(R.layout.did_spiner_closed,null);
 
		AreaOffer areaOffer = areas.get(position);
        String text = "";
        if (areaOffer!=null)
        		text = areaOffer.name;
        TextView tv = (TextView) convertView.findViewById(R.id.did_spiner_text);
        tv.setText(text);
                
		return convertView;
	}

	@Override
	public int getViewTypeCount() 
	{
		return 1;
	}

	@Override
	public boolean isEmpty()
	{
		return getCount()==0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}

	@Override
	public boolean hasStableIds() {
		return false;
	}
}
