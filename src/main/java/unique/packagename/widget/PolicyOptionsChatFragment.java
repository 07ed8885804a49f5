/*
 * Builds the chat options screen for one conversation: it reads the conversation's identity from
 * its arguments, fetches that conversation's Policy from SqlPolicyStore, and wires the option rows
 * to listener classes that call back through the static ...From entry points. Three cursor loaders
 * count matching rows in the messages table and show the counts beside the media, starred and
 * location rows. Mute, wallpaper and save-media choices are written back through Policy.save(),
 * and the views are then refreshed from the cached policy field or from a fresh fetch. The key for
 * every policy read comes from login and getChatType(), so login must be set before loadPolicy
 * runs.
 */
package unique.packagename.widget;

import app.chat.options.ChatMuteDialogFragment;
import app.chat.options.ChatNotifyToggleListener;
import app.chat.options.ChatVisibilityToggleListener;
import app.chat.options.CustomNotificationsClickListener;
import app.chat.options.GalleryClickListener;
import app.chat.options.MuteSaveClickListener;
import app.chat.options.PersonalDetailsClickListener;
import app.chat.options.PhonePermissionClickListener;
import app.chat.options.RecentLocationClickListener;
import app.chat.options.StarredMessagesClickListener;
import app.policy.db.SqlPolicyStore;
import app.util3.DateUtils2;
import app.wallpaper.WallpaperChooserDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.contacts.PersonalDetailsActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.features.gallery.GalleryActivity;
import unique.packagename.features.geolocation.MapActivityMultiMarkers;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.util.imageloader.AppImageLoader;

public class PolicyOptionsChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, EasyPermissions.PermissionCallbacks {

    /**
     * A single aggregate column, so each loader's cursor has one row and onLoadFinished reads the
     * count with getInt(0).
     */
    public static final String[] countProjection = new String[] { "count(events._id)" };

    public RelativeLayout mediaLinksDocsButton;
    public TextView mediaLinksDocsNumber;

    public RelativeLayout starredMessagesButton;
    public TextView starredMessagesNumber;

    public RelativeLayout personalDetailsButton;
    public RelativeLayout customNotificationsButton;

    public SwitchCompat muteSwitch;
    public TextView muteDate;

    public LinearLayout backgroundImageButton;
    public ImageView backgroundImage;

    public SwitchCompat blockContactSwitch;
    public LinearLayout blockContactButton;

    public SwitchCompat saveIncomingMediaSwitch;

    public RelativeLayout recentLocationButton;
    public TextView recentLocationCount;

    /**
     * When contact is null, openCustomNotifications takes the display name from groupChat, so one
     * of the two must be present for that action.
     */
    public Contact contact;
    public GroupChatThreadData groupChat;
    /**
     * login is the first half of every policy key built in buildFetchValues; number filters all
     * three loader queries and is passed to the map, gallery and starred screens.
     */
    public String login;
    public String number;

    /**
     * Read once in onCreate; the mute dialog, updateMuteState and wallpaper results work on this
     * instance, while loadBackgroundImage, the save-media switch and savePolicyFlag fetch their
     * own copy.
     */
    public Policy policy;

    /**
     * Chooses which rows are visible, the second half of the policy key and the chattype extra;
     * getChatType() supplies it.
     */
    public enum ChatType {
        FREE_CHAT, GROUP_CHAT
    }

    // Entry points used by the option listeners
    public static void openGalleryFrom(PolicyOptionsChatFragment fragment) {
        fragment.openGallery();
    }

    public static void openPersonalDetailsFrom(PolicyOptionsChatFragment fragment) {
        fragment.openPersonalDetails();
    }

    public static void openRecentLocationFrom(PolicyOptionsChatFragment fragment) {
        fragment.openRecentLocation();
    }

    public static void openStarredMessagesFrom(PolicyOptionsChatFragment fragment) {
        fragment.openStarredMessages();
    }

    public static void openCustomNotificationsFrom(PolicyOptionsChatFragment fragment) {
        fragment.openCustomNotifications();
    }

    public static void showMuteDialogFrom(PolicyOptionsChatFragment fragment) {
        fragment.showMuteDialog();
    }

    public static void updateMuteStateOf(PolicyOptionsChatFragment fragment) {
        fragment.updateMuteState();
    }

