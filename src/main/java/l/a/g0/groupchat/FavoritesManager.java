package l.a.g0.groupchat;

import android.text.TextUtils;

import java.util.HashSet;

import i.a.a.c_2;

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
        boolean needChange = !favorites.contains(platLogin) != isFavorite;
        // A change happens only when set membership equals isFavorite. The event is posted before
        // the set is updated.
        if(needChange) {
            c_2.b().a(new FavoriteChangedEvent(platLogin));
            if(isFavorite)
                favorites.remove(platLogin);
            else
                favorites.add(platLogin);
        }
    }

    public boolean isNotFavorite(String platLogin) {
        return !favorites.contains(platLogin);
    }
}
