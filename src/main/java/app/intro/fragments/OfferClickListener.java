/*
 * Forwards taps on the invite page's offer area to the fragment, which opens the provider website.
 */
package app.intro.fragments;

import android.view.View;

public class OfferClickListener implements View.OnClickListener {

    public final IntroInviteFragment fragment;

    public OfferClickListener(IntroInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.openWebsite();
    }

}
