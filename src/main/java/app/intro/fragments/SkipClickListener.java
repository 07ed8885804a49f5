/*
 * Ends the intro from the free-call page's skip area; the fragment's host activity must be an
 * IntroActivity for the cast to succeed.
 */
package app.intro.fragments;

import android.view.View;

import unique.packagename.registration.intro.IntroActivity;

public class SkipClickListener implements View.OnClickListener {

    public final IntroFreeCallFragment fragment;

    public SkipClickListener(IntroFreeCallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ((IntroActivity)fragment.getActivity()).finishIntro();
    }
}
