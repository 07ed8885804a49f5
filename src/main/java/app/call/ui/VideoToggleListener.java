/*
 * Toggles video for the fragment's active call when camera permission is held, and otherwise asks
 * for that permission.
 */
package app.call.ui;

import android.Manifest;
import android.view.View;

import app.util.AppUtils;

public class VideoToggleListener implements View.OnClickListener {
    public final CallFragment fragment;

    public VideoToggleListener(CallFragment callFragment) {
        this.fragment = callFragment;
    }

    @Override
    public void onClick(View view) {
        String[] permissions = new String[] { Manifest.permission.CAMERA };
        if (AppUtils.hasPermissions(fragment.getContext(), permissions)) {
            // The button's selected state is taken as the current video state: both controller
            // calls get its inverse, and only then is the button set to match.
            boolean enable = !fragment.operationsPanel.videoButton.isSelected();
            fragment.callController.onCallMediaStateChange(fragment.activeCallId, enable);
            fragment.callController.onUpdateCallVideo(fragment.activeCallId, enable);
            fragment.operationsPanel.videoButton.setSelected(enable);
        } else {
            // No toggle happens on this click even if the permission is then granted; the user has
            // to click again.
            AppUtils.requestPermissionsWithRationale(fragment.getActivity(), "We required Camera permission.", 99, permissions);
        }
    }
}
