/*
 * Ends the intro when the rates page's skip area is tapped; the cast requires the fragment to be
 * hosted by an IntroActivity.
 */
package app.intro.fragments;

import android.view.View;

import unique.packagename.registration.intro.IntroActivity;

public class RatesSkipClickListener implements View.OnClickListener {

    public final IntroRatesFragment fragment;

    public RatesSkipClickListener(IntroRatesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ((IntroActivity)fragment.getActivity()).finishIntro();
    }

}
