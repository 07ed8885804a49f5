/*
 * Drawer fragment that shows the user's avatar, registration status, presence text and name, plus
 * a menu built from MoreMenuItems. onCreateView wires the avatar to a photo chooser and the status
 * text to the presence dialog, and registers a SIP registration listener and a broadcast receiver.
 * onDestroyView removes both, so the pair stays balanced. The profile is kept in presenceAccount;
 * onResume and StatusReceiver copy its presence text into statusView, while PresenceListener fills
 * in the name once loading succeeds.
 */
package l.a.more;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import app.avatar.PhotoChooserDialog;
import app.dialer.RegistrationStatusIcon;
import app.more.menu.MoreMenuItem;
import app.more.menu.MoreMenuItems;
import app.profile.PreferencesProfile;
import app.profile.Profile;
import app.profile.ProfileRepository;
import app.sip.manager.AbstractSipManager;

import common.util.log.Logger;

import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

public class MoreFragment extends Fragment {
    public ImageView avatarImageView;
    public TextView statusView;
    public TextView profileUsernameView;
    /**
     * DrawerToggleListener sets this false in onDrawerOpened and true in onDrawerClosed. onStop
     * closes the left drawer only while it is true.
     */
    public boolean menuOpen = true;
    public TabsFragmentActivity tabsActivity;
    /**
     * Set to true on the first onResume and never reset in this class.
     */
    public Boolean resumed = false;
    public Profile presenceAccount;
    public StatusReceiver statusReceiver;

    public RegistrationStatusIcon avatarStatusHelper;

    public MoreMenuItems menuEntries = new MoreMenuItems();

    /**
     * Called from onCreateView and from each onResume, so an avatar changed elsewhere appears when
     * the fragment returns.
     */
    public void refreshAvatar() {
        String avatarUri = AvatarManager.getInstance().getAvatarUri();
        AppImageLoader.getInstance().displayPhoto(avatarUri, avatarImageView, getString(R.string.message_me), 0);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a TabsFragmentActivity. Otherwise attachment fails with a
        // ClassCastException that names the activity.
        super.onAttach(activity);
        try {
            tabsActivity = (TabsFragmentActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must be TabsFragmentActivity");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_fragment, container, false);

        avatarImageView = (ImageView) view.findViewById(R.id.avatar_image);
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoChooserDialog photoMenu = PhotoChooserDialog.newInstance(true);
                photoMenu.show(getActivity().getSupportFragmentManager(), "photoChange");
            }
        });

        refreshAvatar();

        ImageView avatarStatusIcon = (ImageView) view.findViewById(R.id.avatar_status_icon);
        // The helper drives the status icon. Its listener is added to the SIP manager here and
        // removed in onDestroyView, so each created view adds one listener.
        avatarStatusHelper = new RegistrationStatusIcon(avatarStatusIcon);
        ((AbstractSipManager) avatarStatusHelper.registration).addListener(avatarStatusHelper.registrationListener);

        ViewGroup mainMenu = (ViewGroup) view.findViewById(R.id.main_menu);
        // Adds one row per menu item. Each row is inflated with attachToRoot false so that addView
        // can place it using its own layout params, and each row's click goes to
        // MenuEntryClickListener.
        for(MoreMenuItem moreMenuItem : menuEntries.items) {
            View itemView = inflater.inflate(R.layout.main_menu_entry, mainMenu, false);
            ViewGroup entryView = (ViewGroup)itemView.findViewById(R.id.main_menu_entry);
            entryView.setOnClickListener(new MenuEntryClickListener(this, moreMenuItem));
            ((ImageView)itemView.findViewById(R.id.main_menu_entry_icon)).setImageResource(moreMenuItem.getIconRes());
            ((TextView)itemView.findViewById(R.id.main_menu_entry_label)).setText(moreMenuItem.getTitle(getResources()));
            mainMenu.addView(itemView, itemView.getLayoutParams());
        }

        String presenceHint = getString(R.string.profile_my_status);

        statusView = (TextView) view.findViewById(R.id.contact_info_status);
        // The view is not focusable, so a tap opens the presence dialog instead of editing text.
        // The hint shows while the presence text is empty.
        statusView.setFocusable(false);
        statusView.setHint(presenceHint);
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.ErrorLogger.info("DialerTabsFragmentActivity: more edit text clicked");
                MyProfileActivity.showPresenceDialog(statusView, avatarStatusIcon, getActivity());
            }
        });

        // The returned profile is kept for onResume and StatusReceiver, which cast it to
        // PreferencesProfile. PresenceListener fills in the name when loading succeeds.
        presenceAccount = ProfileRepository.loadProfile(getActivity(), new PresenceListener(), false);
        statusReceiver = new StatusReceiver();
        // Registered once per created view and unregistered in onDestroyView. The filter comes
        // from the profile's filter factory.
        // Not exported: the presence-text broadcast comes from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(statusReceiver, ((PreferencesProfile) presenceAccount).getFilterFactory().createFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(statusReceiver, ((PreferencesProfile) presenceAccount).getFilterFactory().createFilter());
        }

        profileUsernameView = (TextView) view.findViewById(R.id.profile_top_username);
        return view;
    }

    @Override
    public void onDestroyView() {
        ((AbstractSipManager) avatarStatusHelper.registration).removeListener(avatarStatusHelper.registrationListener);
        // Matches the registerReceiver call in onCreateView, just as the removeListener call above
        // matches addListener.
        getActivity().unregisterReceiver(statusReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isAdded guards only the avatar and status refresh; the presence text and name below are
        // set either way.
        if (isAdded()) {
            refreshAvatar();
            avatarStatusHelper.refreshStatus();
        }

        if (!resumed) {
            resumed = true;
        }

        // On every resume, the presence text and a two-line name (first name, newline, last name)
        // are re-read from presenceAccount.
        statusView.setText(((PreferencesProfile)presenceAccount).getPresenceText());
        profileUsernameView.setText(((PreferencesProfile)presenceAccount).getFirstName() + "\n" + ((PreferencesProfile)presenceAccount).getLastName());

    }

    @Override
    public void onStop() {
        super.onStop();
        if(menuOpen) {
            tabsActivity.setLeftDrawerOpen(false);
        }
    }

    /**
     * Fills in the two-line name when the profile load succeeds. On failure the view is left
     * unchanged.
     */
    public class PresenceListener implements ProfileRepository.ProfileCallback {

        @Override
        public void onSuccess(Profile profile) {
            profileUsernameView.setText(((PreferencesProfile)profile).getFirstName() + "\n" + ((PreferencesProfile)profile).getLastName());
        }

        @Override
        public void onFailure() {}
    }

    /**
     * Re-reads the presence text from presenceAccount on each broadcast, ignoring the intent's
     * contents, and posts the update through runOnUiThread.
     */
    public class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.ErrorLogger.info("OnMyTextChangesReceiver onReceive");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusView.setText(((PreferencesProfile)presenceAccount).getPresenceText());
                }
            });
        }
    }
}
