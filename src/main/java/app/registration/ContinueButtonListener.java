/*
 * Handles the continue button of the phone-number step. It normalises the typed number against a
 * detected country and checks its length. If the length passes, it opens the SMS dialog and wires
 * the callback option for that number; otherwise it puts an error on the field.
 */
package app.registration;

import android.view.View;
import android.widget.EditText;

import com.netlive.pbx.R;

import registration.ui.CountryLookup;
import app.sip.PhoneNumberHelper;
import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.number.RegistrationNumber;

public class ContinueButtonListener implements View.OnClickListener
{
    public final RegistrationFragment fragment;

    public ContinueButtonListener(RegistrationFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        // Restarts the fragment's countdown on every click, whether or not the number turns out
        // valid.
        RegistrationFragment.refreshCountdown(fragment);

        CountryLookup.Country n = fragment.findCountryForNumber(fragment.getPhoneNumberText());
        // When the typed number matches a known country, that country is selected and its code is
        // stripped, so the field keeps only the national part.
        if (n != null)
        {
            fragment.selectCountry(n.getPrefixDigits(), true);
            fragment.phoneNumberField.setText(PhoneNumberHelper.stripPrefix(fragment.getPhoneNumberText(), String.valueOf(n.countryCode)));
        }

        fragment.phoneNumberField.clearFocus();

        RegistrationNumber number = new RegistrationNumber(fragment.getSelectedIso(), fragment.getSelectedPrefix(), fragment.getPreparedNumber());
        String rawNumber = number.rawNumber;
        // Inclusive bounds on the raw number: lengths 5 and 15 pass, while 4 or 16 fall to the
        // error branch.
        boolean valid = (rawNumber.length() >= 5 && rawNumber.length() <= 15);
        if (valid)
        {
            fragment.showSmsDialog(number);
            fragment.setCallbackClickListener(number);
        }
        else
        {
            EditText edit = fragment.phoneNumberField;
            edit.setError(edit.getContext().getString(R.string.registration_wrong_number_length));
        }
    }
}
