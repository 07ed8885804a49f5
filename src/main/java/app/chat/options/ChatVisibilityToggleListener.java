/*
 * Forwards every change of a compound button to the fragment's policy-flag save, passing the new
 * checked state.
 */
package app.chat.options;

import android.widget.CompoundButton;

import unique.packagename.widget.PolicyOptionsChatFragment;

public class ChatVisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final PolicyOptionsChatFragment fragment;

    public ChatVisibilityToggleListener(PolicyOptionsChatFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs for both checking and unchecking, and the fragment receives true or false unchanged.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PolicyOptionsChatFragment.savePolicyFlag(this.fragment, isChecked);
    }
}
