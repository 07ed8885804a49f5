/*
 * Spinner adapter that lists the country codes of an offer map in order of their display names,
 * showing each name with a flag image loaded from the app's assets. The constructor copies the
 * offers into a name-sorted TreeMap and snapshots its keys into countryCodes, which then drive the
 * count, the items and both views through a shared binding step. getView goes through the
 * overridable renderClosedView so a subclass can replace the closed rendering.
 */
package app.did.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.io.InputStream;
import java.util.TreeMap;

import app.util3.CountryLookup;
import common.util.log.Logger;

public class CountrySpinnerAdapter implements SpinnerAdapter
{	
 	public TreeMap<String,DidOffer[]> countries;
	public Context       			context;
	public String[]                countryCodes;
	public CountryLookup           countryNames;

	public CountrySpinnerAdapter(Context context, TreeMap<String,DidOffer[]> offers)
	{
		super();
		this.context   		 = context;	
		//Sort country codes by their display names
		countryNames = new CountryLookup(this.context);
		countries = new TreeMap<String,DidOffer[]>(new CountryNameComparator(this));

		// Codes whose display names compare equal merge into a single entry here, so countryCodes
		// can be shorter than the input map.
		countries.putAll(offers);
		
		// countryCodes is a fixed snapshot; later changes to countries do not reach the count or
		// the items.
		countryCodes  	     = new String[countries.size()];
		countries.keySet().toArray(countryCodes);
	}

	@Override
	public int getCount() 
	{
		return ((countryCodes==null)? 0 : countryCodes.length); 
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		if (convertView==null)
	        convertView = LayoutInflater.from(context).inflate(R.layout.did_spiner_droped,null);
		bindView(position, convertView);
		return convertView;
	}

	@Override
	public Object getItem(int position) 
	{
		return countryCodes[position];
	}
	
	/**
	 * Static accessor through which CountryNameComparator reaches the lookup.
	 */
	public static CountryLookup getCountryNames(CountrySpinnerAdapter adapter)
	{
		return adapter.countryNames;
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
		return renderClosedView(position, convertView, parent);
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
	
	public View renderClosedView(int position, View convertView, ViewGroup parent)
	{
		if (convertView==null)
	        convertView = LayoutInflater.from(context).inflate(R.layout.did_spiner_closed,null);
		bindView(position, convertView);
		return convertView;
	}

	private void bindView(int position, View view) 
	{
		String code = (String) getItem(position); 
        String text = "";		
        // A null code leaves the flag image untouched and shows empty text.
        if (code!=null) 
        {
        	text = countryNames.getCountryName(code);

    		//Image view from flag
    		boolean flagSet = false;
    		ImageView countryFlag = (ImageView) view.findViewById(R.id.flag);
    		countryFlag.setVisibility(View.VISIBLE);
    		try{
    			// Flags are looked up by the lower-case code, e.g. code "AB" reads the asset
    			// flags/ab.png.
    			code = code.toLowerCase();
    			String imageFile = String.format("flags/%s.png", code);
    			AssetManager assMan = context.getAssets();
    			InputStream inputStream = null;
    			try
    			{
    				inputStream = assMan.open(imageFile);
					Bitmap flag = BitmapFactory.decodeStream(inputStream);
					countryFlag.setImageBitmap(flag);
					flagSet=true;
    			}
    			finally
    			{
    				// Close failures are swallowed, including the null stream left when open
    				// threw, so the original error reaches the outer catch and is logged.
    				try
    				{
    					inputStream.close();
    				}
    				catch (Exception e)
    				{}
    			}
    		}
    		catch (Throwable e)
    		{
    			String err = String.format("RegistrationActivity error loading flag for prefix:%s e:%s", code,e);
    			Logger.ErrorLogger.error(err);
    		}
    		// Clearing the bitmap keeps a recycled view from showing the previous row's flag when
    		// this code has no image.
    		if (!flagSet)
    		{
    			countryFlag.setImageBitmap(null);
    		}   			
		}
        
        TextView tv = (TextView) view.findViewById(R.id.did_spiner_text);
        tv.setText(text);
	}
}
