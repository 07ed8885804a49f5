/*
 * First intro page: no title, page number 1 and the same start address as the other pages.
 */
package intro.web;

import android.content.Context;

public class IntroPageOne extends IntroWebFragment
{
	@Override
	public String getTitle(Context context)
	{
        return null;
	}

	@Override
	public int getPageNumber()
	{
		return 1;
	}

	@Override
	public String getUrl()
	{
		return "https://intro.example/";
	}
}
