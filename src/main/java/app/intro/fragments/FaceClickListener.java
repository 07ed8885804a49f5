/*
 * Click handler for the free-call intro page's face button; it asks the fragment's helper to share
 * an invite.
 */
package app.intro.fragments;

import android.view.View;

public class FaceClickListener implements View.OnClickListener {

    public final IntroFreeCallFragment fragment;

    public FaceClickListener(IntroFreeCallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.helper.shareInvite();
    }

}
