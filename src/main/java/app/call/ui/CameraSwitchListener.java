/*
 * Click handler that asks the fragment's call controller to switch cameras; that controller must
 * already be set when a click arrives.
 */
package app.call.ui;

import android.view.View;

public class CameraSwitchListener implements View.OnClickListener {
    public final CallFragment fragment;

    public CameraSwitchListener(CallFragment callFragment) {
        this.fragment = callFragment;
    }

    @Override
    public void onClick(View view) {
        fragment.callController.onCameraSwitch();
    }
}
