/*
 * Shows the details of one saved contact on top of the call-log detail screen built by
 * ToolbarHost. onCreate looks up the contact from the "contact_id" argument, and the action panels
 * then call, video-call or message that contact. The favorite menu item flips the contact's
 * starred flag through ContactsPresenter and keeps the icon in step. onViewCreated opens a
 * presence session for the user part of the contact's default phone and registers a
 * PresenceReceiver, which onDestroyView unregisters with the same URI. The receiver turns each
 * presence broadcast into the subtitle text and the status icon.
 */
package app.calllog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import app.contacts.ContactsPresenter;
import app.contacts.StringUtil;
import app.sip.PresenceInfo;
import app.sip.manager.SipAccountController;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.sip.SipManager;
import unique.packagename.util.imageloader.AppImageLoader;

public class ContactInfoFragment extends ToolbarHost {
    /**
     * Non-null only between registration in onViewCreated and unregistration in onDestroyView; the
     * null check in onViewCreated keeps it to one registration per view.
     */
    public PresenceReceiver presenceReceiver;
    /**
     * May be null after the id lookup; every use in this class checks it first and falls back to
     * the event.
     */
    public Contact contact;
    public android.widget.TextView presenceTextView;
    public android.widget.ImageView avatarView;
    public android.widget.TextView statusView;
    /**
     * Mirrors contact.starred and survives recreation through the saved state; it only decides the
     * icon when no contact is loaded.
     */
    public boolean favorite;
    public android.widget.ImageView statusIcon;
    /**
     * Latest presence phrase; it stays empty until the first broadcast, so the subtitle starts
     * blank.
     */
    public String presence = "";
    public android.widget.LinearLayout presenceSection;

    @Override
    public String getDisplayName() {
        // With no contact, the base class name from the event is used instead.
        return contact != null ? contact.name : super.getDisplayName();
    }

    @Override
    public String getPresenceText() {
        return presence;
    }

    @Override
    public void setupCallButtons() {
        // The message target is the contact's default phone when a contact is loaded, otherwise
        // the event's SIP URI; the call panels below always dial the event's URI.
        actionViews.savePanel.setOnClickListener(view -> startActivity(
                MessagesFragmentActivity.createIntent(getActivity(),
                        contact != null ? contact.getDefaultPhone() : event.toSipFormattedUri(), contact)));
        actionViews.savePanel.setVisibility(View.VISIBLE);

        // The last argument picks the call type: false here for voice, true on the video panel
        // below.
        actionViews.callPanel.setOnClickListener(view ->
                CallActivity.startCallActivity(getActivity(), event.toSipFormattedUri(), contact, false));
        actionViews.callPanel.setVisibility(View.VISIBLE);

        actionViews.videoPanel.setOnClickListener(view ->
                CallActivity.startCallActivity(getActivity(), event.toSipFormattedUri(), contact, true));
        actionViews.videoPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void setupSmsButtons() {
        // Used instead of setupCallButtons when the event is paid; the contact is passed along so
        // the opened screens can show it.
        actionViews.intSmsPanel.setOnClickListener(view -> startActivity(
                MessagesFragmentActivity.createIntent(getActivity(), event.toSipFormattedUri(), contact)));
        actionViews.intSmsPanel.setVisibility(View.VISIBLE);

        actionViews.intCallPanel.setOnClickListener(view ->
                CallActivity.startCallActivity(getActivity(), event.toSipFormattedUri(), contact, false));
        actionViews.intCallPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "contact_id" argument must be present, because getArguments() is read without a null
        // check.
        long id = getArguments().getLong("contact_id");
        contact = StringUtil.provider.getContactById(id);
        if (savedInstanceState != null) {
            // Restored value; updateFavoriteIcon replaces it with contact.starred whenever a
            // contact is loaded.
            favorite = savedInstanceState.getBoolean("extra_favorite_state");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Both items are forced visible, and the favorite icon is drawn from the current starred
        // state.
        inflater.inflate(R.menu.contact_info, menu);
        MenuItem favoriteItem = menu.findItem(R.id.action_contact_favorite);
        MenuItem editItem = menu.findItem(R.id.action_contact_edit);
        favoriteItem.setVisible(true);
        editItem.setVisible(true);
        updateFavoriteIcon(favoriteItem);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        avatarView = view.findViewById(R.id.avatar_image);
        statusIcon = view.findViewById(R.id.avatar_status_icon);
        // The base view hides the presence section; this subclass shows it and the status icon,
        // and onViewCreated hides them again when there is no contact or default phone.
        statusIcon.setVisibility(View.VISIBLE);
        statusView = view.findViewById(R.id.callslog_info_status);
        presenceSection = view.findViewById(R.id.callslog_info_presence_text_section);
        presenceSection.setVisibility(View.VISIBLE);
        presenceTextView = view.findViewById(R.id.callslog_info_presence_status);

        // Hides the found-user save panel that the base onCreateView made visible, since the
        // contact already exists.
        savePanel.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenceReceiver != null) {
            SipManager sipManager = (SipManager) VippieApplication.getSipManager();
            // Unregisters with the URI stored in the receiver, the same one used at registration;
            // clearing the field lets a recreated view register again.
            sipManager.accountController.unregister(getActivity(), presenceReceiver.uri, presenceReceiver);
            presenceReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contact_favorite:
                // The in-memory flag flips first. The icon update and the cached contact refresh
                // follow only when setStarred reports at least one changed row; otherwise the flag
                // flips back.
                if (contact == null) {
                    break;
                }
                contact.starred = !contact.starred;
                favorite = contact.starred;
                if (ContactsPresenter.getInstance().setStarred(contact, favorite) > 0) {
                    updateFavoriteIcon(item);
                    VippieApplication.getLegacyConfig().refreshContact(contact);
                    String message = "setContactFavorite:" + contact.name + ", favorite state: " + contact.starred;
                } else {
                    contact.starred = !contact.starred;
                    favorite = contact.starred;
                }
                break;
            case R.id.action_contact_edit:
                // The edit screen is opened with request code 3; ToolbarHost.onActivityResult
                // finishes the host activity when it returns RESULT_OK.
                ContactsPresenter contactsDao = VippieApplication.getLegacyConfig();
                Contact contact = this.contact;
                if (contact == null) {
                    break;
                }
                Intent actionEditIntent = contactsDao.getEditIntent(contact);
                try {
                    startActivityForResult(actionEditIntent, 3);
                } catch (Exception e) {
                    // Any exception from the launch, such as no app handling the edit intent,
                    // becomes a short toast instead of a crash.
                    Toast.makeText(getActivity(), this.getString(R.string.no_activity), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        // Super runs for every item, handled or not, and its return value is passed on.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_favorite_state", favorite);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (contact == null) {
            // Without a contact there is no avatar and no presence subscription.
            presenceSection.setVisibility(View.INVISIBLE);
            return;
        }
        AppImageLoader.getInstance().displayImage(contact.avatarUrl, avatarView, AppImageLoader.contactOptions);
        SipUri sipUri = contact.getDefaultPhone();
        // A contact with no default phone has nothing to watch, so both presence views are hidden.
        if (sipUri == null) {
            presenceTextView.setVisibility(View.INVISIBLE);
            presenceSection.setVisibility(View.INVISIBLE);
        } else {
            SipManager sipManager = (SipManager) VippieApplication.getSipManager();
            SipAccountController accountController = sipManager.accountController;
            // Keeps only the user part, with the other URI parts null; this same URI is used for
            // the session, the registration and the later unregistration.
            SipUri fixedSipUri = new SipUri(sipUri.getUser(), null, null, null);
            PresenceInfo presenceInfo = accountController.createSession(fixedSipUri, contact.id);
            // createSession returns the current presence at once, so the status line is filled
            // before any broadcast arrives.
            statusView.setText(presenceInfo.presenceText);
            if (presenceReceiver == null) {
                presenceReceiver = new PresenceReceiver(this, fixedSipUri);
                accountController.register(getActivity(), fixedSipUri, contact.id, presenceReceiver);
            }
        }
    }

    public final void updateFavoriteIcon(MenuItem favoriteItem) {
        if (contact != null) {
            // The stored contact wins over the restored flag, so the icon follows the real starred
            // state.
            favorite = contact.starred;
        }
        favoriteItem.setIcon(favorite ? R.drawable.contacts_actions_fav : R.drawable.contacts_actions_add_to_fav);
    }

    /**
     * Holds the fragment weakly, so a registered receiver does not keep a destroyed fragment
     * alive; uri is kept for unregistering.
     */
    public static class PresenceReceiver extends BroadcastReceiver {
        public final WeakReference<ContactInfoFragment> fragmentRef;
        public SipUri uri;

        public PresenceReceiver(ContactInfoFragment fragment, SipUri uri) {
            fragmentRef = new WeakReference<>(fragment);
            this.uri = uri;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ContactInfoFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Broadcasts are handed to the UI thread because applyPresence touches views.
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyPresence(fragment, intent);
                    }
                });
            }
        }

