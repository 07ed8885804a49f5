/*
 * Highlights the radio button the user has just checked by colouring its text, and returns the
 * previously checked button to the non-editable colour. `selectedButton` remembers the latest
 * choice so that the next change knows which button to restore.
 */
package app.profile;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.netlive.pbx.R;

import unique.packagename.features.profile.UserDidNumberActivity;

public class DidNumberCheckedListener implements  RadioGroup.OnCheckedChangeListener{

    public final UserDidNumberActivity activity;

    public RadioButton selectedButton;

    public DidNumberCheckedListener(UserDidNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        RadioButton newSelectedButton = (RadioButton) radioGroup.findViewById(id);
        newSelectedButton.setTextColor(activity.getResources().getColor(R.color.vippie_red));
        // On the first check there is no earlier button, so only the new one is recoloured.
        if (selectedButton != null)
            selectedButton.setTextColor(activity.getResources().getColor(R.color.text_noneditable));
        selectedButton = newSelectedButton;
    }
}
