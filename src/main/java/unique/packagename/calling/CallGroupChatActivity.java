/*
 * Runs a group-chat call screen on top of CallActivity. Two static factories build the launching
 * Intent, one from a group id and one from a conference SIP address. onCreate loads or creates the
 * group's thread data before the base class builds the screen. The call area switches between an
 * incoming-call fragment and a call bar through the shared callFragment field, and swaps triggered
 * by call-state callbacks are posted to the UI thread. When a call ends, the call container is
 * hidden and a conference menu item appears that starts the call again; after ICE connects, a
 * group invite can be sent once per instance.
 */
package unique.packagename.calling;

import app.call.ui.BaseCallFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.netlive.pbx.R;
import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import app.call.ui.CallBarFragment;
import app.call.ui.GroupChatDataListener;
import app.call.ui.IncomingCallFragment;
import app.core.chat.ExtraContentFragment;
import l.a.g0.groupchat.GroupChatThreadLoader;
import app.groupchat.request.GroupConferenceInviteRequest;
import app.http.request.HttpRequestTask;
import app.contacts.StringUtil;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.http.IHttpAction;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.widget.GroupChatActionBarView;

public class CallGroupChatActivity extends CallActivity {

    /**
     * Set by storeActivityClass; because it is static, every instance shares the one value.
     */
    public static Class<? extends CallGroupChatActivity> activityClass;

    /**
     * Assigned in onCreate before the base onCreate runs, so setupActionBar and the menu handlers
     * can read it. It stays null when onCreate finishes early for a missing address.
     */
    public GroupChatThreadData groupChatData;

    /**
     * Builds the Intent for starting a group call. EXTRA_URI carries the plain group id, while the
     * call extras are read from a second SipUri whose user is the group id with "88881" prepended.
     * For example, groupId "42" gives the conference user string "8888142".
     */
    public static Intent createCallIntent(Context context, String groupId, boolean sendInviteAfterEstablish) {
        Intent intent = new Intent(context, CallGroupChatActivity.class);
        // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        SipUri uri = new SipUri(groupId, null, null, null);
        SipUri conferenceURI = new SipUri("88881" + groupId, null, null, null);

        intent.putExtra("EXTRA_URI", uri);
        Boolean external = conferenceURI.external;
        String displayName = conferenceURI.displayName;
        String normalizedNumber = conferenceURI.normalizedNumber;
        String user = conferenceURI.getUser();
        String host = conferenceURI.host;
        intent.putExtra("EXTRA_CALL_HOST", host);
        intent.putExtra("EXTRA_CALL_EXTERNAL", external);
        intent.putExtra("EXTRA_CALL_DISPLAYNAME",
                displayName);
        intent.putExtra(
                "EXTRA_CALL_NORMALIZEDNUMBER",
                normalizedNumber);
        intent.putExtra("EXTRA_CALL_USER", user);
        intent.putExtra("EXTRA_CALL_VIDEO", false);
        intent.putExtra("EXTRA_CALL_SPEAKER", true);
        // onIceConnected reads this flag to decide whether to send the group invite.
        intent.putExtra("EXTRA_CONFERENCE_INVITE",
                sendInviteAfterEstablish);
        // The call type is 1 here and 0 in createCallIntentFromUri.
        intent.putExtra("EXTRA_CALL_TYPE", 1);
        return intent;
    }

