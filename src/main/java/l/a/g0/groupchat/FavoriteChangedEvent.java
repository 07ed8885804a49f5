package l.a.g0.groupchat;

/**
 * Posted by FavoritesManager when a login's favorite state changes. The login is not kept.
 */
public class FavoriteChangedEvent {
    public FavoriteChangedEvent(String login) {
    }
}
