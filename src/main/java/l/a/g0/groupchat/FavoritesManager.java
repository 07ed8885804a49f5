package l.a.g0.groupchat;

import android.text.TextUtils;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class FavoritesManager {
    public static FavoritesManager instance;

    public static FavoritesManager getInstance() {
        if(instance == null)
            instance = new FavoritesManager();

        return instance;
    }

    public HashSet<String> favorites = new HashSet<String>();

    public void setFavorite(String platLogin, boolean isFavorite) {
        // A null or empty login is ignored.
        if(TextUtils.isEmpty(platLogin))
            return;

        // choose action
        boolean needChange = favorites.contains(platLogin) != isFavorite;
        // A change happens only when set membership differs from isFavorite. The event is posted
        // after the set is updated.
        if(needChange) {
            if(isFavorite)
                favorites.add(platLogin);
            else
                favorites.remove(platLogin);
            EventBus.getDefault().post(new FavoriteChangedEvent(platLogin));
        }
    }

    public boolean isNotFavorite(String platLogin) {
        return !favorites.contains(platLogin);
    }
}
