/*
 * Ends the intro when the invite page's skip area is tapped; the host activity must be an
 * IntroActivity, or the cast throws ClassCastException.
 */
package app.intro.fragments;

import android.view.View;

import unique.packagename.registration.intro.IntroActivity;

public class InviteSkipClickListener implements View.OnClickListener {

    public final IntroInviteFragment fragment;

    public InviteSkipClickListener(IntroInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ((IntroActivity)fragment.getActivity()).finishIntro();
    }
}
