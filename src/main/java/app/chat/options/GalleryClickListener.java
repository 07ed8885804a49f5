/*
 * Click listener that keeps a chat options fragment and, on a click of its view, asks that
 * fragment's static helper to open the gallery.
 */
package app.chat.options;

import android.view.View;

import unique.packagename.widget.PolicyOptionsChatFragment;

public class GalleryClickListener implements View.OnClickListener {
    public final PolicyOptionsChatFragment fragment;

    public GalleryClickListener(PolicyOptionsChatFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        PolicyOptionsChatFragment.openGalleryFrom(this.fragment);
    }
}
