/*
 * Toggles the fragment's video scaling between aspect fill and aspect fit on each click, swaps the
 * full-screen button's icon to match, and passes the new type to the call controller. The state
 * between clicks lives in the fragment's scalingType field, so anything else that sets it changes
 * what the next click does.
 */
package app.call.ui;

import android.view.View;

import com.netlive.pbx.R;

import org.webrtc.RendererCommon;

public class ScaleToggleListener implements View.OnClickListener {

    public final CallFragment fragment;

    public ScaleToggleListener(CallFragment callFragment) {
        this.fragment = callFragment;
    }

    @Override
    public void onClick(View v) {
        // Any value other than fill, including the initial one if it is not fill, switches to fill
        // on this click.
        if (fragment.scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
            fragment.operationsPanel.fullScreenButton.setBackgroundResource(R.drawable.ic_action_full_screen);
            fragment.scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        } else {
            fragment.operationsPanel.fullScreenButton.setBackgroundResource(R.drawable.ic_action_return_from_full_screen);
            fragment.scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        }
        fragment.callController.onVideoScalingSwitch(fragment.scalingType);
    }
}
