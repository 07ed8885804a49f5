/*
 * Shows the free-calls intro page. onCreateView binds the views, and onActivityCreated, which the
 * fragment lifecycle runs afterwards, fills the text and attaches listeners. The tweet and face
 * buttons send clicks to a helper built from the host activity, and the skip area ends the intro
 * through that activity.
 */
package app.intro.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.lordalor.LordaLorHelper;
import app.ui.VippieFragment;
import common.util.log.Logger;

public class IntroFreeCallFragment extends VippieFragment {

    public Activity activity;
    /**
     * Stays null until onActivityCreated finds a host activity; the tweet and face listeners
     * dereference it on click.
     */
    public LordaLorHelper helper = null;
    public ImageButton tweetButton;
    public ImageButton faceButton;
    public LinearLayout skipLayout;
    public TextView infoText;

    @Override
    public void onActivityCreated(Bundle bundle) {
        Logger.ErrorLogger.info("Fragment call activity created");
        this.activity = getActivity();
        if (this.activity != null) {
            this.helper = new LordaLorHelper(this.activity);
        }
        // The localized template gets the app name as its format argument, and the result is
        // parsed as HTML so markup in the string renders.
        this.infoText.setText(Html.fromHtml(String.format(this.activity.getString(R.string.intro_free_calls), this.activity.getString(org.webrtc.R.string.app_name))));
        this.tweetButton.setOnClickListener(new TweetClickListener(this));
        this.faceButton.setOnClickListener(new FaceClickListener(this));
        this.skipLayout.setOnClickListener(new SkipClickListener(this));
        super.onActivityCreated(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.intro_free_call, container, false);
        this.tweetButton = (ImageButton) rootView.findViewById(R.id.tweet);
        this.faceButton = (ImageButton) rootView.findViewById(R.id.face);
        this.skipLayout = (LinearLayout) rootView.findViewById(R.id.skip);
        this.infoText = (TextView) rootView.findViewById(R.id.info_text);
        return rootView;
    }
    @Override
    public String getTitle(Context context) {
        return null;
    }
}
