/*
 * A list preference offering four vibration settings, labelled from vibration_strings, stored by
 * ordinal and defaulting to TYPE_DEFAULT; each constant carries a fixed array of long values.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.netlive.pbx.R;

import app.preferences.ui.ListPreferenceBase;

public class VibrationPreference extends ListPreferenceBase {
	public enum Type implements Option {
		/**
		 * TYPE_OFF holds three zeros, while TYPE_SHORT and TYPE_LONG repeat 300 and 600 four times
		 * after a leading 0.
		 */
		TYPE_OFF(new long[]{0,0,0}),
		   
		TYPE_DEFAULT(new long[]{0,400,400}), 

		TYPE_SHORT(new long[]{0,300,300,300,300}), 

		TYPE_LONG(new long[]{0,600,600,600,600});
		
		
		private Type(long[] times){
			this.vibrationTimeParrent = times;
		}
		
		public long[] vibrationTimeParrent;
	}
	
	/**
	 * Any i outside 0..3 throws ArrayIndexOutOfBoundsException.
	 */
	public static Type typeFromOrdinal(int i){
		return Type.values()[i];
	}
	
	@Override
	public int getEntriesResId() {
		return R.array.vibration_strings;
		
	}

	@Override
	public Option getDefaultOption() {
		return Type.TYPE_DEFAULT;
	}
	
	@Override
	public Option[] getOptions() {
		return Type.values();
	}
	
	@Override
	public int getOptionValue(Option option) {
		// Saved values are ordinals, so TYPE_SHORT is stored as 2, and inserting or reordering
		// constants shifts what existing saved values select.
		return ((Type)option).ordinal();
	}
	
	public Type getSelectedType(){
		return (Type) findByValue(getValue());
	}
	
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public VibrationPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public VibrationPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VibrationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VibrationPreference(Context context) {
		super(context);
	}
	 
}
