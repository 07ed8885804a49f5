package app.chat.options;

import android.widget.CompoundButton;

import unique.packagename.widget.PolicyOptionsChatFragment;

public class ChatNotifyToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final PolicyOptionsChatFragment fragment;

    public ChatNotifyToggleListener(PolicyOptionsChatFragment fragment) {
        this.fragment = fragment;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking only opens the mute dialog; its buttons save the policy or restore the switch.
        if (isChecked) {
            PolicyOptionsChatFragment.showMuteDialogFrom(this.fragment);
            return;
        }
        // The policy is reset and saved before updateMuteState, so the refreshed state reflects
        // the reset.
        this.fragment.policy.reset();
        this.fragment.policy.save();
        this.fragment.updateMuteState();
    }
}
