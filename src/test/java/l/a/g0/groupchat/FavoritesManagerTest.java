/*
 * Checks that muting and unmuting a group chat thread marks or clears its favorite key, and that a
 * FavoriteChangedEvent is posted only when the state actually flips. Before each test the
 * FavoritesManager singleton is reset and the test registers on the default EventBus, so the
 * changed list holds only this test's events. Unregistering after each test keeps later tests from
 * receiving them.
 */
package l.a.g0.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.events.data.thread.GroupChatThreadData;

/** Job 6.9: a group's flag is set and cleared through the group thread, each change posted once with its key. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesManagerTest {

    public final List<String> changed = new ArrayList<>();

    @Subscribe
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        changed.add(event.login);
    }

    @Before
    public void listen() {
        // Dropping the shared instance keeps favorites set by earlier tests out of this one.
        FavoritesManager.instance = null;
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void setAndClearPostOnlyChanges() {
        GroupChatThreadData group = new GroupChatThreadData("17");
        // The group's key is stored in its data map under this entry; the assertions show setMuted
        // uses it as the favorite key.
        group.data.put("th_data6", "g-key");
        FavoritesManager favorites = FavoritesManager.getInstance();

        group.setMuted(true);
        // Muting a second time changes nothing, so the list still holds a single event.
        group.setMuted(true);
        assertFalse(favorites.isNotFavorite("g-key"));
        assertEquals(List.of("g-key"), changed);

        group.setMuted(false);
        group.setMuted(false);
        assertTrue(favorites.isNotFavorite("g-key"));
        assertEquals(List.of("g-key", "g-key"), changed);

        // a group without a key is ignored
        new GroupChatThreadData("18").setMuted(true);
        // The keyless group posted nothing, so the count stays at the two events from above.
        assertEquals(2, changed.size());
    }
}
