/*
 * Gives the signed-in test account an avatar on the backend, arms the first-avatar check and
 * deletes any local avatar file. It then registers SIP and waits until the file appears and the
 * flag is cleared. The bytes on disk must equal the backend's bytes exactly. A second account with
 * no avatar checks that downloadAvatar reports false and writes nothing.
 */
package unique.packagename.features.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.push.error.PJSIPManager;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipStack;

/**
 * Job 14.9: after the first SIP registration the own avatar is fetched from /avatar.ashx (a=get)
 * and kept locally; a user without an avatar yields none.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarManagerTest {

    @After
    public void stopSip() throws Exception {
        // Released and reset after the test so later tests do not see this one's SIP stack.
        PJSIPManager.release();
        PJSIPWrapper.reset();
    }

    @Test
    public void ownAvatarIsRestoredAfterFirstRegistration() throws Exception {
        SipStack.fresh();
        Store.Account me = TestSupport.signIn();
        me.avatar = new byte[] {(byte) 0xFF, (byte) 0xD8, 5, 6, 7, (byte) 0xFF, (byte) 0xD9};
        me.avatarDate = TestSupport.backend.store.now();
        SettingsManagerImpl settings = SettingsManagerImpl.getInstance();
        // The check must be armed; isFirstAvatarCheck turning false afterwards marks it as done.
        settings.store.setBooleanValue("first_avatar_check", true);
        File own = new File(AvatarManager.getInstance().getAvatarUri());
        // Deleting first ensures that the file existing later can only come from the download.
        own.delete();

        VippieApplication.registerSip();
        SipStack.await("own avatar", () -> own.exists() && !settings.isFirstAvatarCheck());
        assertArrayEquals(me.avatar, Files.readAllBytes(own.toPath()));

        // a user with no avatar: the server answers 404, nothing is saved
        Store.Account other = TestSupport.newUser("Bob");
        // downloadAvatar is called directly here, outside the registration path.
        assertFalse(AvatarManager.getInstance().downloadAvatar(other.login));
        assertFalse(new File(AvatarManager.getAvatarFile(other.login)).exists());
    }
}
