/*
 * Click handler that asks the hosting IntroActivity to show its next page. It throws
 * ClassCastException if the fragment sits in any other activity.
 */
package intro.web;

import android.view.View;

import unique.packagename.registration.intro.IntroActivity;

public class NextButtonListener implements View.OnClickListener
{
    public final IntroWebFragment fragment;

    public NextButtonListener(IntroWebFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        IntroActivity activity = (IntroActivity) fragment.getActivity();
        activity.showNextPage();
    }
}
