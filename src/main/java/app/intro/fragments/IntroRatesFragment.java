/*
 * Shows the rates intro page, which has no text to fill in. onCreateView binds the skip and rates
 * areas, and onActivityCreated attaches their listeners. Tapping rates opens the provider website,
 * and tapping skip ends the intro through the host activity.
 */
package app.intro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.netlive.pbx.R;

import app.ui.VippieFragment;
import common.util.log.Logger;

public class IntroRatesFragment extends VippieFragment {

    public Activity activity;
    public LinearLayout skipLayout;
    public LinearLayout ratesLayout;

    /**
     * Opens the fixed provider URL with an ACTION_VIEW intent, which the system hands to a
     * browser; it needs the activity field set in onActivityCreated.
     */
    public void openWebsite() {
        Uri url = Uri.parse("https://voip-provider.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        activity.startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        Logger.ErrorLogger.info("Fragment rate activity created");
        this.activity = getActivity();
        this.skipLayout.setOnClickListener(new RatesSkipClickListener(this));
        this.ratesLayout.setOnClickListener(new RatesClickListener(this));
        super.onActivityCreated(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot returns the layout unattached, and the fragment manager
        // adds it itself.
        View rootView = inflater.inflate(R.layout.intro_rates, container, false);
        this.skipLayout = (LinearLayout) rootView.findViewById(R.id.skip);
        this.ratesLayout = (LinearLayout) rootView.findViewById(R.id.rates);
        return rootView;
    }
    @Override
    public String getTitle(Context context) {
        return null;
    }
}
