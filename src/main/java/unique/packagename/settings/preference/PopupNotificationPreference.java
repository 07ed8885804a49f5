/*
 * A list preference offering four popup-notification modes, labelled from the
 * popup_notification_strings array and stored as each constant's ordinal; getSelectedType turns
 * the stored value back into a Type.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.netlive.pbx.R;

import app.preferences.ui.ListPreferenceBase;

public class PopupNotificationPreference extends ListPreferenceBase {
	public enum Type implements Option {
		TYPE_NO_POPUP,
		   
		TYPE_ONLY_WHEN_SCREEN_ON, 

		TYPE_ONLY_WHEN_SCREEN_OFF, 

		TYPE_ALWAYS_SHOW_POPUP,
	}
	
	/**
	 * Indexes values() directly, so an i outside 0..3 throws ArrayIndexOutOfBoundsException.
	 */
	public static Type typeFromOrdinal(int i){
		return Type.values()[i];
	}
	
	@Override
	public int getEntriesResId() {
		return R.array.popup_notification_strings;
	}

	@Override
	public Option getDefaultOption() {
		return Type.TYPE_NO_POPUP;
	}
	
	@Override
	public Option[] getOptions() {
		return Type.values();
	}

	/**
	 * The stored value is the ordinal, e.g. TYPE_ONLY_WHEN_SCREEN_OFF is 2, so reordering the
	 * constants changes what saved values mean.
	 */
	@Override
	public int getOptionValue(Option option) {
		return ((Type)option).ordinal();
	}
	
	/**
	 * Looks up the option whose value matches the current stored value.
	 */
	public Type getSelectedType(){
		return (Type) findByValue(getValue());
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PopupNotificationPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PopupNotificationPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PopupNotificationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PopupNotificationPreference(Context context) {
		super(context);
	}
	 
}
