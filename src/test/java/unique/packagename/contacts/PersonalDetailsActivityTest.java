/*
 * Gives a new, activated account a profile with name, city, country and sex in the backend store.
 * It then opens the personal details screen with that login put on the intent. The details arrive
 * in the background, so the test polls until the first name is shown and then checks the other
 * fields and the flag image straight away.
 */
package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;
import unique.packagename.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PersonalDetailsActivityTest {

    /** 9.12: chat options' personal details of another user show the /profile.ashx data and the country flag. */
    @Test
    public void showsTheDownloadedDetailsOfAUser() throws Exception {
        TestSupport.signIn();
        Store.Account other = TestSupport.backend.store.newAccount();
        other.activated = true;
        other.profile.put("fn", "Dora");
        other.profile.put("ln", "Berg");
        other.profile.put("ci", "Bergen");
        other.profile.put("co", "NO");
        other.profile.put("sx", "f");

        // as the chat options' openPersonalDetails builds it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalDetailsActivity.class);
        PersonalDetailsActivity.putLogin(intent, other.login);
        PersonalDetailsActivity details = Robolectric.buildActivity(PersonalDetailsActivity.class, intent).setup().get();

        TestSupport.await(() -> "Dora".equals(details.firstNameView.getText().toString()));
        assertEquals("Berg", details.lastNameView.getText().toString());
        assertEquals("Bergen", details.cityView.getText().toString());
        assertEquals("NO", details.countryView.getText().toString());
        // Only the presence of a flag drawable is checked, not which image was chosen for the
        // country.
        assertNotNull(details.flagView.getDrawable());
    }
}
