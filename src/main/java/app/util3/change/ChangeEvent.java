package app.util3.change;

/**
 * What ChangeNotifier reports: the app came to the foreground (its first activity started) or
 * went to the background (its last started activity stopped).
 */
public enum ChangeEvent {
    FOREGROUND,
    BACKGROUND
}
