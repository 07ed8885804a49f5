/*
 * Second intro page: no title, page number 2 and the same start address as the other pages.
 */
package intro.web;

import android.content.Context;

public class IntroPageTwo extends IntroWebFragment
{
	@Override
	public String getTitle(Context context)
	{
        return null;
	}

	@Override
	public int getPageNumber()
	{
		return 2;
	}

	@Override
	public String getUrl()
	{
		return "https://intro.example/";
	}
}
