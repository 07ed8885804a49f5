/*
 * Mirrors WebView load progress on the fragment's bar: any value below 100 reveals a hidden bar,
 * every value is written to it, and 100 hides it again. At 40 the bar shows and reads 40; at 100
 * it is set to 100 and then gone.
 */
package intro.web;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ProgressChromeClient extends WebChromeClient
{
    public final IntroWebFragment fragment;

    public ProgressChromeClient(IntroWebFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        // Only GONE is checked, so an INVISIBLE bar stays invisible.
        if (newProgress < 100 && fragment.progressBar.getVisibility() == View.GONE)
        {
            fragment.progressBar.setVisibility(View.VISIBLE);
        }

        fragment.progressBar.setProgress(newProgress);

        if (newProgress == 100)
        {
            fragment.progressBar.setVisibility(View.GONE);
        }
    }
}
