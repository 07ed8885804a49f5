/*
 * Builds the fixed, ordered list of MoreMenuItem entries: profile first, then settings, then help.
 */
package app.more.menu;

import java.util.ArrayList;
import java.util.List;

public class MoreMenuItems {

    public List<MoreMenuItem> items;

    public MoreMenuItems() {
        List<MoreMenuItem> items = new ArrayList<MoreMenuItem>();
        items.add(new MyProfileMenuItem());
        items.add(new SettingsMenuItem());
        items.add(new HelpMenuItem());
        // The list is mutable and held in a public field, so callers share it and can change it.
        this.items = items;
    }
}
