package l.a.g0.groupchat;

/**
 * Posted by FavoritesManager when a login's favorite state changes.
 */
public class FavoriteChangedEvent {
    public final String login;

    public FavoriteChangedEvent(String login) {
        this.login = login;
    }
}
