/*
 * On a click, this looks up the countries matching the text of the activity's selected spinner
 * item, has the activity show them, then tells it to finish selection.
 */
package registration.ui;

import android.view.View;

import unique.packagename.registration.ChooseLocationActivity;

public class ChooseLocationClickListener implements View.OnClickListener {

    public final ChooseLocationActivity activity;

    public ChooseLocationClickListener(ChooseLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showResults(activity.countryLookup.
                findCountries((String) activity.countrySpinner.getSelectedItem()));
        activity.finishSelection();
    }
}
