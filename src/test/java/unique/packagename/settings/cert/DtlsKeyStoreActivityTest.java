package unique.packagename.settings.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.preferences.cert.CertChooserFragment;
import com.netlive.pbx.R;

@RunWith(RobolectricTestRunner.class)
public class DtlsKeyStoreActivityTest {

    /** 9.7: the PEMs typed into the key store screen are saved to private_pem.data / public_pem.data and shown again. */
    @Test
    public void savesBothPems() throws Exception {
        DtlsKeyStoreActivity activity = Robolectric.buildActivity(DtlsKeyStoreActivity.class, new Intent()).setup().get();
        CertChooserFragment fragment = (CertChooserFragment) activity.getSupportFragmentManager().getFragments().get(0);
        fragment.privateKeyView.setText("-----BEGIN PRIVATE KEY-----\nAAA\n-----END PRIVATE KEY-----");
        fragment.publicKeyView.setText("-----BEGIN CERTIFICATE-----\nBBB\n-----END CERTIFICATE-----");
        fragment.getView().findViewById(R.id.save).performClick();
        assertTrue(activity.isFinishing());
        File dir = activity.getFilesDir();
        assertTrue(new String(Files.readAllBytes(new File(dir, "private_pem.data").toPath()), StandardCharsets.UTF_8).contains("AAA"));

        DtlsKeyStoreActivity again = Robolectric.buildActivity(DtlsKeyStoreActivity.class, new Intent()).setup().get();
        CertChooserFragment shown = (CertChooserFragment) again.getSupportFragmentManager().getFragments().get(0);
        assertEquals("-----BEGIN CERTIFICATE-----\nBBB\n-----END CERTIFICATE-----", shown.publicKeyView.getText().toString().trim());
    }
}
