/*
 * Shows and edits the details of one group chat: subject, creation line, avatar, member list and
 * the admin-only controls. bindThread is the central step: it stores the GroupChatThreadData,
 * derives the user's role from the member list, fills the members adapter and writes subject,
 * creator and date into the header views. Member and group actions go to the host activity through
 * GroupChatInfoListener, which onAttach requires. Member taps open a dialog built from
 * MemberOptionsAdapter, whose option list MemberOptionClickListener reads back by position. The
 * add-to-contacts path returns through onActivityResult and a contacts-sync receiver that rebinds
 * the thread.
 */
package l.a.g0.groupchat;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.util.log.Logger;

import com.google.android.material.appbar.AppBarLayout;
import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.VippieFragment;
import app.avatar.PhotoChooserDialog;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.contacts.result.ActivityResultHandler;
import app.chat.options.ChatCountFragment;
import app.util3.DateUtils2;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.ActionBarView;
import unique.packagename.widget.CollapseActionBarView;

public class GroupChatInfoFragment extends VippieFragment implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Implemented by the host activity. Member and group actions chosen here are forwarded through
     * it rather than performed in the fragment; subject editing also updates the view locally.
     */
    public interface GroupChatInfoListener {
        void onSubjectChanged(String newSubject);
        void onKickMember(GroupChatMemberData member);
        void onLeaveGroup();
        void onAddMember();

        void onMakeAdmin(GroupChatMemberData member);
        void onRemoveAdmin(GroupChatMemberData member);
    }

    public RecyclerView membersList;
    public ImageView addMemberIcon;
    public LinearLayout leaveButtonContainer;
    public RelativeLayout membersLayout;
    public TextView participantsText;
    public TextView subjectText;
    public TextView dateText;
    public TextView notParticipantText;

    public ImageView avatarImage;
    public CollapseActionBarView collapseActionBar;
    public ActionBarView actionBar;
    /**
     * Starts false, and onOffsetChanged flips it each time it swaps the two headers. It is true
     * while the large collapse header is shown and the compact bar is hidden.
     */
    public boolean collapsed = false;


    public GroupChatMembersAdapter membersAdapter;

    /**
     * -1 until bindThread sets it. isAdmin treats 1 as admin, and updateUserRole sets 0 for
     * everyone else.
     */
    public int userRole = -1;
    public GroupChatInfoListener listener;
    public GroupChatThreadData threadData;
    /**
     * Set by the add-to-contacts option; while it is null, onActivityResult ignores every result.
     */
    public ActivityResultHandler activityResultHandler;
    /**
     * Non-null only while registered, so both onDestroy and the receiver can tell whether
     * unregistering is still due.
     */
    public BroadcastReceiver contactsSyncReceiver;

    /**
     * Creator's display name, filled by bindThread before setCreatedDate reads it.
     */
    public String createdByText;

    /**
     * Kept so the ChatCountFragment is built only once per fragment instance, even if the view is
     * created again.
     */
    public ChatCountFragment policyFragment;

    public int getLayoutId() {
        return R.layout.group_chat_drawer_for_info_group;
    }

    /**
     * A count change rewrites the participant line, and a tapped member opens the option dialog.
     */
    public GroupChatMembersAdapter.MembersChangeListener createMemberListener() {
        return new GroupChatMembersAdapter.MembersChangeListener() {
            @Override
            public void onCountChanged(int count) {
                setParticipantCount(count);
            }

            @Override
            public void onMemberSelected(GroupChatMemberData data) {
                showMemberMenuFor(GroupChatInfoFragment.this, data);
            }
        };
    }

    /**
     * Every call makes the subject visible and clickable for editing, whatever the role, and
     * refreshes the add-member icon. Callers that must block editing clear the listener
     * afterwards, as showNotParticipant does.
     */
    public void setUserRole(int role) {
        userRole = role;
        subjectText.setVisibility(View.VISIBLE);
        subjectText.setOnClickListener(new EditSubjectClickListener(GroupChatInfoFragment.this));
        updateAddMemberIcon();
    }

    public boolean isAdmin() {
        return userRole == 1;
    }

    /**
     * Must run before bindThread, which calls loadMembers on this adapter. The listener is
     * attached before the adapter reaches the list.
     */
    public void setupMembersAdapter() {
        membersAdapter = new GroupChatMembersAdapter(getActivity(),
                GroupChatMembersAdapter.TypeMode.INFO_MODE);
        membersAdapter.listener = createMemberListener();
        membersList.setAdapter(membersAdapter);
    }

    /**
     * setUserRole(0) re-attaches the subject click listener, so the null listeners must come after
     * it to leave the header read-only.
     */
    public void showNotParticipant() {
        leaveButtonContainer.setVisibility(View.GONE);
        membersLayout.setVisibility(View.GONE);
        notParticipantText.setVisibility(View.VISIBLE);
        setUserRole(0);
        avatarImage.setOnClickListener(null);
        subjectText.setOnClickListener(null);

    }

    public void updateAddMemberIcon() {
        if(isAdmin())
            addMemberIcon.setVisibility(View.VISIBLE);
        else
            addMemberIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityResultHandler != null) {
            if(requestCode == 11 && resultCode == Activity.RESULT_OK) {
                contactsSyncReceiver = new ContactsSyncReceiver(GroupChatInfoFragment.this);
                // Not exported: the sync adapter of this app sends it (API 34 requires the flag).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    getActivity().registerReceiver(contactsSyncReceiver,
                            new IntentFilter("com.netlive.pbx.CONTACTS_SYNC"), Context.RECEIVER_NOT_EXPORTED);
                else
                    getActivity().registerReceiver(contactsSyncReceiver,
                            new IntentFilter("com.netlive.pbx.CONTACTS_SYNC"));
            }

            activityResultHandler.handleActivityResult(GroupChatInfoFragment.this,
                    requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (GroupChatInfoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IGroupChatInfoListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {

        // Without arguments threadData stays null, and loadAvatar and the bindThread call below do
        // nothing.
        if (getArguments() != null) {
            threadData = getArguments().getParcelable("gcdata");
        }

        View view = inflater.inflate(getLayoutId(), container, false);

        // membersList
        LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        membersList = (RecyclerView) view.findViewById(R.id.gc_drawer_list);
        membersList.setLayoutManager(layoutManager);
        membersList.setHasFixedSize(false);
        getActivity().registerForContextMenu(membersList);

        addMemberIcon = (ImageView) view.findViewById(R.id.gc_add_member_icon);
        leaveButtonContainer = (LinearLayout) view.findViewById(R.id.gc_leave_btn_container);
        membersLayout = (RelativeLayout) view.findViewById(R.id.gc_members_layout);

        participantsText = (TextView) view.findViewById(R.id.gc_participants_text);
        notParticipantText = (TextView) view.findViewById(R.id.gc_not_participant);
        collapseActionBar =  (CollapseActionBarView) view.findViewById(R.id.float_header_view);
        actionBar = (ActionBarView) view.findViewById(R.id.toolbar_header_view);

        if (actionBar != null)
            actionBar.hideBackButton();

        // Inside GroupChatInfoActivity the subject and date views come from the collapsing header;
        // elsewhere they come from the inflated layout. Both cases fill the same fields.
        if (getActivity() instanceof GroupChatInfoActivity) {
            subjectText = collapseActionBar.getTittleView();
            dateText = collapseActionBar.getSubTittleView();
        }else {
            subjectText = (TextView) view.findViewById(R.id.gc_subject_edit);
            dateText = (TextView) view.findViewById(R.id.gc_group_date);
        }
        avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
        // Tapping the avatar opens the photo chooser; showNotParticipant removes this listener.
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoChooserDialog.newInstance(true).show(getActivity().getSupportFragmentManager(), "photoChange");
            }
        });

        loadAvatar();

        addMemberIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onAddMember();
            }
        });

        leaveButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onLeaveGroup();
            }
        });

        // The adapter must exist before bindThread runs, because bindThread loads members into it.
        setupMembersAdapter();

        if (threadData != null)
            bindThread(threadData);

        setupToolbar(view);

        // Added only once, and only inside GroupChatInfoActivity. The thread number serves as both
        // the login and the number argument.
        if(policyFragment == null && getActivity() instanceof GroupChatInfoActivity) {
            ThreadData thread = threadData;
            ChatCountFragment fragment = new ChatCountFragment();
            Bundle args = new Bundle();
            args.putString("login", thread.number);
            args.putString("number", thread.number);
            args.putParcelable("groupchat", thread);
            fragment.setArguments(args);
            policyFragment = fragment;
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_policy_fragment, policyFragment, null);
            ft.commit();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters only if the receiver has not already removed itself after a successful sync.
        super.onDestroy();
        if(contactsSyncReceiver != null)
            getActivity().unregisterReceiver(contactsSyncReceiver);
    }

    @Override
    public String getTitle(Context context) {
        return "";
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int minAddend = appBarLayout.getTotalScrollRange();
        int currentAddend = Math.abs(verticalOffset);

        if((float) currentAddend / minAddend >= 0.9f){
            if(collapsed){
                actionBar.setVisibility(View.VISIBLE);
                collapseActionBar.setVisibility(View.GONE);
                collapsed = !collapsed;
            }
        } else if((float) currentAddend / minAddend < 0.9) {
            if(!collapsed){
                actionBar.setVisibility(View.GONE);
                collapseActionBar.setVisibility(View.VISIBLE);
                collapsed = !collapsed;
            }
        }
    }

   @Override
    public void onPause(){
       super.onPause();
   }

    /**
     * Builds the member menu as a list of string resource IDs at construction time. Those IDs are
     * the item values and are what MemberOptionClickListener switches on.
     */
    public static class MemberOptionsAdapter extends BaseAdapter {

        public List<Integer> options = new ArrayList<Integer>();
        public final GroupChatThreadData threadData;
        public GroupChatMemberData member;

        public MemberOptionsAdapter(GroupChatThreadData threadData, boolean isAdmin, GroupChatMemberData member) {
            this.threadData = threadData;
            this.member = member;
            // Full options need a member other than the user, and the user's own status must be
            // JOINED; otherwise only view options are offered.
            if (!member.getAddress().equals(SettingsManagerImpl.getInstance().getUserName()) && this.threadData.getSelfStatus() == GroupChatMemberData.Status.JOINED) {
                if (member.status == 100)
                    options.add(R.string.gc_call_cancel);
                if (member.contact != null)
                    options.add(R.string.gc_view_profile);

                options.add(R.string.gc_message);
                options.add(R.string.gc_call);


                // isEnabled() is the same flag that updateUserRole reads as admin status, so it
                // decides between remove-admin and make-admin.
                if (isAdmin) {
                    // admin options
                    if (member.isEnabled())
                        options.add(R.string.gc_remove_admin);
                    else
                        options.add(R.string.gc_make_admin);
                    // The member whose address equals the registration username gets no kick
                    // option.
                    if (!member.getAddress().equals(SettingsManagerImpl.getInstance().getRegistrationUsername()))
                        options.add(R.string.gc_kick);
                }
            } else{
                // view options
                if(member.getAddress().equals(SettingsManagerImpl.getInstance().getUserName())){
                    // The user's own entry gets only the profile option.
                    options.add(R.string.gc_view_profile);
                }
                else {
                    // Members without a contact get add-to-contacts in place of view-profile.
                    if (member.contact == null)
                        options.add(R.string.gc_add_to_contacts);
                    else
                        options.add(R.string.gc_view_profile);

                    options.add(R.string.gc_message);
                    options.add(R.string.gc_call);
                }
            }
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. The text colour is set on every bind, so a
            // reused kick row does not leave other options red.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.gc_member_options_list_row, null);
            }
            TextView optionText = (TextView) convertView.findViewById(R.id.gc_member_option_item);
            int res = options.get(position);

            if (res == R.string.gc_kick) {
                Logger.ErrorLogger.debug("GC OPTION set color red");
                optionText.setTextColor(parent.getContext().getResources().getColor(R.color.vippie_red));
            } else
                optionText.setTextColor(parent.getContext().getResources().getColor(R.color.vippie_black));

            // Each option string receives the contact name as its format argument, or the member's
            // display name when no contact is attached.
            if (member.contact != null)
                optionText.setText(parent.getContext().getString(res, member.contact.name));
            else
                optionText.setText(parent.getContext().getString(res, member.getDisplayName()));

            return convertView;
        }
    }

    /**
     * Resolves the member's address to a stored contact and opens the contact info screen, passing
     * the contact id and the member's display name.
     */
    public final void openContactInfo(GroupChatMemberData member) {
        Contact con = ((ContactsDao) StringUtil.provider).getContactByNumber(member.getAddress(), false);

        Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
        intent.putExtra("EXTRA_CONTACT_ID", con.id);
        intent.putExtra("EXTRA_NOT_A_CONTACT_NUMBER", member.getDisplayName());
        getActivity().startActivity(intent);
    }

    /**
     * Tapping the user's own entry does nothing. The adapter is built with the current admin state
     * and shared with the click listener, which maps the chosen position back through the
     * adapter's options list.
     */
    public final void showMemberMenu(final GroupChatMemberData member) {
        if (!member.getAddress().equals(((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName())){
            MemberOptionsAdapter adapter = new MemberOptionsAdapter(threadData, isAdmin() , member);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            MemberOptionClickListener clickListener = new MemberOptionClickListener(this, adapter, member);
            builder.setAdapter(adapter, clickListener);
            builder.show();
        }
    }

    /**
     * The count is passed as a string: with a count of 5, the resource's placeholder receives 5.
     */
    public void setParticipantCount(int count) {
        String title = String.format(getContext().getString(R.string.gc_settings_participants),
                String.valueOf(count));

        participantsText.setText(title);
    }

    /**
     * The name is written into threadData before any view changes, so an empty subject is stored
     * too. An empty subject shows a different hint for admins than for others, and the header
     * titles change only when actionBar exists.
     */
    public void setSubject(String subject) {
        threadData.name = subject;
        if(StringUtil.isEmptyString(subject)) {
            subjectText.setHint(isAdmin() ? R.string.gc_settings_setup_subject : R.string.gc_settings_no_subject);
            subjectText.setText("");
            if(actionBar != null){
                collapseActionBar.setTitle("");
                actionBar.setTitle("");
            }
        } else {
            subjectText.setText(subject);
            if(actionBar != null){
                collapseActionBar.setTitle(subject);
                actionBar.setTitle(subject);
            }
        }
    }

    /**
     * The formatted date is nested inside the created-by text together with createdByText, so
     * bindThread sets that field first. The same text goes to both header bars when they are
     * present.
     */
    public final void setCreatedDate(String date) {
        String titleText = String.format(getContext().getString(R.string.gc_settings_date), date);
        String infoText = String.format(getContext().getString(R.string.gc_created_by), titleText, createdByText);

        dateText.setText(infoText);

        if(actionBar != null){
            actionBar.setSubtitle(infoText);
            collapseActionBar.setSubtitle(infoText);
        }
    }

    /**
     * Entry point used by MemberOptionClickListener to open a profile.
     */
    public static void openContactInfoFor(GroupChatInfoFragment fragment, GroupChatMemberData member) {
        fragment.openContactInfo(member);
    }

    /**
     * Entry point used by the members adapter listener.
     */
    public static void showMemberMenuFor(GroupChatInfoFragment fragment, GroupChatMemberData member) {
        fragment.showMemberMenu(member);
    }

    /**
     * Shows the group avatar in the page image and, when present, in the compact actionBar.
     */
    public void loadAvatar(){
        if (threadData == null)
            return;
        AppImageLoader.getInstance().displayImage(threadData.getAvatarPath(), avatarImage, AppImageLoader.groupChatOptions);
        if(actionBar != null)
            actionBar.loadAvatar(threadData.getAvatarPath(), true);
    }

    /**
     * When the host is an AppCompatActivity, makes the toolbar its action bar with an up button.
     * Registers the fragment for app bar offsets, which drive onOffsetChanged.
     */
    public void setupToolbar(View view) {
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        if(getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);

            ActionBar activityBar = activity.getSupportActionBar();

            if (activityBar != null) {
                activityBar.setDisplayHomeAsUpEnabled(true);
                activityBar.setHomeButtonEnabled(true);
            }
        }

        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(this);
    }

    /**
     * threadData is replaced even when the fragment is not attached, so a later bind uses the
     * newest data; view updates run only while the fragment is added. The steps run in order:
     * role, members, subject, creator line, date, then participant status.
     */
    public void bindThread(GroupChatThreadData data) {
        threadData = data;
        if(!this.isAdded())
            return;

        updateUserRole(threadData);
        membersAdapter.loadMembers(threadData);

        setSubject(threadData.name);

        // The creator is looked up in membersMap under the owner login. A missing entry leaves the
        // creator text empty.
        GroupChatMemberData member = threadData.membersMap.get(threadData.getOwnerLogin());
        if(member != null) {
            member.loadContact();
            createdByText = member.getDisplayName();
        }
        else
            createdByText = "";

        // This value is parsed as the creation time; when it is empty, the creation line is left
        // untouched.
        String createdAtData = threadData.data.get("th_data2");

        if(!TextUtils.isEmpty(createdAtData)) {
            try {
                // A T between date and time is replaced by a space before parsing. A parse failure
                // is only logged, and the previous creation line stays.
                Date date = DateUtils2.parseDate(createdAtData.replace("T", " "));
                String createdAtDateText = DateUtils2.formatDateTimeRelative(getContext(), date);

                setCreatedDate(createdAtDateText);
            } catch (ParseException e) {
                Logger.ErrorLogger.info("Error with preparing group chat date:"+e.getMessage());
            }
        }

        if(threadData.getSelfStatus() != null) {
            // statuses in which the user is no longer a participant
            switch (threadData.getSelfStatus().ordinal()) {
                case 2:
                case 3:
                    showNotParticipant();
                    break;
            }
        }
    }

    /**
     * The user is admin only when their own entry exists and isEnabled() is true. Any other case,
     * including an empty member list, sets role 0, and setUserRole runs exactly once either way.
     */
    public void updateUserRole(GroupChatThreadData threadData) {
        for (GroupChatMemberData cmember : threadData.getMembers()) {
            if (cmember.getAddress().equals(
                    ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName()) && cmember.isEnabled()) {
                setUserRole(1);
                return;
            }
        }
        setUserRole(0);
    }
}
