/*
 * Forwards taps on the rates page's rates area to the fragment, which opens the provider website.
 */
package app.intro.fragments;

import android.view.View;

public class RatesClickListener implements View.OnClickListener {

    public final IntroRatesFragment fragment;

    public RatesClickListener(IntroRatesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.openWebsite();
    }
}
