/*
 * Base for screens that show one fragment in R.id.content_frame. onCreate inflates the frame
 * layout and shows the fragment from getFragment without a back-stack entry. replaceFragment swaps
 * in later fragments and adds them to the back stack. Both paths set the action bar title from
 * fragments that implement TitleProvider.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import androidx.fragment.app.FragmentTransaction;
import common.util.log.Logger;

public abstract class BaseFragmentActivity extends BaseActivity {

    public void replaceFragment(Fragment fragment, String name, String tag) {
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); // open transition
            // The back-stack entry lets back undo this replacement, and name allows popping to it
            // by name.
            ft.addToBackStack(name);
            ft.replace(R.id.content_frame, fragment, tag);
            ft.commit();
        }
        // Runs even for a null fragment, which only leads to a debug log.
        updateTitle(fragment);
    }

    public void showFragment(Fragment fragment){
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); // open transition
            // Not added to the back stack, so back does not undo this step.
            ft.replace(R.id.content_frame, fragment, null);
            ft.commit();
        }
        updateTitle(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The content view must exist before showFragment, since the transaction targets
        // content_frame inside it.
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
            Logger.ErrorLogger.debug("Use Vippie wraped Fragments if you want actionBar title to be set here");
        }
    }

    @Override
    public String getActionBarTitle() {
        // Null makes setupActionBar leave the title alone; updateTitle sets it later from the
        // fragment.
        return null;
    }
}
