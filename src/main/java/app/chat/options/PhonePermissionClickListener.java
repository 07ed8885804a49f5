/*
 * On click, checks the phone-state permission and either opens the fragment's wallpaper chooser or
 * requests the permission.
 */
package app.chat.options;

import app.util.AppUtils;

import android.view.View;

import unique.packagename.widget.PolicyOptionsChatFragment;

public class PhonePermissionClickListener implements View.OnClickListener {
    public final PolicyOptionsChatFragment fragment;

    public PhonePermissionClickListener(PolicyOptionsChatFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        String[] permissions = new String[]{"android.permission.READ_PHONE_STATE"};
        if (AppUtils.hasPermissions(this.fragment.getActivity(), permissions)) {
            PolicyOptionsChatFragment.showWallpaperChooserFrom(this.fragment);
            return;
        }
        // Requests the permission with code 8 and returns, so this call does not open the chooser
        // after a grant.
        AppUtils.requestPermissionsWithRationale(this.fragment.getActivity(), "We require Camera Permission.", 8, permissions);
    }
}
