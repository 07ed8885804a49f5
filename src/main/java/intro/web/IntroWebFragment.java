/*
 * Base for the intro pages, each showing one web page with a progress bar and a button row.
 * onCreateView inflates the layout and binds the views into fields. onActivityCreated, which the
 * framework calls afterwards, uses those fields: it labels the go button, makes the skip area
 * advance through the host activity, loads the subclass's URL and attaches a client that drives
 * the progress bar. Subclasses supply only the title, the page number and the URL.
 */
package intro.web;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.ui.VippieFragment;

import common.util.log.Logger;

@SuppressLint("ValidFragment")
public abstract class IntroWebFragment extends VippieFragment
{
    public LinearLayout skipButton;

    public String url;
    public WebView webView;
    public TextView goButton;
    public ProgressBar progressBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Logger.ErrorLogger.error("Fragment rate activity created");
        // Only page 3, the last, gets the end label. Every other page number gets the next label.
        if ((getPageNumber() == 3))
        {
            goButton.setText(R.string.intro_end);
        }
        else
        {
            goButton.setText(R.string.intro_next);
        }

        skipButton.setOnClickListener(new NextButtonListener(this));

        url = getUrl();

        webView.loadUrl(url);

        webView.setWebChromeClient(new ProgressChromeClient(this));

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.intro_web, container, false);

        goButton = (TextView) v.findViewById(R.id.go);
        webView = (WebView) v.findViewById(R.id.view);
        skipButton = (LinearLayout) v.findViewById(R.id.skip);
        ImageView dots = (ImageView) v.findViewById(R.id.dots);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);

        return v;
    }

    /**
     * Decides the go button label. Only the value 3 selects the end label.
     */
    public abstract int getPageNumber();

    public abstract String getUrl();
}
