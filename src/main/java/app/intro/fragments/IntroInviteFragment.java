/*
 * Shows the invite intro page. onCreateView binds the skip and offer areas and the info text, then
 * onActivityCreated fills in the text and attaches listeners. The offer area opens the provider
 * website in a browser, and the skip area asks the host activity to end the intro.
 */
package app.intro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.ui.VippieFragment;
import common.util.log.Logger;

public class IntroInviteFragment extends VippieFragment {

    public Activity activity;
    public LinearLayout skipLayout;
    public LinearLayout offerLayout;
    public TextView infoText;

    /**
     * Fires an ACTION_VIEW intent for a fixed URL through the activity field, so it only works
     * after onActivityCreated has set that field.
     */
    public void openWebsite() {
        Uri url = Uri.parse("https://voip-provider.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        activity.startActivity(intent);
    }


    @Override
    public void onActivityCreated(Bundle bundle) {
        Logger.ErrorLogger.info("Fragment invite activity created");
        this.activity = getActivity();
        // Same pattern as the free-call page: the app name fills the template's placeholder, and
        // the HTML markup is rendered.
        this.infoText.setText(Html.fromHtml(String.format(this.activity.getString(R.string.intro_invite), this.activity.getString(org.webrtc.R.string.app_name))));
        this.skipLayout.setOnClickListener(new InviteSkipClickListener(this));
        this.offerLayout.setOnClickListener(new OfferClickListener(this));
        super.onActivityCreated(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot returns the layout unattached, and the fragment manager
        // adds it later.
        View rootView = inflater.inflate(R.layout.intro_invite, container, false);
        this.skipLayout = (LinearLayout) rootView.findViewById(R.id.skip);
        this.offerLayout = (LinearLayout) rootView.findViewById(R.id.offer);
        this.infoText = (TextView) rootView.findViewById(R.id.info_text);
        return rootView;
    }
    @Override
    public String getTitle(Context context) {
        return null;
    }
}
