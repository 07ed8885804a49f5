/*
 * Period spinner adapter that reuses the country adapter's setup but lists the DidOffer array of
 * one selected country, shown as months and formatted monthly price. Callers replace offers and
 * selectedCountry directly, and until offers is set the count is zero. Its own getView,
 * getDropDownView and getItem replace the inherited ones, so the parent's binding, which treats
 * items as country-code strings, is not reached.
 */
package app.did.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.TreeMap;

import app.balance.ServiceRegistry;
import app.money.CurrencyFormatter;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;

public class OfferSpinnerAdapter extends CountrySpinnerAdapter
{	
 	public DidOffer[] offers;
    public String     selectedCountry;

	public OfferSpinnerAdapter(Context context, TreeMap<String,DidOffer[]> offers)
	{
		super(context, offers);
        selectedCountry = "-1";
		IBalanceHandler balanceHandler = ((ServiceRegistry) VippieApplication.getRegistry()).balanceHandler;
	}
	
	@Override
	public View renderClosedView(int position, View convertView, ViewGroup parent)
	{
		if (convertView==null)
	        convertView = LayoutInflater.from(context).inflate(R.layout.did_spiner_closed,null);
 
		DidOffer offer = offers[position];
        String text = "";
        
        // Text reads like "3 month/" followed by the formatted monthly price; null entries show
        // empty.
        if (offer!=null)
        		text = offer.months + " month/" + CurrencyFormatter.formatAmount(offer.monthlyPrice);
        
        TextView tv = (TextView) convertView.findViewById(R.id.did_spiner_text);
        tv.setText(text);
                
		return convertView;
	}

	@Override
	public int getCount()
	{
		// Counts offers rather than countries, so an unset array gives an empty spinner.
		return (offers==null? 0 : offers.length);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		if (convertView==null)
	        convertView = LayoutInflater.from(context).inflate(R.layout.did_spiner_droped,null);
 
		DidOffer offer = offers[position];
        String text = "";
        
        if (offer!=null)
        		text = offer.months + " month/" + CurrencyFormatter.formatAmount(offer.monthlyPrice);
 
        TextView tv = (TextView) convertView.findViewById(R.id.did_spiner_text);
        tv.setText(text);
                
		return convertView;
	}

	@Override
	public Object getItem(int position)
	{
		return offers[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return renderClosedView(position, convertView, parent);
	}
}
