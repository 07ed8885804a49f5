/*
 * Opens the tweet dialog through the free-call fragment's helper, which exists only after
 * onActivityCreated has run with an activity.
 */
package app.intro.fragments;

import android.view.View;

public class TweetClickListener implements View.OnClickListener {

    public final IntroFreeCallFragment fragment;

    public TweetClickListener(IntroFreeCallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.helper.showTweetDialog();
    }
}