    /**
     * Builds the Intent from an existing conference address, the reverse of createCallIntent. No
     * EXTRA_CONFERENCE_INVITE is added, so onIceConnected never sends an invite for calls started
     * this way.
     */
    public static Intent createCallIntentFromUri(Context context, SipUri groupPrivateUri) {
        Intent intent = new Intent(context, CallGroupChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Stripping the five-character prefix recovers the group id, e.g. "8888142" gives "42".
        // Without the prefix EXTRA_URI is never set, and onCreate then shows a toast and finishes.
        if (groupPrivateUri.getUser().startsWith("88881")) {
            String number = groupPrivateUri.getUser().substring(5);
            intent.putExtra("EXTRA_URI", new SipUri(number, null, null, null));
        }
        Boolean external = groupPrivateUri.external;
        String displayName = groupPrivateUri.displayName;
        String normalizedNumber = groupPrivateUri.normalizedNumber;
        String user = groupPrivateUri.getUser();
        String host = groupPrivateUri.host;
        intent.putExtra("EXTRA_CALL_HOST", host);
        intent.putExtra("EXTRA_CALL_EXTERNAL", external);
        intent.putExtra("EXTRA_CALL_DISPLAYNAME",
                displayName);
        intent.putExtra(
                "EXTRA_CALL_NORMALIZEDNUMBER",
                normalizedNumber);
        intent.putExtra("EXTRA_CALL_USER", user);
        intent.putExtra("EXTRA_CALL_VIDEO", false);
        intent.putExtra("EXTRA_CALL_SPEAKER", true);
        intent.putExtra("EXTRA_CALL_TYPE", 0);
        return intent;
    }

    @Override
    public void storeActivityClass() {
        activityClass = CallGroupChatActivity.class;
    }

    /**
     * Overlay made visible while screenController reports near. updateBrightness uses it without a
     * null check.
     */
    public LinearLayout sensorContainer;
    /**
     * Set once the invite has been sent, so later ICE connections in the same instance do not send
     * it again.
     */
    public boolean invitationSent = false;


    /**
     * The base class handles the connection first. The invite goes out through HttpRequestTask
     * only when the launching Intent set EXTRA_CONFERENCE_INVITE and no invite has been sent yet.
     */
    @Override
    public void onIceConnected(boolean hasVideo) {
        super.onIceConnected(hasVideo);
        if (!invitationSent && getIntent().getBooleanExtra("EXTRA_CONFERENCE_INVITE", false)) {
            new HttpRequestTask(this)
                    .execute(new IHttpAction[]{new GroupConferenceInviteRequest(groupChatData)});

            invitationSent = true;
        }
    }

    /**
     * While near, dims the screen and enters immersive fullscreen; otherwise restores the saved
     * brightness and clears those flags.
     */
    @Override
    public void updateBrightness() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        View v = getWindow().getDecorView();
        // The window brightness is captured only while the saved value is still 0. A window's
        // default screenBrightness is -1 (no override), so restoring that value returns control to
        // the system setting.
        if (originalBrightness == 0) {
            originalBrightness = params.screenBrightness;
        }

        screenController.update();
        if (screenController.near) {
            sensorContainer.setVisibility(View.VISIBLE);

            // 0.1 is one tenth of full brightness.
            params.screenBrightness = 0.1f;
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            v.setSystemUiVisibility(v.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            params.screenBrightness = originalBrightness;
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);

            v.setSystemUiVisibility(v.getSystemUiVisibility()
                    & (~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                    & (~View.SYSTEM_UI_FLAG_IMMERSIVE)
                    & (~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
            sensorContainer.setVisibility(View.GONE);
        }

        // Changes to params take effect only when they are set back on the window.
        getWindow().setAttributes(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Without a group address nothing can load. The base onCreate is still called because
        // Android requires it even when the activity finishes at once.
        SipUri uri = getIntent().getParcelableExtra("EXTRA_URI");
        if (uri == null) {
            super.onCreate(savedInstanceState);
            Toast.makeText(this, "Cannot open GroupChat without address", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Log.e("CallGroupChatAc", "onCreate");

        String groupId = uri.getUser();
        // Loads the stored thread for the group id. A fresh GroupChatThreadData is created when
        // none exists, so groupChatData is non-null from here on.
        groupChatData = GroupChatThreadLoader.getInstance().loadThread(asContext(), groupId);

        String message = "downloadGroupInfo id:" + groupId;

        if (groupChatData == null) {
            groupChatData = new GroupChatThreadData(groupId);
        }

        // Asks for up-to-date group info, which is delivered to GroupChatDataListener.
        groupChatData.fetchInfo(this, true, false, new GroupChatDataListener(this, groupId));

        // This must come after groupChatData is set, because setupActionBar reads
        // groupChatData.number without a null check.
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The extra-content pane goes into page_fragment_container, apart from
        // call_fragment_container, which replaceCallFragment manages.
        ft.add(R.id.page_fragment_container, new ExtraContentFragment(),
                "calling.extraContentFragment");
        ft.commit();

        sensorContainer = (LinearLayout) findViewById(R.id.sensor);
    }

    @Override
    public boolean isCallScreen() {
        return false;
    }

    /**
     * Hidden while a call is on screen and shown by onEndRequested. It is null until
     * onCreateOptionsMenu runs, and onEndRequested uses it without a check.
     */
    public MenuItem conferenceMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gc_call, menu);
        conferenceMenuItem = menu.findItem(R.id.gc_action_call_conference);
        // Starts hidden; onEndRequested reveals it once the call ends.
        conferenceMenuItem.setVisible(false);
        return true;
    }

    /**
     * The conference item restarts the call and reverses onEndRequested by hiding the item and
     * showing the call container again. The settings item opens group info but leaves result
     * false, so the base class also receives that item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result = false;
        switch (id) {
            case R.id.gc_action_call_conference:
                startConferenceCall();
                conferenceMenuItem.setVisible(false);

                findViewById(R.id.call_fragment_container).setVisibility(View.VISIBLE);
                result = true;
                break;

            case R.id.gc_action_messages_settings:
                startActivity(GroupChatInfoActivity.createIntent(this,  groupChatData));
                break;
        }

        if (result)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Bound in setupActionBar and left null when the toolbar is not found.
     */
    public GroupChatActionBarView actionBarView;

    /**
     * Falls back to the generic title when groupChatData is null or its name is empty.
     */
    @Override
    public String getActionBarTitle() {
        ThreadData data = groupChatData;
        if (data != null && !StringUtil.isEmptyString(data.name))
            return groupChatData.name;
        else
            return getString(R.string.gc_activity_title);
    }

    /**
     * Installs the toolbar, binds the header view to the group, and makes a tap on the header open
     * GroupChatInfoActivity.
     */
    @Override
    public void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) return; // BaseActivity.onCreate calls this before start() sets the layout
        setSupportActionBar(toolbar);

        actionBarView = (GroupChatActionBarView) findViewById(R.id.toolbar_header_view);

        actionBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupChatData != null) {
                    startActivity(GroupChatInfoActivity.createIntent(CallGroupChatActivity.this,  groupChatData));
                }
            }
        });

        actionBarView.bindThread(groupChatData.number, groupChatData);
    }

    /**
     * The base class handles the change first. The call area then switches to a call bar that
     * carries the confirmed call.
     */
    @Override
    public void onCallStateChanged(ISipCall call, int vpnState, int secureStatus,
                                   boolean isPushNotificationEnabledOnServer) {
        super.onCallStateChanged(call, vpnState, secureStatus, isPushNotificationEnabledOnServer);

        //if CallBarFragment is created return
        final AbstractSipCall activeCall = (AbstractSipCall) call;

        // Only a confirmed incoming call switches to the call bar, and only when one is not
        // already shown.
        if (!(activeCall.isIncoming() && activeCall.isConfirmed()) ||
            callFragment instanceof CallBarFragment) return;

        // Posted to the UI thread because fragment transactions must run there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseCallFragment fragment;
                fragment = new CallBarFragment();

                if (activeCall != null) {
                    Bundle args = new Bundle();
                    args.putParcelable("call", activeCall);
                    fragment.setArguments(args);
                }

                // Stored before the replace because replaceCallFragment commits callFragment, not
                // its argument.
                callFragment = fragment;
                replaceCallFragment(callFragment);
            }
        });
    }

    /**
     * Commits the current callFragment into call_fragment_container under the tag
     * "calling.mainFragment". newFragment only decides whether anything happens, so callers must
     * assign callFragment first.
     */
    public void replaceCallFragment(Fragment newFragment) {
        if (newFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.call_fragment_container, callFragment, "calling.mainFragment");
            ft.commit();
        }
    }

    /**
     * On the UI thread, hides the call area, shows the conference menu item so the call can be
     * started again, and switches the header to the member list.
     */
    @Override
    public void onEndRequested() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conferenceMenuItem.setVisible(true);

                findViewById(R.id.call_fragment_container).setVisibility(View.GONE);
                actionBarView.showMemberList(groupChatData);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_conference_call;
    }

    /**
     * Ignores initialCall and rebuilds the call from the launching Intent. Each fragment receives
     * that call under the "call" argument key.
     */
    @Override
    public void createCallFragment(ISipCall initialCall) {
        AbstractSipCall call = (AbstractSipCall) createCallFromIntent(getIntent(), true);


        // An incoming call that is still early gets IncomingCallFragment, and every other state
        // gets the call bar. The fragment is only stored here, not committed.
        if (call.isIncoming() && call.isEarly()) {
            BaseCallFragment fragment;
            fragment = new IncomingCallFragment();
            Bundle args = new Bundle();
            args.putParcelable("call", call);
            fragment.setArguments(args);

            callFragment = fragment;
        } else {
            BaseCallFragment fragment;
            fragment = new CallBarFragment();
            Bundle args = new Bundle();
            args.putParcelable("call", call);
            fragment.setArguments(args);

            callFragment = fragment;
        }
    }
}
