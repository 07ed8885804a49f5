/*
 * Base for list preferences whose choices are Option objects with integer values. Subclasses
 * supply the display-string array resource, the options, each option's value and a default, and
 * the base turns the values into entry strings. Callers then look up and select choices by option
 * rather than by raw string.
 */
package app.preferences.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

public abstract class ListPreferenceBase extends ListPreference {
	
	public interface Option {}

	 @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	 public ListPreferenceBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
	        super(context, attrs, defStyleAttr, defStyleRes);
	        // initEntries runs inside the superclass part of a subclass's construction, so the
	        // subclass methods it calls run before that subclass's own fields are initialized and
	        // must not depend on them.
	        initEntries();
	    }

	    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	    public ListPreferenceBase(Context context, AttributeSet attrs, int defStyleAttr) {
	        super(context, attrs, defStyleAttr);
	        initEntries();
	    }

	    public ListPreferenceBase(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        initEntries();
	    }

	    public ListPreferenceBase(Context context) {
	        super(context);
	        initEntries();
	    }

	    /**
	     * Matches on the decimal string of each value: for options valued 0 and 5, "5" returns the
	     * second, while null or an unknown string returns getDefaultOption().
	     */
	    public Option findByValue(String value) {
	        Option[] options = getOptions();
	        for (int i = 0; i < options.length; i++) {
	            if (String.valueOf(getOptionValue(options[i])).equals(value)) {
	                return options[i];
	            }
	        }
	        return getDefaultOption();
	    }
	    
	    public void setSelectedOption(Option option) {
	        if (option != null) {
	            setValue(String.valueOf(getOptionValue(option)));
	        }
	    }
	    
	    public abstract int getEntriesResId();
	    
	    public abstract Option[] getOptions();
	    
	    public abstract int getOptionValue(Option option);
	    
	    public abstract Option getDefaultOption();

	    public final void initEntries() {
	        setEntries(getContext().getResources().getStringArray(getEntriesResId()));
	        Option[] options = getOptions();
	        // Entries and options pair by index, so their counts must match or construction fails.
	        if (getEntries().length != options.length) {
	            throw new IllegalArgumentException("Values and entries length must be the same. " +
	                    "Entries: " + getEntries().length + " values: " + options.length);
	        }

	        String[] intOptions = new String[options.length];
	        for (int i = 0; i < options.length; i++) {
	            intOptions[i] = String.valueOf(getOptionValue(options[i]));
	        }
	        setEntryValues(intOptions);
	    }

	    @Deprecated
	    @Override
	    public String getValue() {
	        return super.getValue();
	    }

	    @Deprecated
	    @Override
	    public void setValue(String value) {
	        super.setValue(value);
	    }

}
