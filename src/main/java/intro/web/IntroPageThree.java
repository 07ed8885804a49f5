/*
 * Third intro page: no title, page number 3 and the same start address, so its go button shows the
 * end label.
 */
package intro.web;

import android.content.Context;

public class IntroPageThree extends IntroWebFragment
{
	@Override
	public String getTitle(Context context)
	{
        return null;
	}

	@Override
	public int getPageNumber()
	{
		return 3;
	}

	@Override
	public String getUrl()
	{
		return "https://intro.example/";
	}
}
