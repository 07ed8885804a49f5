package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import a.l.a.o;
import common.util.log.Logger;

public abstract class BaseFragmentActivity extends BaseActivity {

    public void replaceFragment(Fragment fragment, String name, String tag) {
        if (fragment != null) {
            o ft = getSupportFragmentManager().a();
            ft.f = 4097; // open transition
            ft.a(name);
            ft.a(R.id.content_frame, fragment, tag);
            ft.a();
        }
        updateTitle(fragment);
    }

    public void showFragment(Fragment fragment){
        if (fragment != null) {
            o ft = getSupportFragmentManager().a();
            ft.f = 4097; // open transition
            ft.a(R.id.content_frame, fragment, null);
            ft.a();
        }
        updateTitle(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setupContentView();
        showFragment(getFragment());
    }

    public void setupContentView() {
        setContentView(R.layout.base_frame);
    }

    public abstract Fragment getFragment();

    /*
     * Tries to update title based on fragment if its instance of TitleProvider
     * also show error in console if not
     */
    public final void updateTitle(Fragment fragment) {
        if (fragment instanceof TitleProvider) {
            setActionBarTitle(((TitleProvider) fragment).getTitle(this));
        } else {
            Logger.ErrorLogger.log("Use Vippie wraped Fragments if you want actionBar title to be set here");
        }
    }

    @Override
    public String getActionBarTitle() {
        return null;
    }
}