        public final void applyPresence(ContactInfoFragment fragment, Intent intent) {
            // The codes map to online (2), offline (3), away (4) and busy (5); a missing extra
            // gives 0, and like any other unmatched code it leaves presence unchanged.
            int status = intent.getIntExtra("onPresenceChangedStatusExtra", 0);
            switch (status) {
                case 3:
                    // offline: show the time of the last activity when it is known
                    long lastUserActivity = intent.getLongExtra("onPresenceChangedTimestampExtra", -1);
                    if (lastUserActivity > 0) {
                        // A last-activity time five minutes old becomes a relative phrase like "5
                        // minutes ago" at minute resolution; a missing extra (-1) or 0 falls back
                        // to the plain offline text.
                        fragment.presence = DateUtils.getRelativeTimeSpanString(lastUserActivity, Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
                    } else {
                        fragment.presence = fragment.getString(R.string.presence_offline);
                    }
                    break;
                case 4:
                    fragment.presence = fragment.getString(R.string.presence_away);
                    break;
                case 2:
                    fragment.presence = fragment.getString(R.string.presence_online);
                    break;
                case 5:
                    fragment.presence = fragment.getString(R.string.presence_busy);
                    break;
            }
            // The text and icon are redrawn only when the phrase differs from what is shown; an
            // unknown status can still update the text but leaves the icon unchanged.
            if (!fragment.presenceTextView.getText().equals(fragment.presence)) {
                fragment.presenceTextView.setText(fragment.presence);
                switch (status) {
                    case 3:
                        fragment.statusIcon.setBackgroundResource(R.drawable.offline);
                        break;
                    case 4:
                        fragment.statusIcon.setBackgroundResource(R.drawable.away);
                        break;
                    case 2:
                        fragment.statusIcon.setBackgroundResource(R.drawable.online);
                        break;
                    case 5:
                        fragment.statusIcon.setBackgroundResource(R.drawable.busy);
                        break;
                }
            }
        }
    }
}
