package app.ui;

import android.content.Context;

/**
 * Interface for fragment to provide custom title to be set on actionBar
 */
public interface TitleProvider {
    public String getTitle(Context context);
}