    public static void showWallpaperChooserFrom(PolicyOptionsChatFragment fragment) {
        fragment.showWallpaperChooser();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle holding these keys.
        Bundle args = getArguments();
        contact = args.getParcelable("contact");
        groupChat = args.getParcelable("groupchat");
        login = args.getString("login");
        number = args.getString("number");
        // Loaded only after login is assigned, because buildFetchValues() keys the lookup on login
        // and getChatType().
        policy = loadPolicy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.policy_linear_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // All view fields are bound first; updateMuteState, loadBackgroundImage, the listeners and
        // the loader callbacks below write to them, so none of those may run before this block.
        mediaLinksDocsButton = view.findViewById(R.id.contact_info_options_media_links_docs_button);
        mediaLinksDocsNumber = view.findViewById(R.id.contact_info_options_media_links_docs_number);
        personalDetailsButton = view.findViewById(R.id.contact_info_options_personal_details);
        starredMessagesNumber = view.findViewById(R.id.contact_info_options_starred_messages_number);
        starredMessagesButton = view.findViewById(R.id.contact_info_options_starred_messages);
        customNotificationsButton = view.findViewById(R.id.contact_info_options_custom_notifacations);
        muteSwitch = view.findViewById(R.id.contact_info_options_mute_switch);
        muteDate = view.findViewById(R.id.contact_info_options_mute_date);
        backgroundImage = view.findViewById(R.id.contact_info_options_background_image_image);
        backgroundImageButton = view.findViewById(R.id.contact_info_options_background_image_button);
        blockContactSwitch = view.findViewById(R.id.contact_info_block_contact_switch);
        saveIncomingMediaSwitch = view.findViewById(R.id.contact_info_options_save_incoming_media_switch);
        recentLocationButton = view.findViewById(R.id.contact_info_recent_location_button);
        recentLocationCount = view.findViewById(R.id.contact_info_recent_location_count);
        blockContactButton = view.findViewById(R.id.contact_info_options_block_contact);

        // Only the contact's default phone sets the initial state: its blocked flag (the label's
        // "B" flag, see SiplinkCommandHandler). With no contact the switch keeps its layout default.
        if (contact != null) {
            Phone defaultPhone = contact.getDefaultPhone();
            if (defaultPhone != null && defaultPhone.verified) {
                blockContactSwitch.setChecked(true);
            }
        }

        // Runs before the mute switch listener is attached below, so setting the initial checked
        // state does not reach ChatNotifyToggleListener.
        updateMuteState();
        loadBackgroundImage();

        mediaLinksDocsButton.setOnClickListener(new GalleryClickListener(this));
        personalDetailsButton.setOnClickListener(new PersonalDetailsClickListener(this));
        starredMessagesButton.setOnClickListener(new StarredMessagesClickListener(this));
        customNotificationsButton.setOnClickListener(new CustomNotificationsClickListener(this));
        muteSwitch.setOnCheckedChangeListener(new ChatNotifyToggleListener(this));
        backgroundImageButton.setOnClickListener(new PhonePermissionClickListener(this));
        blockContactSwitch.setOnClickListener(new MuteSaveClickListener(this));
        saveIncomingMediaSwitch.setOnCheckedChangeListener(new ChatVisibilityToggleListener(this));
        recentLocationButton.setOnClickListener(new RecentLocationClickListener(this));

        // For this class the free-chat branch is the one taken; the group branch runs only where
        // an override of getChatType() returns GROUP_CHAT.
        if (getChatType() == ChatType.GROUP_CHAT) {
            personalDetailsButton.setVisibility(View.GONE);
            recentLocationButton.setVisibility(View.VISIBLE);
            blockContactButton.setVisibility(View.GONE);
        } else {
            personalDetailsButton.setVisibility(View.VISIBLE);
            recentLocationButton.setVisibility(View.GONE);
            blockContactButton.setVisibility(View.VISIBLE);
        }

        // Takes the starting state from a freshly fetched policy, not from the cached field.
        saveIncomingMediaSwitch.setChecked(loadPolicy().saveIncomingMedia);

        // Ids 1, 2 and 3 must match the cases in onCreateLoader and onLoadFinished; initLoader
        // reuses an existing loader with the same id after a configuration change and redelivers
        // its last cursor.
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(2, null, this);
        getLoaderManager().initLoader(3, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After recreation the wallpaper dialog, found by the tag used in showWallpaperChooser, is
        // re-pointed at this new instance with request code 0, the code onActivityResult checks.
        WallpaperChooserDialog dialog = (WallpaperChooserDialog) getFragmentManager().findFragmentByTag("WallpaperChooserBottomDialog");
        if (dialog != null) {
            dialog.setTargetFragment(this, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions reads the grant results and calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The request code is not checked: any grant delivered here opens the wallpaper chooser.
        showWallpaperChooser();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial leads to the prompt for the app's system settings; an ordinary
        // denial leaves the screen as it is.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 0 carries the picked wallpaper, result 1 resets it
        if (requestCode == 0) {
            if (resultCode == 0) {
                Uri path = data.getParcelableExtra("extra_uri");
                // The save must come before loadBackgroundImage, which fetches the policy anew
                // from the store instead of reading this field.
                policy.setBackgroundImage(path.toString(), true);
                policy.save();
                loadBackgroundImage();
            } else if (resultCode == 1) {
                // Same order as above: save first, then reload from the store.
                policy.setBackgroundImage("", true);
                policy.save();
                loadBackgroundImage();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void showWallpaperChooser() {
        WallpaperChooserDialog wallpaperChooser = new WallpaperChooserDialog();
        Bundle bundle = new Bundle();
        // The dialog receives the same login and type key that loadPolicy uses, and the tag given
        // to show() is the one onAttach looks up.
        Policy.FetchValues.saveToBundle(bundle, buildFetchValues());
        wallpaperChooser.setArguments(bundle);
        wallpaperChooser.setTargetFragment(this, 0);
        wallpaperChooser.show(getActivity().getSupportFragmentManager(), "WallpaperChooserBottomDialog");
    }

    /**
     * Reads from a fresh fetch, so it shows what was last saved rather than the cached policy
     * field.
     */
    public final void loadBackgroundImage() {
        String uri = loadPolicy().getBackgroundImage();
        AppImageLoader.getInstance().displayImage(uri, backgroundImage, AppImageLoader.transparentOptions);
    }

    public final void openRecentLocation() {
        Intent i = new Intent(getActivity(), MapActivityMultiMarkers.class);
        i.putExtra("contactnumber", number);
        // The enum is passed as a Serializable extra, so the receiving screen must read it back as
        // ChatType.
        i.putExtra("chattype", getChatType());
        getActivity().startActivity(i);
    }

    public final void openGallery() {
        Intent i = new Intent(getActivity(), GalleryActivity.class);
        i.putExtra("contactnumber", number);
        i.putExtra("chattype", getChatType());
        getActivity().startActivity(i);
    }

    public final void openCustomNotifications() {
        Intent i = new Intent(getActivity(), CustomNotificationsActivity.class);
        Policy.FetchValues.saveToIntent(i, buildFetchValues());
        i.putExtra("EXTRA_NAME", contact == null ? groupChat.name : contact.name);
        getActivity().startActivity(i);
    }

    public final void openStarredMessages() {
        Intent i = new Intent(getActivity(), StarredMessagesActivity.class);
        i.putExtra("number", number);
        i.putExtra("chattype", getChatType());
        getActivity().startActivity(i);
    }

    public final void openPersonalDetails() {
        Intent i = new Intent(getActivity(), PersonalDetailsActivity.class);
        PersonalDetailsActivity.putLogin(i, login);
        getActivity().startActivity(i);
    }

    /**
     * Maps the chat type to the second key value: 0 for FREE_CHAT and 1 for any other type, so a
     * group chat for login "x" yields (x, 1). loadPolicy, showWallpaperChooser and
     * openCustomNotifications all build the key here, so they address the same stored policy.
     */
    public final Policy.FetchValues buildFetchValues() {
        if (getChatType() == ChatType.FREE_CHAT) {
            return new Policy.FetchValues(login, 0);
        } else {
            return new Policy.FetchValues(login, 1);
        }
    }

    public final Policy loadPolicy() {
        // A new store object and a new fetch on every call; loadBackgroundImage, savePolicyFlag
        // and onViewCreated depend on this to see the latest saved values.
        Policy.FetchValues fetchValues = buildFetchValues();
        SqlPolicyStore policyStore = new SqlPolicyStore();
        return policyStore.fetchPolicy(fetchValues);
    }

    public final void showMuteDialog() {
        ChatMuteDialogFragment muteDialogFragment = new ChatMuteDialogFragment();

        // The listener is set as a field on the dialog before show(); the callback captures both
        // this fragment and the dialog, reading selectedPosition and checked when a button is
        // pressed.
        muteDialogFragment.listener = new ChatMuteDialogFragment.MuteChoiceListener() {
            @Override
            public void onMuteChoice(int which) {

                // Starts from the current time and adds the length for the selected position: at
                // 10:00, position 0 gives 18:00 the same day, position 1 the same time a week
                // later, position 2 one year later; any other position leaves the end time at now.
                Date muteDate = Calendar.getInstance().getTime();
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel saves nothing and resets the switch and date text to the stored
                        // policy.
                        updateMuteState();
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        int position = muteDialogFragment.selectedPosition;
                        switch (position) {

                            case 0:
                                muteDate = DateUtils2.addHours(muteDate, 8);
                                break;

                            case 1:
                                muteDate = DateUtils2.addDays(muteDate, 7);
                                break;

                            case 2:
                                muteDate = DateUtils2.addYears(muteDate, 1);
                                break;
                        }
                        // Type, end time and notification choice are set on the cached policy,
                        // saved together, and then shown by updateMuteState.
                        policy.setMuteType(position);
                        policy.mute = muteDate;
                        policy.showNotifications = muteDialogFragment.checked;
                        policy.save();
                        updateMuteState();
                        break;
                }
            }
        };

        muteDialogFragment.show(getChildFragmentManager(), "MUTE_DIALOG_TAG");
    }

    public final void updateMuteState() {
        // Reads the cached policy field, so it reflects what showMuteDialog saved; when muted,
        // DateUtils2 formats the end time, which needs getActivity(), so this runs only while
        // attached.
        if (policy.isMuted()) {
            String endDate = DateUtils2.formatDateAndTime(getActivity(), policy.mute);

            muteDate.setText(endDate);
            muteDate.setVisibility(View.VISIBLE);
            muteSwitch.setChecked(true);
        } else {
            muteDate.setVisibility(View.GONE);
            muteSwitch.setChecked(false);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Each cursor holds the one count row from countProjection: 0 shows the contact_info_none
        // string, otherwise the number, e.g. 12 shows "12"; an empty cursor leaves the text
        // unchanged.
        switch (cursorLoader.getId()) {
            case 1:
                if (cursor.moveToFirst()) {
                    int mediaLinksNumber = cursor.getInt(0);
                    if (mediaLinksNumber == 0) {
                        mediaLinksDocsNumber.setText(R.string.contact_info_none);
                    } else {
                        mediaLinksDocsNumber.setText(String.valueOf(mediaLinksNumber));
                    }
                }
                break;

            case 2:
                if (cursor.moveToFirst()) {
                    int starredMessagesCount = cursor.getInt(0);
                    if (starredMessagesCount == 0) {
                        starredMessagesNumber.setText(R.string.contact_info_none);
                    } else {
                        starredMessagesNumber.setText(String.valueOf(starredMessagesCount));
                    }
                }
                break;

            case 3:
                if (cursor.moveToFirst()) {
                    int recentLocation = cursor.getInt(0);
                    if (recentLocation == 0) {
                        recentLocationCount.setText(R.string.contact_info_none);
                    } else {
                        recentLocationCount.setText(String.valueOf(recentLocation));
                    }
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All three count rows in the messages table for this conversation's number and differ
        // only in the extra filter on subtype, star or type; an unrecognised id returns null.
        switch (id) {
            case 1:
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri, countProjection,
                        "number=? AND subtype in (2,3,6,7,4)", new String[] { number }, null);

            case 2:
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri, countProjection,
                        "number=? AND star=1 AND type in (3,4)", new String[] { number }, null);

            case 3:
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri, countProjection,
                        "number=? AND subtype in (1)", new String[] { number }, null);

            default:
                return null;
        }
    }

    public ChatType getChatType() {
        // Fixed to FREE_CHAT here; the method is public and not final, so a subclass can return
        // GROUP_CHAT, which changes the visible rows, the policy key and the chattype extras.
        return ChatType.FREE_CHAT;
    }

    /**
     * Works on a freshly fetched Policy, and also updates saveIncomingMedia on the fragment's
     * cached policy field.
     */
    public static void savePolicyFlag(PolicyOptionsChatFragment fragment, boolean checked) {
        Policy policy = fragment.loadPolicy();
        policy.saveIncomingMedia = checked;
        policy.save();
        fragment.policy.saveIncomingMedia = checked;
    }
}
