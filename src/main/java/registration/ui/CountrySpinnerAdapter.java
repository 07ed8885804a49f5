/*
 * Adapts the country list resource to a spinner. Drop-down rows show the raw entry text together
 * with a flag image read from assets at flags/<bracketed code in lower case>.png. The view for the
 * closed spinner comes from createCustomView, which subclasses provide. Observers are not kept, so
 * later changes to countries notify no one.
 */
package registration.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.util.log.Logger;

public class CountrySpinnerAdapter implements SpinnerAdapter {

    /**
     * The greedy ".+" puts the capture in the last bracket pair, e.g. "PL" from "Name (+48) [PL]".
     */
    public static final Pattern PREFIX_PATTERN = Pattern.compile(".+\\[(.+)\\]");
    public String[] countries;
    public Context context;


    public CountrySpinnerAdapter(Context context){
        this.context=context;
        loadCountries(context);
    }

    public void loadCountries(Context context) {
        try {
            countries = context.getResources().getStringArray(R.array.countries_list);
        } catch (Resources.NotFoundException nfe) {
            String error = "RegistrationActivity error loading country spiner entries: " + nfe;
            Logger.ErrorLogger.warn(error);
            // A missing resource leaves an empty list, so getCount is 0 and isEmpty is true.
            countries = new String[]{};
        }
    }

    public final String stripCountryName(final String countryLineString) {
        if (countryLineString != null) {
            // Keeps the text before " (", e.g. "Name (+48) [PL]" gives "Name". A null input is
            // returned as null.
            return countryLineString.substring(0,countryLineString.indexOf(" ("));
        }
        return countryLineString;
    }

    @Override
    public int getCount() {
        return countries.length;
    }

    @Override
    public Object getItem(int position) {
            return countries[position];
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, matching hasStableIds returning false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createCustomView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0 ;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // NOP
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // NOP
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View view;

        // A recycled row is reused as is; only its label and flag are overwritten below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.registration_spinner_item, null);
        } else {
            view = convertView;
        }

        String spinnerDisplayString = (String) getItem(position);

        TextView textView = (TextView) view.findViewById(R.id.label);
        textView.setText(spinnerDisplayString);

        // look for the bracketed country code and load its flag
        loadFlag(view, spinnerDisplayString);

        return view;
    }

    public String extractPrefix(String spinnerString) {
        try {
            Matcher m = PREFIX_PATTERN.matcher(spinnerString);
            if (m.find()) {
                // Lower-cased so it matches the flag file names, e.g. "[PL]" gives "pl". Returns
                // null when there are no brackets.
                return m.group(1).toLowerCase();
            }
        }
        catch (Exception e) {
            String error = "RegistrationActivity error parsing country prefix: " + e;
            Logger.ErrorLogger.warn(error);
        }
        return null;
    }

    public void loadFlag(View v, String fullItem) {
        boolean valid = false;

        String prefix = extractPrefix(fullItem);
        ImageView i = (ImageView) v.findViewById(R.id.flag);

        if (prefix != null) {
            try {
                String fileName = String.format("flags/%s.png", prefix) ;
                AssetManager am = context.getAssets();
                InputStream ims = null;
                Bitmap bmp;
                // valid is set to true only once a code exists. Any failure while opening or
                // decoding resets it to false.
                valid = true;
                try {
                    ims = am.open(fileName);
                    bmp = BitmapFactory.decodeStream(ims);
                } finally {
                    try {
                        ims.close();
                    } catch (Exception e) {
                    }
                }
                i.setImageBitmap(bmp);
            } catch (Throwable e) {
                valid = false;
                String error = String.format("RegistrationActivity error loading flag for prefix:%s e:%s",
                        prefix, e);
                Logger.ErrorLogger.warn(error);
            }
        }
        // When there is no code or the asset fails, the image is cleared, so a recycled row does
        // not keep another country's flag.
        if (!valid) {
            i.setImageBitmap(null);
        }
    }

    /**
     * Returns the view shown in the spinner; subclasses provide it.
     *
     * @param position      position of item
     * @param convertView   recycled view to be used
     * @param parent parent viewGroup
     * @return view to be used
     */
    public View createCustomView(final int position, final View convertView, final ViewGroup parent){
        throw null;
    }
}
