/*
 * Tests the profile details screen, reached from My Profile. openDetails waits until the profile
 * reply has filled the name, taps the details row and builds DetailsActivity from the intent
 * started for result. pickDate drives the date dialog and then idles the looper. Each test edits
 * fields, finishes the screen and waits until account.profile holds the uploaded values.
 */
package unique.packagename.features.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import backend.Store;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    /** My profile (its /profile.ashx data loaded) → details row → the details screen. */
    static DetailsActivity openDetails(Store.Account account) {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        String name = account.profile.get("fn");
        // Waits until the name view begins with the account's fn value, which shows the profile
        // data has been applied.
        TestSupport.await(() -> profile.nameView.getText().toString().startsWith(name));
        profile.findViewById(R.id.my_profile_details).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    /**
     * month is zero-based, as the Calendar constants are: Calendar.MARCH is 2. The positive button
     * sets the date; the negative button clears it.
     */
    static void pickDate(DetailsActivity details, int year, int month, int day, int button) {
        details.date.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** 9.9: edited name, sex, city and birthday are uploaded to /pd.ashx when the screen finishes. */
    @Test
    public void editedDetailsAreUploadedOnFinish() throws Exception {
        Store.Account account = TestSupport.signIn();
        account.profile.put("fn", "Ann");
        account.profile.put("co", "DE");
        DetailsActivity details = openDetails(account);
        assertEquals("Ann", details.firstName.getText().toString());

        details.firstName.setText("Bea");
        details.city.setText("Berlin");
        details.sex.setText(R.string.profile_sex_female);
        pickDate(details, 1990, Calendar.MARCH, 5, DialogInterface.BUTTON_POSITIVE);
        // Finishing the screen is what starts the upload.
        details.finish();

        // the server stores the fields in order, birthday last but one
        TestSupport.await(() -> "1990-03-05".equals(account.profile.get("bd")));
        assertEquals("Bea", account.profile.get("fn"));
        assertEquals("Berlin", account.profile.get("ci"));
        // The female label shown on screen is stored as "f".
        assertEquals("f", account.profile.get("sx"));
        // co was never edited, and the upload must leave it as it was.
        assertEquals("DE", account.profile.get("co"));
    }

    /** Birthday rules: a future date is refused; "delete" stores the empty date 1900-01-01, shown blank and sent as none. */
    @Test
    public void futureBirthdayIsRefusedAndDeleteClearsIt() throws Exception {
        Store.Account account = TestSupport.signIn();
        account.profile.put("fn", "Cid");
        account.profile.put("bd", "1985-07-01");
        DetailsActivity details = openDetails(account);
        String shown = details.date.getText().toString();
        // A stored birthday shows as non-empty text.
        assertEquals(false, shown.isEmpty());

        // January 1 of next year is always in the future, whatever today's date is.
        pickDate(details, Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(details.getString(R.string.details_activity_birht_date_in_future_error), ShadowToast.getTextOfLatestToast());
        // The refused date leaves the earlier text unchanged.
        assertEquals(shown, details.date.getText().toString());

        // With the negative button the picked date is ignored and the field is cleared.
        pickDate(details, 1985, Calendar.JULY, 1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", details.date.getText().toString());
        details.city.setText("Oslo");
        details.finish();
        // After the delete, the account holds an empty bd, and the city edit is still saved.
        TestSupport.await(() -> "".equals(account.profile.get("bd")));
        assertEquals("Oslo", account.profile.get("ci"));
    }
}
