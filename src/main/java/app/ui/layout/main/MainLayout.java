package app.ui.layout.main;

import com.netlive.pbx.R;

/** The splash layout Main shows while it routes. */
public class MainLayout {

    public static int getLayoutId() {
        return R.layout.splash;
    }
}
