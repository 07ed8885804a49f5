/*
 * Runs a call screen that carries SIP calls over WebRTC peer connections. onCreate checks the
 * microphone permission (plus the camera for non-external video calls). start() then builds the
 * renderers, the CallManager peer client, the SipRTCClient signaling client, the audio and
 * Bluetooth managers, receivers and observers, and startCall() attaches the call fragment.
 * Callbacks from SipRTCClient and CallManager mostly re-post their work with runOnUiThread, while
 * peer-connection work is queued on the CallManager executor so it runs after the factory task
 * that start() queues first. cleanup() tears these parts down in one place and nulls peerClient,
 * sipClient, audioManager and screenController, so code that runs after it must check those fields
 * for null.
 */
package unique.packagename.calling;

import pub.devrel.easypermissions.EasyPermissions;
import androidx.fragment.app.FragmentTransaction;
import app.util.AppUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.netlive.pbx.R;
import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.calling.ConferenceCall;
import com.jalvatra.calling.SipCall;
import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import app.ui.BaseActivity;
import app.profile.Profile;
import app.profile.ProfileRepository;
import app.call.ui.BaseCallFragment;
import app.core.calling.CallControlEvents;
import app.call.ui.CallDialRunnable;
import app.call.ui.CallFragment;
import app.call.ui.CallManager;
import app.call.ui.CameraSwitchTask;
import app.call.ui.CancelCallListener;
import app.call.ui.CaptureFormatTask;
import app.call.ui.CaptureStopTask;
import app.core.calling.CpuMonitor;
import app.call.ui.CrashReportHandler;
import app.call.ui.DismissDialogListener;
import app.call.ui.DtmfSendTask;
import app.core.calling.HangupTask;
import app.call.ui.PeerConnectionCreateTask;
import app.core.calling.ProximityController;
import app.call.ui.RemoteSdpTask;
import app.core.calling.ScheduledHangupTask;
import app.call.ui.SessionTeardown;
import app.core.calling.StatsFragment;
import app.contacts.ContactRepositoryRef;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.contacts.list.BaseContactsFragment;
import app.contacts.list.PickVippieContactsFragment;
import app.contacts.operation.ContactOperationBuilder;
import app.groupchat.request.AddGroupRequest;
import app.http.request.HttpRequestTask;
import app.util3.TaskQueue;
import app.call.ui.CallController;
import app.call.ui.CallController.ConnectivityEvent;
import app.call.ui.CallController.ConnectivityListener;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.FileVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import pub.devrel.easypermissions.AppSettingsDialog;

import app.rtc.RtcSignaling;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.ParkingSipCall;
import unique.packagename.sip.SipManager;
import unique.packagename.widget.ActionBarView;

/**
 * The activity is itself the listener for signaling, peer-connection, permission, call-control and
 * contact-picker events. SipRTCClient is built with this for both of its arguments, and
 * CallManager is built with this as its event target, so all of their callbacks land in the
 * methods below.
 */
public class CallActivity extends BaseActivity implements RtcSignaling.SignalingEvents,
        CallManager.PeerConnectionEvents, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks, CallControlEvents,
        BaseContactsFragment.ContactSelectionListener {
    /**
     * Tag under which startCall adds the call fragment to call_fragment_container.
     */
    public static final String CALLING_MAIN_FRAGMENT = "calling.mainFragment";
    /**
     * Tag of the contact picker that pickPhone adds over page_fragment_container;
     * onContactSelected finds the picker again by this tag to remove it.
     */
    private static final String CALLING_POST_FRAGMENT = "calling.extraContentFragment";
    /**
     * Intent actions compared in onNewIntent; CALLING_PUSH_CANCEL is the broadcast action
     * PushCanceledReceiver listens for.
     */
    private static final String CALLING_PUSH_ACCEPT_ACTION = "acceptCall";
    private static final String CALLING_PUSH_CANCEL = "push.on_call_canceled";
    private static final String CALLING_PUSH_DECLINE_ACTION = "declineCall";
    /**
     * User-part prefix of conference URIs. createConference dials this prefix followed by the new
     * group id, and createCall builds a ConferenceCall for any URI whose user starts with it; for
     * example, group id "42" gives the user "8888142".
     */
    private static final String CONFERENCE_PREFIX = "88881";
    public static final String EXTRA_CALL_ACCEPTED = "EXTRA_CALL_ACCEPTED";
    /**
     * Runtime class of the live call screen, written by storeActivityClass in start() and set back
     * to null in onDestroy; getActivityClass falls back to CallActivity.class while it is null.
     */
    public static Class<? extends CallActivity> activeClass;
    /**
     * True from onStart until onStop, cleanup or onDestroy; disconnectWithErrorMessage only shows
     * its dialog while this is set.
     */
    public static boolean started;
    public CallController callController;
    /**
     * True when the local feed is on the fullscreen renderer and the remote feed is in the pip; a
     * tap on the pip flips it through setSwappedFeeds.
     */
    public boolean feedsSwapped;
    /**
     * Read from EXTRA_CALL_ACCEPTED in onCreate; when true, an incoming call in state 3 does not
     * switch audio to RINGING, and the flag is passed on to start() and the call fragment.
     */
    public boolean callAccepted;
    public BaseCallFragment callFragment;
    public StatsFragment statsFragment;
    public CpuMonitor cpuMonitor;
    /**
     * Logcat writer started in onCreate when saving call logs is enabled; finish() destroys it.
     */
    public Process logcatProcess;
    public PhoneStateReceiver phoneStateReceiver;
    /**
     * Looked up only in startCall; updateBrightness shows or hides it, so the proximity callback
     * relies on startCall having run.
     */
    public FrameLayout proximityHider;
    /**
     * When set, finish() opens the group chat with this id after closing the call screen.
     */
    public GroupChatRef groupChatRef;
    public GroupChatObserver groupChatObserver;
    public AppRTCBluetoothManager bluetoothManager;
    /**
     * Either "addPhone" or "transferPhone", written by pickPhone and read by onContactSelected to
     * decide what the picked contact is for.
     */
    public String pendingAction;
    /**
     * Zero means the window brightness has not been captured yet; updateBrightness records it the
     * first time it runs and restores it when the sensor is uncovered.
     */
    public float originalBrightness;
    public SurfaceViewRenderer pipRenderer;
    public SurfaceViewRenderer fullscreenRenderer;
    /**
     * Set by startCall; onCallConnected, onIceConnected and onConnectedToRoomInternal subtract it
     * to get connection delays in milliseconds.
     */
    public long connectStartTime;
    public SipRTCClient sipClient;
    /**
     * Set by onConnectedToRoomInternal and replaced by onRemoteOffer, which keeps the ICE servers,
     * local call id and external flag from the previous value.
     */
    public RtcSignaling.SignalingParameters signalingParameters;
    /**
     * From the CMDLINE extra; when true, errors end the call through cleanup without a dialog, and
     * a positive RUNTIME extra schedules cleanup after that many milliseconds.
     */
    public boolean commandLineRun;
    public RtcSignaling.RoomConnectionParameters roomConnectionParameters;
    /**
     * Set by onIceConnected and reset in start(); it gates the fullscreen tap toggle,
     * showCallControls, the stats display and whether cleanup reports RESULT_OK.
     */
    public boolean iceConnected;
    /**
     * Set once by disconnectWithErrorMessage so only the first error is reported; it also stops
     * onCallConnected and the stats display and makes cleanup report RESULT_CANCELED.
     */
    public boolean errorOccurred;
    public ProximityController screenController = null;
    /**
     * Message codes: 1 hides the call controls, 3 is posted 3 s after connectivity returns, and 4
     * runs cleanup when a 60 s incoming-call timeout fires; cleanup removes 3 and onCallConnected
     * removes 4.
     */
    public CallHandler callHandler = new CallHandler();
    /**
     * Fixed sinks handed to the peer connection; setSwappedFeeds only changes their targets, so
     * feeds move between renderers without touching WebRTC tracks, and cleanup sets both targets
     * to null so late frames are dropped.
     */
    public final VideoSinkProxy remoteSinkProxy = new VideoSinkProxy();
    public final VideoSinkProxy localSinkProxy = new VideoSinkProxy();
    /**
     * List given to CallManager as its remote sinks in onConnectedToRoomInternal; start() puts
     * remoteSinkProxy into it.
     */
    public final List<VideoSink> remoteSinks = new ArrayList<VideoSink>();
    public CallManager peerClient = null;
    public AppRTCAudioManager audioManager = null;
    /**
     * Which of callFragment and statsFragment the fullscreen tap listener currently shows.
     */
    public boolean showingMainFragment = true;
    /**
     * Last video directions stored by updateVideoViews with persist true; onSessionStateChanged
     * restores them when a hold ends and RendererListener keeps the other direction's value when
     * one side's first frame arrives.
     */
    public boolean savedLocalVideo = false;
    public boolean savedRemoteVideo = false;
    /**
     * Set once the user toggles the speaker; after that onCallMediaStateChanged stops choosing
     * between earpiece and speakerphone by itself.
     */
    public boolean speakerManuallySet = false;
    /**
     * Registered lazily by createCallFromIntent for the first push call and unregistered in
     * onDestroy.
     */
    public BroadcastReceiver pushCallReceiver = null;
    /**
     * Added to callController's listeners in start(); each reconnection posts handler message 3
     * after 3000 ms, and only a reconnection, not a loss, posts anything.
     */
    public ConnectivityListener connectivityListener = new ConnectivityListener() {
        @Override
        public void onConnectivityChanged(ConnectivityEvent event, boolean connected, Context context) {
            if (connected) {
                callHandler.sendEmptyMessageDelayed(3, 3000L);
            }
        }
    };

    static {
        String[] permissions = {"android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.RECORD_AUDIO",
                "android.permission.INTERNET"};
    }

    /**
     * Lets other code start or target whichever subclass is currently running instead of always
     * CallActivity.
     */
    public static Class<?> getActivityClass() {
        Class<? extends CallActivity> activityClass = activeClass;
        return activityClass == null ? CallActivity.class : activityClass;
    }

    /**
     * Same lookup as getActivityClass, but with CallGroupChatActivity.activityClass as the
     * fallback when no call screen is active.
     */
    public static Class<?> getGroupActivityClass() {
        Class<? extends CallActivity> activityClass = activeClass;
        return activityClass == null ? CallGroupChatActivity.activityClass : activityClass;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Only MEDIA_MOUNTED counts as writable; a read-only mount passes isExternalStorageReadable
     * but fails here, so onCreate then writes no log file.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Used when createCall is refused. The audio manager is stopped at once, while the proximity
     * controller stop and finish() are posted to the UI thread; finish() is skipped if the
     * activity is already finishing.
     */
    public void showNoActiveCall() {
        Toast.makeText(this, R.string.call_no_active_call, Toast.LENGTH_LONG).show();
        if (audioManager != null) {
            audioManager.stop(this);
            audioManager = null;
        }
        // Posted rather than run inline because createCall can be reached from callbacks that are
        // not on the UI thread.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (screenController != null) {
                            screenController.stop();
                            screenController = null;
                        }
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                }
        );
    }

    /**
     * Proximity callback created in start(), startCall and updateVideoViews. It needs
     * screenController and proximityHider to be non-null; near the ear the screen drops to
     * brightness 0.1 with navigation hidden and a covering view, and away from it the captured
     * brightness comes back.
     */
    public void updateBrightness() {
        // Dim the screen while the proximity sensor is covered
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (originalBrightness == 0.0f) {
            originalBrightness = lp.screenBrightness;
        }
        // update() refreshes the near flag before it is read on the next line.
        ProximityController controller = screenController;
        controller.update();
        if (controller.near) {
            lp.screenBrightness = 0.1f;
            int ui = getWindow().getDecorView().getSystemUiVisibility();
            ui |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(ui);
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            proximityHider.setVisibility(View.VISIBLE);
        } else {
            lp.screenBrightness = originalBrightness;
            proximityHider.setVisibility(View.GONE);
        }
        getWindow().setAttributes(lp);
    }

    /**
     * Turns the calls on this screen into a group conference. It builds a member list from the
     * remote URIs plus the current user, sends an AddGroupRequest, and on success stores the group
     * event, remembers the group id and transfers each external call to the conference URI. It
     * returns early if sipClient is already null.
     */
    public final void createConference() {
        if (sipClient == null) {
            Log.w("CallRTCClient", "PerformTransferingOnConference after disconnected call");
            return;
        }

        // Owner name: first and last name from the profile; if both are empty, the name of the
        // contact whose number equals the display name, else the account user name. For first
        // "Ann" and an empty last name the result is "Ann " with a trailing space.
        Profile sessionData = ProfileRepository.getCurrentProfile();
        String name;
        if (TextUtils.isEmpty(sessionData.getFirstName()) && TextUtils.isEmpty(sessionData.getLastName())) {
            String userDisplayName = SettingsManagerImpl.getInstance().getDisplayName();
            Contact contact = ((ContactsDao) StringUtil.provider).getContactByNumber(userDisplayName, false);
            if (contact != null) {
                name = contact.name;
            } else {
                name = SettingsManagerImpl.getInstance().getUserName();
            }
        } else {
            name = sessionData.getFirstName() + " " + sessionData.getLastName();
        }

        // External URIs are left out of the member list; internal ones use the matching contact's
        // default phone and name when a contact exists, else the URI user and display name.
        List<SipUri> participants = sipClient.getRemoteUris();
        ArrayList<GroupChatMemberData> participantsData = new ArrayList<GroupChatMemberData>(participants.size());
        final Collection<GroupChatMemberData> members = participantsData;
        for (SipUri uri : participants) {
            if (!uri.external) {
                Contact contact = ((ContactsDao) StringUtil.provider).getContactByNumber(uri.getUser(), false);
                if (contact != null) {
                    participantsData.add(new GroupChatMemberData(contact.getDefaultPhone().getUser(),
                            contact.name, ""));
                    continue;
                }
                participantsData.add(new GroupChatMemberData(uri.getUser(), uri.displayName, ""));
            }
        }
        // Add owner which is current user
        participantsData.add(new GroupChatMemberData(SettingsManagerImpl.getInstance().getUserName(), name, ""));
        // The owner has just been appended as the last member; the group title is conference_title
        // filled with the owner's name, and the members go as a JSON string.
        AddGroupRequest action = new AddGroupRequest(getString(R.string.conference_title, name),
                GroupChatNotificationEventData.buildMembersJson(participantsData).toString());
        final String ownerName = name;

        new HttpRequestTask(this) {
            @Override
            public void onResult(HttpActionResponse response) {
                // A response arriving after the screen started finishing is ignored, so no group
                // event is saved and no transfer starts.
                if (isFinishing()) {
                    return;
                }

                if (response.getStatus() == HttpActionResponse.Status.OK) {
                    // The response values are read by position: index 1 is the new group id and
                    // index 0 is the message id ("mid") of the group's creation event.
                    final String groupId = response.getValues()[1];
                    // The member collection is the same list sent in the request, so the stored
                    // event lists the owner too.
                    EventData conferenceEvent = GroupChatNotificationEventData.createNewGroup(groupId,
                            CallActivity.this.getString(R.string.conference_title, ownerName), members, ownerName);
                    conferenceEvent.confId = response.getValues()[0];
                    conferenceEvent.direction = 3;
                    conferenceEvent.saveFinal(CallActivity.this);

                    String callFrom = "handleCreateGroupResponse:" + groupId;
                    // Setting groupChatRef makes finish() open this group chat when the call
                    // screen closes.
                    CallActivity.this.groupChatRef = new GroupChatRef(groupId);
                    CallActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread; only calls whose URI is external are
                            // transferred. makeCall with attended false transfers each one to
                            // CONFERENCE_PREFIX plus the group id, holding it first if needed, and
                            // does not hang it up afterwards.
                            for (Map.Entry<SipUri, Integer> call : CallActivity.this.sipClient.getCallsByUri().entrySet()) {
                                if (call.getKey().external) {
                                    makeCall(call.getValue(),
                                            new SipUri(CONFERENCE_PREFIX + groupId, null, null, null), false);
                                }
                            }
                        }
                    });
                }
            }
        }.execute(new IHttpAction[]{action});
    }

    /**
     * Rebuilds a call from the current intent with invoke false, so no 60 s timeout is armed;
     * nothing happens before start() has created peerClient.
     */
    public void reprocessIntent() {
        if (this.peerClient != null) {
            createCallFromIntent(getIntent(), false);
        }
    }

    /**
     * Records the runtime subclass, so subclasses of this screen are reported by getActivityClass.
     */
    public void storeActivityClass() {
        activeClass = getClass();
    }

    /**
     * Show list of contact to transfer current call
     */
    @Override
    public void onTransferCall(int currentCallId) {
        // The call id travels in the intent extra callIdForTransfer, which onContactSelected reads
        // back once a contact is picked; the picker commit is asynchronous, so storing it after
        // pickPhone still comes before the pick.
        pickPhone("transferPhone");
        getIntent().putExtra("callIdForTransfer", currentCallId);
    }

    @Override
    public boolean isSpeakerphoneOn() {
        // Without an audio manager (before start() or after cleanup) the speaker is reported off.
        AppRTCAudioManager manager = audioManager;
        if (manager != null) {
            return manager.audioManager.isSpeakerphoneOn();
        }
        return false;
    }

    @Override
    public void onCallMediaStateChange(int callId, boolean enabled) {
        // Assumes peerClient is non-null; the accepted-call thread in onCreate checks that before
        // calling it.
        peerClient.setCallMediaState(callId, enabled);
    }

    /**
     * One-time setup, run from onCreate when permissions are already held, from
     * onPermissionsGranted for request 20, and from startConferenceCall. Its order matters: layout
     * before views, renderers before setSwappedFeeds, sipClient before startCall, and the factory
     * task queued before any peer connection task.
     */
    public final void start(boolean callAccepted) {
        // Installed for every thread in the process; onDestroy sets the default handler back to
        // null.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashReportHandler(this));
        storeActivityClass();
        // Set window styles for fullscreen-window size.
        setContentView(getLayoutId());
        // Keeps the screen on and shows the call over the lock screen, turning the display on for
        // it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Immersive sticky mode exists from KitKat on; older releases only get hidden navigation
        // and fullscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // Must follow setContentView, because setupActionBar looks up the toolbar in the new
        // layout.
        setupActionBar();

        // The runnable is the sensor callback that dims or restores the screen through
        // updateBrightness.
        screenController = new ProximityController(this, new Runnable() {
            @Override
            public void run() {
                updateBrightness();
            }
        });
        pipRenderer = (SurfaceViewRenderer) findViewById(R.id.pip_video_view);
        fullscreenRenderer = (SurfaceViewRenderer) findViewById(R.id.fullscreen_video_view);
        // A tap on the fullscreen video switches between the call controls and the stats view. It
        // only does so once ICE is connected, the call fragment is attached and the active call
        // has local, remote or requested video, so taps during audio-only calls do nothing.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActiveCall() is cast to AbstractSipCall three times; all three conditions
                // read the same active call.
                if (iceConnected && callFragment.isAdded()
                        && (((AbstractSipCall) callFragment.getActiveCall()).localVideo
                        || ((AbstractSipCall) callFragment.getActiveCall()).isRemoteVideo()
                        || ((AbstractSipCall) callFragment.getActiveCall()).videoRequested)) {
                    showingMainFragment = !showingMainFragment;
                    FragmentTransaction transaction = getSupportFragmentManager()
                            .beginTransaction();

                    if (showingMainFragment) {
                        transaction.show(callFragment);
                        transaction.hide(statsFragment);
                    } else {
                        transaction.hide(callFragment);
                        transaction.show(statsFragment);
                    }
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.commit();
                }
            }
        };
        // A tap on the pip swaps which renderer shows the local and the remote feed.
        pipRenderer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSwappedFeeds(!feedsSwapped);
            }
        });

        // Get Intent parameters.
        final Intent intent = getIntent();
        // Extras are read under the apprtc key names; the video size passed below is the fixed 480
        // and 640, not these values.
        final boolean loopback = intent.getBooleanExtra("org.appspot.apprtc.LOOPBACK", false);
        final boolean tracing = intent.getBooleanExtra("org.appspot.apprtc.TRACING", false);
        intent.getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0);
        intent.getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0);

        CallManager.DataChannelParameters dataChannelParameters = null;
        if (intent.getBooleanExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", false)) {
            dataChannelParameters = new CallManager.DataChannelParameters(
                    intent.getBooleanExtra("org.appspot.apprtc.ORDERED", true),
                    intent.getIntExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS", -1),
                    intent.getIntExtra("org.appspot.apprtc.MAX_RETRANSMITS", -1),
                    intent.getStringExtra("org.appspot.apprtc.PROTOCOL"),
                    intent.getBooleanExtra("org.appspot.apprtc.NEGOTIATED", false),
                    intent.getIntExtra("org.appspot.apprtc.ID", -1));
        }

        // Video mode comes from EXTRA_CALL_VIDEO, the same extra createCallIntent writes and
        // onCreate uses to ask for the camera.
        boolean dynamicCallMode = intent.getBooleanExtra("EXTRA_CALL_VIDEO", false);
        int fps = intent.getIntExtra("org.appspot.apprtc.VIDEO_FPS", 30);
        int videoStartBitrate = intent.getIntExtra("org.appspot.apprtc.VIDEO_BITRATE", 0);
        final String videoCodec = intent.getStringExtra("org.appspot.apprtc.VIDEOCODEC");
        final boolean hwCodecAcceleration = intent.getBooleanExtra("org.appspot.apprtc.HWCODEC", true);
        final boolean flexfecEnabled = intent.getBooleanExtra("org.appspot.apprtc.FLEXFEC", false);
        final int audioStartBitrate = intent.getIntExtra("org.appspot.apprtc.AUDIO_BITRATE", 0);
        intent.getStringExtra("org.appspot.apprtc.AUDIOCODEC");
        final boolean noAudioProcessing = intent.getBooleanExtra("org.appspot.apprtc.NOAUDIOPROCESSING", false);
        final boolean aecDump = intent.getBooleanExtra("org.appspot.apprtc.AECDUMP", false);
        final boolean useOpenSLES = intent.getBooleanExtra("org.appspot.apprtc.OPENSLES", false);
        final boolean disableBuiltInAEC = intent.getBooleanExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", false);
        final boolean disableBuiltInAGC = intent.getBooleanExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", false);
        final boolean disableBuiltInNS = intent.getBooleanExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", false);
        final boolean enableLevelControl = intent.getBooleanExtra("org.appspot.apprtc.ENABLE_LEVEL_CONTROL", false);
        intent.getBooleanExtra("org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", false);
        // Frame rate defaults to 30 and start bitrates to 0 when the extras are absent; hardware
        // codec acceleration defaults to on.
        CallManager.PeerConnectionParameters peerConnectionParameters =
                new CallManager.PeerConnectionParameters(dynamicCallMode,
                        loopback, tracing, 480, 640, fps, videoStartBitrate, videoCodec,
                        hwCodecAcceleration, flexfecEnabled, audioStartBitrate,
                        noAudioProcessing, aecDump, useOpenSLES, disableBuiltInAEC, disableBuiltInAGC,
                        disableBuiltInNS,
                        enableLevelControl, dataChannelParameters);
        EglBase eglBase = EglBase.create();
        Context applicationContext = getApplicationContext();
        // CallManager gets the application context, not the activity, plus this as its listener
        // for peer-connection events.
        peerClient = new CallManager(applicationContext, eglBase, peerConnectionParameters, this);
        fullscreenRenderer.setOnClickListener(listener);
        // Only the proxy goes into remoteSinks, so feed swaps never need to reach CallManager.
        remoteSinks.add(remoteSinkProxy);

        // The pip renderer reports its first frame as local video and the fullscreen renderer as
        // remote, through RendererListener's isLocal flag.
        pipRenderer.init(eglBase.getEglBaseContext(), new RendererListener(true));
        pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        fullscreenRenderer.init(this.peerClient.rootEglBase.getEglBaseContext(), new RendererListener(false));
        fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        // Puts the pip surface above the fullscreen surface; scaling is hardware-assisted only for
        // the pip.
        pipRenderer.setZOrderMediaOverlay(true);
        pipRenderer.setEnableHardwareScaler(true /* enabled */);
        fullscreenRenderer.setEnableHardwareScaler(false /* enabled */);
        // Start with local feed in fullscreen and swap it to the pip when the call is connected.
        setSwappedFeeds(true /* isSwappedFeeds */);

        // Reset so a repeated start(), for example from startConferenceCall, begins without a
        // connected state or old parameters.
        iceConnected = false;
        signalingParameters = null;
        Uri roomUri = Uri.parse("https://calls.example");

        if (roomUri == null) {
            getString(R.string.missing_url);
            Log.e("CallRTCClient", "Didn't get any URL in intent!");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        String roomMessage = "Room ID: " + "203.0.113.10:5060";
        commandLineRun = intent.getBooleanExtra("org.appspot.apprtc.CMDLINE", false);
        int runTimeMs = intent.getIntExtra("org.appspot.apprtc.RUNTIME", 0);
        String videoFileMessage = "VIDEO_FILE: '" + intent.getStringExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA") + "'";

        Context context = asContext();
        this.bluetoothManager = new AppRTCBluetoothManager(context, this.audioManager);
        this.bluetoothManager.start();

        Log.i("CallRTCClient", "Using DirectRTCClient because room name looks like an IP.");

        // Registered only once, with descendant URIs included, so any group chat notification row
        // triggers GroupChatObserver; onDestroy unregisters it.
        if (groupChatObserver == null) {
            Handler handler = new Handler();

            groupChatObserver = new GroupChatObserver(handler);
            getContentResolver().registerContentObserver(
                    EventsContract.GroupChatNotification.gcNotificationUri,
                    true,
                    groupChatObserver);
        }

        // Registered only once; cleanup unregisters it and sets the field to null so a later
        // start() can register a new one.
        if (phoneStateReceiver == null) {
            phoneStateReceiver = new PhoneStateReceiver();
            registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }
        // Must exist before startCall, which returns early with an error log when sipClient is
        // null.
        sipClient = new SipRTCClient(this, this);

        final String urlParameters = intent.getStringExtra("org.appspot.apprtc.URLPARAMETERS");
        String rooturl = roomUri.toString();
        this.roomConnectionParameters = new RtcSignaling.RoomConnectionParameters(
                rooturl, "203.0.113.10:5060", loopback, urlParameters);

        // Lets a command-line run end itself: after RUNTIME milliseconds cleanup tears the call
        // down.
        if (commandLineRun && runTimeMs > 0) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    cleanup();
                }
            }, runTimeMs);
        }

        // Create peer connection factory.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // External calls get a factory with encryption disabled; the other options are fixed.
        options.disableEncryption = intent.getBooleanExtra("EXTRA_CALL_EXTERNAL", false);
        options.disableNetworkMonitor = false;
        options.enableAes128Sha1_32CryptoCipher = false;
        options.networkIgnoreMask = 32;

        final CallManager client = this.peerClient;

        // The factory is built on the client executor; onConnectedToRoomInternal queues the peer connection after it.
        client.executor.execute(() -> client.createPeerConnectionFactory());
        // The audio manager is created after the Bluetooth manager above, which is given the
        // audioManager field's value at that point.
        AppRTCAudioManager.AudioCallback events = new CallActivityAudioCallback(this);
        this.audioManager = new AppRTCAudioManager(this, events);

        // Audio starts here only for EXTRA_CALL_TYPE 1 (the default, and what createCallIntent
        // writes), with the speaker on for video calls or when EXTRA_CALL_SPEAKER is set; other
        // call types start audio in onCallConnected.
        boolean isVideoCall = getIntent().getBooleanExtra("EXTRA_CALL_VIDEO", false);
        boolean speakerOn = getIntent().getBooleanExtra("EXTRA_CALL_SPEAKER", false);
        if (getIntent().getIntExtra("EXTRA_CALL_TYPE", 1) == 1) {
            this.audioManager.start(this, isVideoCall || speakerOn);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // While a picker sits on the back stack, the proximity controller is stopped and the
        // support action bar shown; when the stack empties, both go back. startCall registers a
        // second listener of the same kind, so each back stack change runs both.
        FragmentManager.OnBackStackChangedListener listener2 = new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            screenController.stop();
                            getSupportActionBar().show();
                        } else {
                            screenController.start();
                            getSupportActionBar().hide();
                        }
                    }
                });
            }
        };
        // Register the back stack listener directly on the fragment manager
        fragmentManager.addOnBackStackChangedListener(listener2);

        // Registered here and unregistered in onDestroy; its listener list carries
        // connectivityListener.
        callController = new CallController(this);
        callController.register();
        callController.listeners.add(connectivityListener);

        // Starts the call UI last, once sipClient, peerClient, renderers and audio exist.
        startCall(callAccepted);
    }

    @Override
    public void finish() {
        // The logcat writer stops with the screen, so the log file covers only this call screen's
        // lifetime.
        Process process = logcatProcess;
        if (process != null) {
            process.destroy();
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(14);
        // From Lollipop on the task is removed too, so the call screen does not stay in recents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
        // finish() only marks the activity as finishing, so it can still start the group chat
        // activity afterwards.
        GroupChatRef ref = groupChatRef;
        if (ref != null) {
            // Open the group chat created for this conference
            Intent intent = CallGroupChatActivity.createCallIntent(this, ref.groupId, false);
            startActivity(intent);
        }
    }

    @Override
    public void onHangUp(int callId) {
        // Hangs up this call, then queues onDisconnectAll under the name CALL_DISCONNECT on the
        // same executor, so the peer connection is closed after the queued hangup task.
        disconnectCall(callId);
        CallManager client = peerClient;
        if (client != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    onDisconnectAll();
                }
            };
            client.executor.executeNamed(null, "CALL_DISCONNECT", runnable);
        }
    }

    @Override
    public void onDeclineCall(int callId) {
        // Unlike onHangUp, declining only disconnects the one call and does not close the peer
        // client.
        disconnectCall(callId);
    }

    @Override
    public boolean onToggleHold() {
        // Returns the new hold state: if the active call is on hold it is resumed and false is
        // returned, otherwise it is held and true is returned; with no peer client nothing changes
        // and false is returned.
        CallManager client = peerClient;
        boolean isOnHoldEnabled = false;
        if (client != null) {
            if (sipClient.isOnHold(client.getActiveCallId())) {
                this.peerClient.setLocalHold(false);
                return false;
            }
            isOnHoldEnabled = true;
            this.peerClient.setLocalHold(true);
        }
        return isOnHoldEnabled;
    }

    public final void pickPhone(String action) {
        // The picker is added on top of the call UI and onto the back stack, so Back removes it,
        // and the back stack listeners show the action bar and stop the proximity sensor while it
        // is open.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.add(R.id.page_fragment_container, PickVippieContactsFragment.newInstanceForMode(
                        ContactPickMode.PICK_PHONE_NUMBER),
                CALLING_POST_FRAGMENT);
        transaction.addToBackStack((String) null);
        transaction.commit();
        // Set after commit; the commit runs later, so onContactSelected can only run after this
        // field is set.
        pendingAction = action;
    }

    @Override
    public void onCameraSwitch() {
        CallManager client = peerClient;
        if (client != null) {
            // Camera work runs on the CallManager executor; after cleanup peerClient is null and
            // the request is dropped.
            client.executor.execute(new CameraSwitchTask(client));
        }
    }

    /**
     * Show list of contact to add phone to the call
     */
    @Override
    public void onAddCall() {
        pickPhone("addPhone");
    }

    @Override
    public void onCallClosed() {
        // SIP reports the close from its own thread, and cleanup touches views and receivers, so
        // it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cleanup();
            }
        });
    }

    @Override
    public void onToggleSpeaker() {
        AppRTCAudioManager manager = audioManager;
        if (manager != null) {
            // Marked as manual even when there are too few devices to switch, so automatic routing
            // stops after any tap.
            speakerManuallySet = true;
            // With fewer than two audio devices there is nothing to toggle between.
            if (manager.availableAudioDevices.size() >= 2) {
                // When speakerphone is allowed, the device with ordinal 0 becomes EARPIECE, the
                // one with ordinal 2 becomes SPEAKER_PHONE, and any other keeps the current
                // device; for example, an active device with ordinal 2 switches to SPEAKER_PHONE.
                if (manager.speakerphoneAllowed) {
                    int ordinal = manager.activeAudioDevice.ordinal();
                    manager.setAudioDevice(ordinal != 0
                            ? (ordinal != 2 ? manager.activeAudioDevice : AppRTCAudioManager.AudioDevice.SPEAKER_PHONE)
                            : AppRTCAudioManager.AudioDevice.EARPIECE);
                } else {
                    // When speakerphone is not allowed only the request flag flips, leaving the
                    // active device as it is.
                    manager.speakerRequested = !manager.speakerRequested;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 restarts the call; the result code and data are ignored, so a
        // cancelled result restarts it too.
        if (requestCode != 1) {
            return;
        }
        startCall(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up optional file logging and the foreground flag, picks the permissions the call
        // needs, and either starts at once or asks for permissions; for an already accepted call
        // it also starts a thread that waits for the peer connection.
        super.onCreate(savedInstanceState);

        // The call log setting is read directly from the settings store; the whole log block is
        // skipped when it is off.
        if (SettingsManagerImpl.getInstance().store.settings.get("settings_key_save_calllogs_to_file").getBooleanValue()) {
            if (isExternalStorageWritable()) {
                // Logs go to CalltoLogs/log under external storage, one file per screen named
                // logcat plus the current millisecond time, for example logcat1000.txt for time
                // 1000.
                File appDirectory = new File(Environment.getExternalStorageDirectory() + "/CalltoLogs");
                File logDirectory = new File(appDirectory + "/log");
                File logFile = new File(logDirectory, "logcat" + System.currentTimeMillis() + ".txt");

                Log.e("TESTY", appDirectory.getAbsoluteFile() + " " + logDirectory.getAbsolutePath());
                // create app folder
                if (!appDirectory.exists()) {
                    appDirectory.mkdir();
                }

                // create log folder
                if (!logDirectory.exists()) {
                    logDirectory.mkdir();
                }

                try {
                    // The first process clears the logcat buffer and the second writes this
                    // package's output to the file; logcatProcess ends up holding the writer,
                    // which finish() destroys. An IOException only prints a stack trace and the
                    // call goes on without a log.
                    logcatProcess = Runtime.getRuntime().exec("logcat -c");
                    logcatProcess = Runtime.getRuntime().exec("logcat -f " + logFile + " " + getPackageName());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                isExternalStorageReadable();
            }
        }

        // Marks the app as in the foreground under this class's simple name; onDestroy clears it
        // only in one case.
        VippieApplication.setForeground(true, getClass().getSimpleName());

        String[] perms;

        Intent intent = getIntent();
        // External calls ask only for the microphone even when video is requested; the camera is
        // requested only for non-external video calls.
        if (intent.getBooleanExtra("EXTRA_CALL_EXTERNAL", false)) {
            perms = new String[]{
                    "android.permission.RECORD_AUDIO"
            };
        } else if (getIntent().getBooleanExtra("EXTRA_CALL_VIDEO", false)) {
            perms = new String[]{
                    "android.permission.RECORD_AUDIO",
                    "android.permission.CAMERA"
            };
        } else {
            perms = new String[]{
                    "android.permission.RECORD_AUDIO"
            };
        }

        // The accepted flag must be read before start(), which passes it on to the call fragment.
        callAccepted = intent.getBooleanExtra(EXTRA_CALL_ACCEPTED, false);
        int notificationId = intent.getIntExtra("EXTRA_NOTIFICATION_ID", -1);
        // A notification id of 0 or more is cancelled only on Android P and later; finish() also
        // cancels the notification with id 14.
        if (notificationId >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.cancel(notificationId);
        }

        // If permissions are missing, request code 20 is used, so onPermissionsGranted starts the
        // call, while onPermissionsDenied finishes the screen.
        if (AppUtils.hasPermissions(this, perms)) {
            start(callAccepted);
        } else {
            AppUtils.requestPermissionsWithRationale(this,
                    "We require Microphone Permission.",
                    20,
                    perms);
        }

        // For an accepted call, a background thread waits for peerClient.peerConnection and then,
        // on the UI thread, calls onCallMediaStateChange for the fragment's active call with
        // false.
        if (callAccepted) {
            // Wait for the peer connection before updating the accepted call
            Runnable runnable2 = () -> {
                int attempt = 0;
                // The loop runs at most 99 times with 100 ms sleeps, about 9.9 s; it moves on
                // after that even if no peer connection appeared, and the UI step then checks
                // peerClient and callFragment for null.
                while (++attempt < 100) {
                    CallManager client = peerClient;
                    if (client != null && client.peerConnection != null) {
                        break;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(() -> {
                    if (peerClient != null && callFragment != null) {
                        onCallMediaStateChange(callFragment.activeCallId, false);
                    }
                });
            };
            Thread th = new Thread(runnable2);
            th.start();
        }
    }

    @Override
    public void onDestroy() {
        // The crash handler installed in start() is removed here.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Log.e("TESTY", "onDestroy w callactivity");
        Thread.setDefaultUncaughtExceptionHandler(null);
        BaseCallFragment fragment = callFragment;
        // The foreground flag is cleared only when the fragment was started as an activity and
        // this activity has no parent.
        if (fragment != null && fragment.startedAsActivity && getParent() == null) {
            VippieApplication.setForeground(false, getClass().getSimpleName());
        }

        // cleanup runs before the renderers are released; it sets both sink proxy targets to null,
        // so no frame reaches a released renderer.
        cleanup();
        if (bluetoothManager != null) {
            bluetoothManager.stop();
        }
        if (audioManager != null) {
            audioManager.stop(this);
            audioManager = null;
        }

        // The renderers are released and set to null after the audio has stopped.
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }

        // Static state is reset so getActivityClass no longer reports this screen and started
        // reads false.
        activeClass = null;

        started = false;
        if (callController != null) {
            callController.unregister();
            callController = null;
        }
        if (groupChatObserver != null) {
            getContentResolver().unregisterContentObserver(groupChatObserver);
            groupChatObserver = null;
        }

        // The push receiver exists only if a push call was created; it is unregistered without
        // changing the field.
        BroadcastReceiver receiver = pushCallReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        super.onDestroy();
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        // Candidate removals are forwarded to SIP on the UI thread, and dropped when sipClient is
        // already gone.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SipRTCClient client = sipClient;
                if (client != null) {
                    client.sendIceCandidatesRemoved(candidates);
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        String newIntentMessage = "onNewIntent " + intent.getData();
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            // An end-of-push intent hangs up the active call when its display name contains the
            // pushed display name, unless the call is in state 5 or 4; for example, an active call
            // shown as "Ann Lee" matches a pushed "Ann".
            if (intent.getBooleanExtra("EXTRA_END_PUSH_CALL", false)) {

                String displayName = intent.getStringExtra("EXTRA_CALL_DISPLAYNAME");
                intent.getStringExtra("EXTRA_CALL_NORMALIZEDNUMBER");
                intent.getStringExtra("EXTRA_CALL_USER");

                if (((AbstractSipCall) sipClient.getCallRegistry().getCall(peerClient.getActiveCallId()))
                        .uri.displayName.contains(displayName)) {
                    int state = ((AbstractSipCall) sipClient.getCallRegistry().getCall(peerClient.getActiveCallId())).state;

                    if (state != 5 && state != 4) {
                        disconnectCall(peerClient.getActiveCallId());
                    }
                }
            } else {
                // Any other intent with extras is turned into a call and added to the fragment;
                // createCallFromIntent may return null for a duplicate or a refused call.
                BaseCallFragment fragment = callFragment;
                if (fragment != null) {
                    fragment.addCall(createCallFromIntent(intent, false));
                }
            }

        }
        String action = intent.getAction();

        // The accept action from a push resumes the active call by clearing its hold.
        if (CALLING_PUSH_ACCEPT_ACTION.equals(action)) {
            BaseCallFragment fragment = callFragment;
            if (fragment instanceof CallFragment) {
                ((CallFragment) fragment).setCallHold(fragment.getActiveCall(), false);
            }
        } else if (CALLING_PUSH_DECLINE_ACTION.equals(action)) {
            // The decline action goes through the fragment's own call controller with the active
            // call's id.
            BaseCallFragment fragment = callFragment;
            if (fragment instanceof CallFragment) {
                final CallFragment callFragment = (CallFragment) fragment;
                ISipCall call = fragment.getActiveCall();
                callFragment.callController.onDeclineCall(((AbstractSipCall) call).callId);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied on
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        // Set before super.onResume so the foreground flag is on again whenever the screen comes
        // back.
        VippieApplication.setForeground(true, getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set after super.onStart; disconnectWithErrorMessage reads it to decide between a dialog
        // and an immediate cleanup.
        started = true;
        // The CPU monitor exists only on API 19 to 23 (see startCall); onStart resets and
        // reschedules it after onStop shut its executor down.
        CpuMonitor monitor = cpuMonitor;
        if (monitor != null) {
            monitor.reset();
            monitor.scheduleUpdates();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        // Capture stops on the executor whenever the screen is no longer visible.
        CallManager client = peerClient;
        if (client != null) {
            client.executor.execute(new CaptureStopTask(client));
        }

        // The monitor's scheduler is shut down and set to null, so no updates run while stopped.
        CpuMonitor monitor = cpuMonitor;
        if (monitor != null) {
            ScheduledExecutorService executor = monitor.executor;
            if (executor != null) {
                executor.shutdownNow();
                monitor.executor = null;
            }
        }
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        // Muting is ignored when there is no audio manager.
        AppRTCAudioManager manager = audioManager;
        if (manager != null) {
            manager.setMicrophoneMute(mute);
        }
    }

    /**
     * Capturer choice, first match wins: a video file given in VIDEO_FILE_AS_CAMERA, then Camera2
     * if the device supports it and the CAMERA2 extra (default true) allows it, else Camera1. Any
     * failure reports an error through disconnectWithErrorMessage and returns null.
     */
    public final VideoCapturer createCapturer() {
        VideoCapturer videoCapturer;
        String videoFileAsCamera = getIntent().getStringExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA");
        if (videoFileAsCamera != null) {
            try {
                videoCapturer = new FileVideoCapturer(videoFileAsCamera);
            } catch (IOException e) {
                disconnectWithErrorMessage("Failed to open video file for emulated camera");
                return null;
            }
        } else if (Camera2Enumerator.isSupported(this)
                && getIntent().getBooleanExtra("org.appspot.apprtc.CAMERA2", true)) {
            // Camera2 is used unless the device lacks support or the intent turns it off.
            Logging.d("CallRTCClient", "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(this));
        } else {
            Logging.d("CallRTCClient", "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(
                    getIntent().getBooleanExtra("org.appspot.apprtc.CAPTURETOTEXTURE", false)));
        }

        // No usable camera from either enumerator ends the call with an error.
        if (videoCapturer == null) {
            disconnectWithErrorMessage("Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    /**
     * Tears the whole call down and can be called more than once: each part is stopped only if
     * still present and then set to null, so a second call only sets the result again and finishes
     * if needed.
     */
    public final void cleanup() {
        started = false;
        // Sink targets are cleared first, so frames arriving during teardown are dropped instead
        // of drawn.
        remoteSinkProxy.setTarget(null);
        localSinkProxy.setTarget(null);
        // Drops a pending connectivity check that would otherwise run after teardown.
        callHandler.removeMessages(3);
        SipRTCClient client = sipClient;
        if (client != null) {
            client.disconnect();
            sipClient = null;
        }
        // Peer teardown is queued on the executor, behind any peer work already queued; peerClient
        // is set to null at once, so later UI callbacks see no client.
        CallManager manager = peerClient;
        if (manager != null) {
            manager.executor.execute(new SessionTeardown(manager));
            peerClient = null;
        }
        if (audioManager != null) {
            audioManager.stop(this);
            audioManager = null;
        }
        if (phoneStateReceiver != null) {
            unregisterReceiver(phoneStateReceiver);
            phoneStateReceiver = null;
        }
        if (screenController != null) {
            screenController.stop();
            screenController = null;
        }
        // The result is RESULT_OK only for a call that reached ICE connection without an error.
        if (iceConnected && !errorOccurred) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        // A plain call screen finishes, unless it is already finishing; a subclass that returns
        // false from isCallScreen stays open and gets onEndRequested.
        if (!isCallScreen()) {
            onEndRequested();
        } else if (!isFinishing()) {
            finish();
        }
    }

    public void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) return; // BaseActivity.onCreate calls this before start() sets the layout
        setSupportActionBar(toolbar);
        // The action bar starts hidden; the back stack listeners show it only while a picker is
        // open.
        getSupportActionBar().hide();
        ActionBarView actionBarView = (ActionBarView) findViewById(R.id.toolbar_header_view);
    }

    /**
     * Starts an outgoing call unless the contact's default phone has its verified flag set. In
     * that case a dialog is shown (skipped when context is null) and no call starts.
     */
    public static void startOutgoingCall(Context context, SipFormattedUri sipUri, Contact contact, boolean enableVideo) {
        boolean isNumberBlocked = false;
        if (contact != null && contact.getDefaultPhone() != null) {
            isNumberBlocked = contact.getDefaultPhone().verified;
        }

        if (isNumberBlocked) {
            if (context != null) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.blocked_calls_title)
                        .setMessage(context.getString(R.string.blocked_calls_body))
                        .setPositiveButton(context.getString(R.string.button_ok),
                                new DismissDialogListener())
                        .show();
            }
            return;
        }

        // The intent from createCallIntent reorders an existing call screen to the front instead
        // of always making a new one.
        context.startActivity(createCallIntent(context, sipUri, contact, enableVideo));
    }

    @Override
    public void onSendDtmf(final String tones) {
        // Tones are queued on the executor from the UI thread; peerClient must be non-null when
        // this runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CallManager client = peerClient;
                client.executor.execute(new DtmfSendTask(client, tones));
            }
        });
    }

    @Override
    public void onDisconnectAll() {
        // Closes the whole peer client; onHangUp queues this after the hangup task.
        if (peerClient != null) {
            peerClient.close(false);
        }
    }

    @Override
    public void onAnswerCall(boolean video) {
        // prepareAnswer builds the answer on the peer side, and its result is passed to answerCall
        // as the call id.
        sipClient.answerCall(peerClient.prepareAnswer(video), video);
    }

    /**
     * The parameter is not used; the call is built from the activity's intent with invoke true, so
     * an incoming call also arms the 60 s timeout, and it is handed to the fragment as the "call"
     * argument.
     */
    public void createCallFragment(ISipCall call) {
        ISipCall intentCall = createCallFromIntent(getIntent(), true);
        CallFragment fragment = new CallFragment();
        if (intentCall != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("call", intentCall);
            fragment.setArguments(bundle);
        }
        // Starts as not accepted; startCall sets it to true afterwards when the call was accepted
        // from a notification.
        fragment.callAccepted = false;
        callFragment = fragment;
    }

    @Override
    public void onRejectCall(int callId) {
        // Rejection is dropped once sipClient has been cleared.
        if (sipClient != null) {
            sipClient.rejectCall(callId);
        }
    }

    @Override
    public void onCallMediaStateChanged(final ISipCall call) {
        // Video directions are persisted; unless the speaker was set by hand, audio-only calls go
        // to the earpiece and calls with video in either direction go to the speakerphone.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbstractSipCall sipCall = (AbstractSipCall) call;
                boolean isLocalVideoActive = sipCall.localVideo;
                boolean isRemoteVideoActive = sipCall.remoteVideo;
                String message = "onCallMediaStateChanged videoLocalEnable:" +
                        isLocalVideoActive + " videoRemoteEnable:" + isRemoteVideoActive;
                // Update video views.
                updateVideoViews(isLocalVideoActive, isRemoteVideoActive, true);
                if (!speakerManuallySet) {
                    AppRTCAudioManager manager = audioManager;
                    if (manager != null) {
                        if (!isLocalVideoActive && !isRemoteVideoActive) {
                            manager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
                        } else {
                            audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * External URIs go through startExternalCall, which never enables video; others start an
     * ordinary outgoing call.
     */
    public static void startCallActivity(Activity activity, SipFormattedUri sipUri, Contact contact, boolean isVideoEnabled) {
        if (sipUri.external) {
            startExternalCall(activity, sipUri, contact);
        } else {
            startOutgoingCall(activity, sipUri, contact, isVideoEnabled);
        }
    }

    /**
     * Repoints both sink proxies and sets mirroring so the renderer showing the local feed is the
     * mirrored one. For true, local goes fullscreen and remote to the pip, with fullscreen
     * mirrored; for false, the reverse.
     */
    public final void setSwappedFeeds(boolean isSwappedFeeds) {
        Logging.d("CallRTCClient", "setSwappedFeeds: " + isSwappedFeeds);
        feedsSwapped = isSwappedFeeds;
        localSinkProxy.setTarget(isSwappedFeeds ? fullscreenRenderer : pipRenderer);
        remoteSinkProxy.setTarget(isSwappedFeeds ? pipRenderer : fullscreenRenderer);
        fullscreenRenderer.setMirror(isSwappedFeeds);
        pipRenderer.setMirror(!isSwappedFeeds);
    }

    @Override
    public void onConference() {
        // A conference is built only from held calls: if the active call is already on hold it
        // starts at once, otherwise hold is requested and createConference runs once LOCAL_HOLD is
        // reached.
        if (this.sipClient.isOnHold(this.peerClient.getActiveCallId())) {
            createConference();
        } else {
            this.peerClient.setLocalHold(true);
            this.peerClient.runAfterCallState(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
                @Override
                public void run() {
                    createConference();
                }
            });
        }
    }

    /**
     * Three cases: with a peer connection and a local stream, a HangupTask is queued for this
     * call. Without one, cleanup runs only if this call is the active one or no call is active (id
     * -1), and other ids are left alone. With no peer client at all, cleanup runs directly.
     */
    public void disconnectCall(final int callId) {
        String message = "disconnect for callId:" + callId;
        if (peerClient != null) {
            if (peerClient.peerConnection != null && peerClient.localStream != null) {
                CallManager client = peerClient;
                client.executor.execute(new HangupTask(client, callId));
            } else if (peerClient.getActiveCallId() == callId || peerClient.getActiveCallId() == -1) {
                cleanup();
            }
        } else {
            cleanup();
        }
    }

    @Override
    public void onUpdateCallVideo(int callId, boolean enabled) {
        // Video changes are dropped after cleanup.
        SipRTCClient client = sipClient;
        if (client != null) {
            client.updateCallVideo(callId, enabled);
        }
    }

    /**
     * Same routing as the overload above, with no contact.
     */
    public static void startCallActivity(Activity activity, SipFormattedUri sipUri, boolean isVideoEnabled) {
        if (sipUri.external) {
            startExternalCall(activity, sipUri, null);
        } else {
            startOutgoingCall(activity, sipUri, null, isVideoEnabled);
        }
    }

    /**
     * Builds the call UI after start(): white backgrounds until video arrives, sinks aimed local
     * to pip and remote to fullscreen, the call and stats fragments with the intent extras as
     * arguments, the CPU monitor where supported, and the proximity controller. It returns early,
     * with an error log, when start() has not created sipClient.
     */
    public final void startCall(boolean callAccepted) {
        if (sipClient == null) {
            Log.e("CallRTCClient", "AppRTC client is not allocated for a call.");
            return;
        }
        connectStartTime = System.currentTimeMillis();
        getString(R.string.connecting_to, roomConnectionParameters.roomUrl);

        // The white backgrounds cover the video surfaces; updateVideoViews clears them once video
        // flows.
        pipRenderer.setBackgroundResource(R.color.white);
        fullscreenRenderer.setBackgroundResource(R.color.white);
        proximityHider = (FrameLayout) findViewById(R.id.proximity_hider);
        localSinkProxy.setTarget(pipRenderer);
        remoteSinkProxy.setTarget(fullscreenRenderer);

        statsFragment = new StatsFragment();
        // The new call fragment's intent call is built with invoke true, so a duplicate incoming
        // call is rejected here and the fragment gets no call argument.
        createCallFragment(null);
        // The cast holds because createCallFragment always builds a CallFragment.
        if (callAccepted) {
            ((CallFragment) callFragment).callAccepted = true;
        }

        // The CPU monitor is created only on API 19 up to, but not including, 24; elsewhere
        // cpuMonitor stays null and the stats view shows no CPU line.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.KITKAT && sdkVersion < Build.VERSION_CODES.N) {
            cpuMonitor = new CpuMonitor(this);
            statsFragment.cpuMonitor = cpuMonitor;
        }

        Bundle bundle = getIntent().getExtras();
        FragmentTransaction supportFragmentTransaction = getSupportFragmentManager().beginTransaction();
        supportFragmentTransaction.add(R.id.call_fragment_container,
                callFragment, CALLING_MAIN_FRAGMENT);
        // commitAllowingStateLoss lets the add go through even after the state was saved, at the
        // cost of it being lost on restore.
        supportFragmentTransaction.commitAllowingStateLoss();

        // The commit is asynchronous, so the arguments can still be filled here; putAll merges the
        // intent extras into the bundle that already holds the "call" parcelable.
        if (callFragment.getArguments() == null) {
            callFragment.setArguments(bundle);
        } else {
            callFragment.getArguments().putAll(bundle);
        }
        if (statsFragment.getArguments() == null) {
            statsFragment.setArguments(bundle);
        } else {
            statsFragment.getArguments().putAll(bundle);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // This second listener uses getActionBar(), the framework action bar, which is checked for
        // null, next to the support action bar handled by the listener from start().
        FragmentManager.OnBackStackChangedListener listener = new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            screenController.stop();
                            if (getActionBar() != null) {
                                getActionBar().show();
                            }
                        } else {
                            screenController.start();
                            if (getActionBar() != null) {
                                getActionBar().hide();
                            }
                        }
                    }
                });
            }
        };
        // Register the back stack listener directly on the fragment manager
        fragmentManager.addOnBackStackChangedListener(listener);

        // If cleanup already set screenController to null, a new controller is only created here;
        // updateVideoViews or the back stack listener starts it later.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (screenController != null) {
                    screenController.start();
                } else {
                    Context context = asContext();
                    screenController = new ProximityController(context, new Runnable() {
                        @Override
                        public void run() {
                            updateBrightness();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs from onIceConnected on the UI thread, and only while a peer client exists and no error
     * occurred. It starts audio (speaker on for video), sets ACTIVE mode, hides the controls for
     * video calls, turns stats on every 1000 ms, moves the remote feed to fullscreen and cancels
     * the incoming-call timeout.
     */
    public final void onCallConnected(final boolean videoCall) {
        Log.i("CallRTCClient", "Call connected: delay=" + (System.currentTimeMillis() - connectStartTime) + "ms");

        if (peerClient != null && !errorOccurred) {
            // For video calls the controls are hidden at once through showCallControls(false,
            // true), which also re-arms the 15 s hide message.
            if (videoCall) {
                audioManager.start(this, true);
                setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE, true, null);
                showCallControls(false, true);
            } else {
                audioManager.start(this, false);
                setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE, true, null);
            }

            peerClient.enableStatsEvents(true, 1000);
            // False moves the remote feed to fullscreen and the local feed into the pip, undoing
            // the swap start() made.
            setSwappedFeeds(false);
            // Message 4 is the 60 s timeout armed for incoming calls; a connected call must not be
            // torn down by it.
            callHandler.removeMessages(4);
            return;
        }
        Log.w("CallRTCClient", "Call is connected in closed or error state");
    }

    /**
     * Builds the launch intent from a SIP URI: host, external flag, display name, normalized
     * number and user go into extras that createCallFromIntent reads back. EXTRA_CALL_TYPE 1 means
     * start() starts audio at once and no incoming-call checks or timeout apply.
     */
    public static Intent createCallIntent(Context context, SipFormattedUri sipUri, Contact contact, boolean withVideo) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", 640);
        intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", 360);
        // Reorders an existing call screen to the front, where onNewIntent adds the call instead
        // of a second screen starting.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        boolean external = sipUri.external;
        String displayName = sipUri.displayName;
        String normalizedNumber = sipUri.normalizedNumber;
        String user = sipUri.getUser();

        intent.putExtra("EXTRA_CALL_HOST", sipUri.host);

        intent.putExtra("EXTRA_CALL_EXTERNAL", external);
        intent.putExtra("EXTRA_CALL_DISPLAYNAME", displayName);
        intent.putExtra("EXTRA_CALL_NORMALIZEDNUMBER", normalizedNumber);
        intent.putExtra("EXTRA_CALL_USER", user);

        intent.putExtra("contact", contact);
        intent.putExtra("EXTRA_CALL_VIDEO", withVideo);
        intent.putExtra("EXTRA_CALL_TYPE", 1);
        return intent;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {
        // Only request 20, the one onCreate sends, starts the call.
        if (requestCode == 20) {
            start(callAccepted);
        }
    }

    @Override
    public boolean isMicrophoneMuted() {
        // With no audio manager the microphone is reported muted.
        AppRTCAudioManager manager = audioManager;
        if (manager != null) {
            return manager.audioManager.isMicrophoneMute();
        }
        return true;
    }

    // Report a critical error once, either in a dialog or by ending the call.
    public final void disconnectWithErrorMessage(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CallActivity activity = CallActivity.this;
                // The flag is checked and set on the UI thread, so only the first of several
                // errors is ever reported.
                if (!errorOccurred) {
                    errorOccurred = true;
                    String message = errorMessage;
                    // In a visible, interactive run the user sees a dialog whose button ends the
                    // call through CancelCallListener; otherwise the error is logged and cleanup
                    // runs at once.
                    if (!commandLineRun && started) {
                        new AlertDialog.Builder(activity)
                                .setTitle(getText(R.string.channel_error_title))
                                .setMessage(message)
                                .setCancelable(false)
                                .setNeutralButton(R.string.ok,
                                        new CancelCallListener(activity))
                                .create()
                                .show();
                    } else {
                        Log.e("CallRTCClient", "Critical error: " + message);
                        cleanup();
                    }
                }
            }
        });
    }

    @Override
    public void onAcceptCall(int callId, boolean video) {
        // Answers with the given call id directly; onAnswerCall instead asks the peer client to
        // prepare the answer first.
        sipClient.answerCall(callId, video);
    }

    /**
     * Runs on the UI thread once signaling is up. It creates the capturer, queues peer connection
     * creation on the executor after the factory task from start(), and then either creates an
     * offer when this side is the initiator or queues the received offer.
     */
    public final void onConnectedToRoomInternal(RtcSignaling.SignalingParameters params) {
        long delta = System.currentTimeMillis() - connectStartTime;
        signalingParameters = params;
        String message = "Creating peer connection, delay=" + delta + "ms";
        // The capturer is created on the UI thread before queuing; on failure it is null and an
        // error is already being reported.
        VideoCapturer videoCapturer = createCapturer();

        // Fields are copied into locals so the queued task uses the values of this moment, not
        // whatever the fields hold when it runs.
        CallManager client = this.peerClient;
        VideoSinkProxy localSink = this.localSinkProxy;
        List<VideoSink> sinks = remoteSinks;
        RtcSignaling.SignalingParameters currentParameters = signalingParameters;
        int localCallId = params.localCallId;
        List<PeerConnection.IceServer> iceServers = params.iceServers;
        boolean videoEnabled = params.videoEnabled;
        boolean externalCall = currentParameters.externalCall;
        // The factory is built on the client executor, so it is looked for there, after that task.
        client.executor.execute(() -> {
            // If the factory is missing when the task runs, nothing is created and only an error
            // is logged.
            if (client.peerConnectionFactory == null) {
                Log.e("PCRTCClient", "Creating peer connection without initializing factory.");
            } else {
                Log.e("PCRTCClient", "Creating peer connection createPeerConnection method.");
                client.signalingParameters = currentParameters;
                client.localRender = localSink;
                client.remoteSinks = sinks;
                client.videoCapturer = videoCapturer;
                new PeerConnectionCreateTask(client, localCallId, iceServers, videoEnabled, externalCall).run();
            }
        });

        if (params.initiator) {
            peerClient.createOffer(true, false);
        } else if (params.offerSdp != null) {
            Log.e("QWEQWE", "asdadada");
            CallManager manager = peerClient;
            // A remote offer that came with the room parameters is applied on the executor with
            // the offer's own call id and false as the last flag.
            manager.executor.execute(new RemoteSdpTask(manager, params.offerSdp, params.offerCallId, false));
        }
    }

    @Override
    public void onDelayedHangUp(int callId) {
        // DisconnectRunnable runs on the UI thread and sends the BYE 200 ms later.
        runOnUiThread(new DisconnectRunnable(this, callId));
    }

    @Override
    public void onDelayedRemoteVideo(int callId, boolean mute) {
        // MuteRunnable likewise applies the remote video change 200 ms later.
        runOnUiThread(new MuteRunnable(this, callId, mute));
    }

    @Override
    public void onChannelError(String message) {
        // Channel errors go through the one-time error report.
        disconnectWithErrorMessage(message);
    }

    public static void startExternalCall(Activity activity, SipFormattedUri sipUri, Contact contact) {
        // Marks the caller's URI object as external before launching; external calls start without
        // video.
        sipUri.external = true;
        ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).isFeatureEnabled();
        launchExternalCall(activity, sipUri, contact);
    }

    /**
     * Launches a call screen for the URI with video off, flagging the URI external first.
     */
    public static void launchExternalCall(Context context, SipFormattedUri sipUri, Contact contact) {
        sipUri.external = true;
        context.startActivity(createCallIntent(context, sipUri, contact, false));
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        // Request code 99 is ignored here; any other denial shows the app settings dialog when a
        // permission was permanently denied, then finishes, since the call cannot run without it.
        if (requestCode != 99) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, permissions)) {
                new AppSettingsDialog.Builder(this).build().show();
            }
            finish();
        }
    }

    @Override
    public boolean onRemoteDescription(int callId, SessionDescriptionParser sdp) {
        // Returns false when there is no peer client, or when an offer cannot move the call to
        // UPDATE; answers need no state change.
        if (peerClient == null) {
            Log.e("CallRTCClient", "Received remote SDP for non-initilized peer connection.");
            return false;
        }
        if (SessionDescription.Type.OFFER.equals(sdp.getType())
                && !peerClient.changeCallState(callId, PeerConnection.CallState.UPDATE)) {
            return false;
        }
        CallManager client = peerClient;
        // Accepted descriptions are applied on the executor with true as the last flag, unlike the
        // initial offer path, which passes false.
        client.executor.execute(new RemoteSdpTask(client, sdp, callId, true));
        return true;
    }

    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        // Only the fullscreen renderer's scaling changes; the pip keeps aspect-fit.
        fullscreenRenderer.setScalingType(scalingType);
    }

    @Override
    public void onContactSelected(SipUri uri, boolean video, Contact contact) {
        // The picker is removed and the action bar hidden before the pick is acted on.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CALLING_POST_FRAGMENT);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
        getSupportActionBar().hide();
        // pendingAction must have been set by pickPhone; "addPhone" adds a new outgoing call and
        // "transferPhone" transfers the call saved by onTransferCall.
        if (pendingAction.equals("addPhone")) {
            CallManager client = peerClient;
            if (client != null) {
                // Adding a call requires the active call on hold: if held, a new call of type 1
                // with id -1 is created at once, otherwise hold is requested and CallDialRunnable
                // dials after LOCAL_HOLD.
                if (sipClient.isOnHold(client.getActiveCallId())) {
                    createCall(-1, uri, null, 1, video);
                } else {
                    peerClient.setLocalHold(true);
                    peerClient.runAfterCallState(PeerConnection.CallState.LOCAL_HOLD.name(),
                            new CallDialRunnable(this, uri, video));
                }
            }
        } else if (pendingAction.equals("transferPhone")) {
            // The default of -1 and any negative id mean no call was marked for transfer, so
            // nothing happens.
            int callId = getIntent().getIntExtra("callIdForTransfer", -1);
            if (callId >= 0) {
                // attended true makes makeCall hang up the transferred call 2000 ms after the
                // transfer is sent.
                makeCall(Integer.valueOf(callId), uri, true);
            }
        }
    }

    @Override
    public void onIceConnected(final boolean videoCall) {
        // The delay is measured on the callback thread before posting, so UI thread wait time is
        // not counted.
        final long delta = System.currentTimeMillis() - connectStartTime;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logMessage("ICE connected, delay=" + delta + "ms");
                // Set before onCallConnected, because showCallControls inside it does nothing
                // until ICE is connected.
                iceConnected = true;
                onCallConnected(videoCall);
                // The base class always removes the queued stats timer messages, found by their
                // token, after the connect handling; subclasses can keep them by overriding
                // shouldCancelStatsTimer.
                if (peerClient != null && shouldCancelStatsTimer()) {
                    TaskQueue queue = peerClient.executor;
                    String simpleName = CallManager.StatsTimerTask.class.getSimpleName();
                    queue.handler.removeCallbacksAndMessages(simpleName);
                }
            }
        });
    }

    @Override
    public void onNewCall(final ISipCall call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A call arriving before the fragment is attached is not added and is not kept for
                // later.
                if ((callFragment != null) && callFragment.isAdded()) {
                    callFragment.addCall(call);
                }
            }
        });
    }

    /**
     * Puts the active call on hold when a native phone call goes off-hook and resumes it
     * afterwards; hold is only changed when it differs from the active call's current state, so
     * repeated events do nothing.
     */
    public static void holdForNativeCall(CallActivity activity, boolean hold) {
        CallManager client = activity.peerClient;
        if (client != null && hold != activity.sipClient.isOnHold(client.getActiveCallId())) {
            activity.peerClient.setLocalHold(hold);
        }
    }

    public void makeCall(final Integer callId, final SipUri uri, final boolean attended) {
        // Transfers need a peer client; with none the request is dropped.
        if (peerClient != null) {
            if (sipClient.isOnHold(callId.intValue())) {
                sipClient.transferCall(callId.intValue(), uri);
                // Disconnect the transferred call after a delay
                if (attended) {
                    disconnectDelayed(callId.intValue(), 2000L);
                }
            } else {
                // A transfer is sent only while the call is on local hold, so hold is requested
                // first and the transfer waits for LOCAL_HOLD. The hold offer goes out on the UI
                // thread (onLocalDescription), so the transfer is queued there after it.
                peerClient.setLocalHold(true);
                peerClient.runAfterCallState(PeerConnection.CallState.LOCAL_HOLD.name(), () -> runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sipClient.transferCall(callId.intValue(), uri);
                        // Disconnect the transferred call after a delay
                        if (attended) {
                            disconnectDelayed(callId.intValue(), 2000L);
                        }
                    }
                }));
            }
        }
    }

    // Disconnect call with some delay.
    public void disconnectDelayed(int currentCallId, long delay) {
        String message = "disconnect after: " + delay + " for callId:" + currentCallId;
        CallManager client = peerClient;
        if (client != null) {
            // The hangup runs on the executor after the delay, so it is ordered with other peer
            // work.
            client.executor.executeDelayed(delay, new ScheduledHangupTask(client, currentCallId));
        }
    }

    @Override
    public void onCallIdChanged(final int oldCallId, final int newCallId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callFragment != null && callFragment.isAdded()) {
                    BaseCallFragment fragment = callFragment;
                    ISipCall call = fragment.calls.remove(Integer.valueOf(oldCallId));
                    if (call != null) {
                        fragment.calls.put(newCallId, call);
                        if (oldCallId == fragment.activeCallId) {
                            fragment.activeCallId = newCallId;
                        }
                        fragment.onCallsChanged();
                    }
                }
            }
        });
    }

    /**
     * Applies the video directions to the screen. With no video in either direction, the white
     * backgrounds and the proximity sensor are on and the controls stay shown. With any video, the
     * backgrounds are cleared, the sensor is off and the controls hide after 15 s. Only persist
     * true stores the directions.
     */
    public final void updateVideoViews(boolean local, boolean remote, boolean persist) {
        String message = "updateVideoViewsToMediaDirections videoLocalEnable:" + local + " videoRemoteEnable:" + remote
                + " storeStates: " + persist;
        if (!local && !remote) {
            SurfaceView pipView = pipRenderer;
            if (pipView != null) {
                pipView.setBackgroundResource(R.color.white);
                fullscreenRenderer.setBackgroundResource(R.color.white);
            }
            // showCallControls does nothing before ICE connects, so early calls here only change
            // backgrounds and the sensor.
            showCallControls(true, false);
            // The controller may be null after cleanup or before start(); a new one is made so the
            // sensor can run.
            if (screenController == null) {
                screenController = new ProximityController(this, new Runnable() {
                    @Override
                    public void run() {
                        updateBrightness();
                    }
                });
            }
            screenController.start();
        } else {
            showCallControls(true, true);
            pipRenderer.setBackgroundResource(0);
            fullscreenRenderer.setBackgroundResource(0);
            if (screenController == null) {
                screenController = new ProximityController(this, new Runnable() {
                    @Override
                    public void run() {
                        updateBrightness();
                    }
                });
            }
            screenController.stop();
        }
        // The fragment's video mode is on when either side has video, and the second flag tells it
        // whether the remote side has video.
        if ((callFragment != null) && callFragment.isAdded()) {
            callFragment.setVideoMode(local || remote, remote);
        }
        // Calls made with persist false, during hold, leave the saved values for the restore in
        // onSessionStateChanged.
        if (persist) {
            savedLocalVideo = local;
            savedRemoteVideo = remote;
        }
    }

    @Override
    public void onMessagePicked(SipUri uri, Contact contact) {
        // Opens the messages screen for the picked URI.
        startActivity(MessagesFragmentActivity.createIntent
                (this, uri, null));
    }

    // Intent based creation of call. Check type of intent and basing on it create one of call types.
    public ISipCall createCallFromIntent(Intent intent, boolean invoke) {
        // A switch on a null String throws, so a missing type is replaced with the empty string,
        // which goes to the default branch.
        if (intent.getType() == null) {
            intent.setType("");
        }

        Contact contact = null;
        SipUri uri = null;
        boolean videoEnabled = false;
        boolean isExternalCall;
        int callId = -1;
        int type;
        switch (intent.getType()) {
            // Contact data rows: the row from intent.getData() gives the contact id in column 0
            // and the phone fields in columns 1, 2, 4 and 5. The ".out" type makes the call
            // external and the video type turns video on. If the query returns nothing, uri and
            // contact stay null.
            case "vnd.android.cursor.item/vnd.com.netlive.pbx.phone.out":
            case "vnd.android.cursor.item/vnd.com.netlive.pbx.phone":
            case "vnd.android.cursor.item/vnd.com.netlive.pbx.video":
                isExternalCall = "vnd.android.cursor.item/vnd.com.netlive.pbx.phone.out".equals(intent.getType());
                videoEnabled = "vnd.android.cursor.item/vnd.com.netlive.pbx.video".equals(intent
                        .getType());
                Cursor cursor = getContentResolver().query(intent.getData(), ContactOperationBuilder.PROJECTION,
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        ContactRepositoryRef contactsRepository = StringUtil.provider;
                        Long contactId = cursor.getLong(0);
                        contact = ((ContactsDao) contactsRepository).getContactById(contactId);
                        uri = new Phone(cursor.getString(2), cursor.getString(1),
                                cursor.getInt(4), cursor.getString(5),
                                isExternalCall);
                    }
                    cursor.close();
                }
                // Calls opened from contact rows are always type 1, so the duplicate and timeout
                // checks below do not apply.
                type = 1;
                break;
            default:
                // Extras path: the URI is built from the host, user and display name written by
                // createCallIntent or by the code that reports incoming calls.
                isExternalCall = intent.getBooleanExtra("EXTRA_CALL_EXTERNAL",
                        false);
                String displayName = intent.getStringExtra("EXTRA_CALL_DISPLAYNAME");
                String uriHost = intent.getStringExtra("EXTRA_CALL_HOST");
                String uriUser = intent.getStringExtra("EXTRA_CALL_USER");

                type = intent.getIntExtra("EXTRA_CALL_TYPE", 1);
                String user;
                // For an external incoming call (type 0), a user with more than 5 characters once
                // runs of '/' are removed is normalized, and the raw value becomes the display
                // name; for example, "12345" is kept as is, while "123456" is normalized.
                if (isExternalCall && type == 0) {
                    if (uriUser.replaceAll("/+", "").length() > 5) {
                        user = MyFirebaseMessagingService.PushUtils.normalizeNumber(uriUser);
                        displayName = uriUser;
                    } else {
                        user = uriUser;
                        displayName = user;
                    }
                } else {
                    user = uriUser;
                }
                uri = new SipUri(user, uriHost, 5060, displayName, "");
                uri.external = isExternalCall;
                // The call id defaults to -1 when the intent carries none.
                callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
                contact = (Contact) intent.getParcelableExtra("contact");
                videoEnabled = intent.getBooleanExtra("EXTRA_CALL_VIDEO", false);
                // Incoming call: reject it if a call with the same number already exists
                if (type == 0) {
                    // A second incoming call from a URI that already has a call is rejected and no
                    // call object is created.
                    if (sipClient != null && sipClient.hasCallWithUri(uri)) {
                        final String e1 = "Incoming call with this number already exist. Reject call id:" +
                                callId +
                                " uri:" + uri;
                        onRejectCall(callId);
                        return null;
                    }
                    // Only invoke true arms the 60 s timeout, message 4, which onCallConnected
                    // cancels.
                    if (invoke) {
                        callHandler.sendEmptyMessageDelayed(4, 60000L);
                    }
                }
                // Incoming push call: ignore it if a call with the same number already exists
                if (type == 2) {
                    // A duplicate push call is ignored without rejecting anything, since no SIP
                    // call id exists for it yet.
                    if (sipClient != null && sipClient.hasCallWithUri(uri)) {
                        final String e1 = "Incoming push call with this number already exist id:" +
                                callId +
                                " uri:" + uri;
                        return null;
                    }
                    if (invoke) {
                        callHandler.sendEmptyMessageDelayed(4, 60000L);
                    }
                }
                break;
        }

        final String e1 = "createContentCallFromIntent new call id:" +
                callId +
                " uri:" + uri +
                " callType:" + type;
        // Intent is new push call
        if (type == 2) {
            // The cancel receiver is registered once, for the first push call, and kept until
            // onDestroy.
            if (pushCallReceiver == null) {
                pushCallReceiver = new PushCanceledReceiver();
                registerReceiver(pushCallReceiver, new IntentFilter(CALLING_PUSH_CANCEL));
            }
            // Push calls become ParkingSipCall objects carrying the push header, without the
            // canCreateCall check that createCall applies.
            return createPushCall(uri, videoEnabled,
                    intent.getStringExtra("calling.push.header"));
        }
        // Types 0, 1 and any other value go through createCall.
        return createCall(callId, uri, contact, type, videoEnabled);
    }

    @Override
    public void onCallTransferred(final int callId) {
        // A transferred call is shown as active and held.
        runOnUiThread(() -> {
            if (callFragment != null && callFragment.isAdded()) {
                callFragment.updateSessionState(true, callId, true);
            }
        });
    }

    // Create a call for an incoming push
    public final ISipCall createPushCall(SipUri uri, boolean videoEnabled, String headerId) {
        Log.e("CallActivity", "createpushcall");

        // The contact is looked up by display name, or by user when the display name is empty.
        String name = uri.displayName;
        if (TextUtils.isEmpty(name)) {
            name = uri.getUser();
        }
        Contact contact = ((ContactsDao) StringUtil.provider).getContactByNumber(name, false);

        ParkingSipCall call = new ParkingSipCall(uri, contact, 2, headerId, videoEnabled);
        // The call is registered with sipClient before the caller adds it to the UI.
        sipClient.addCall(call);
        return call;
    }

    // Create a sip call in incoming or outgoing state
    public ISipCall createCall(int callId, SipUri uri, Contact contact, int callType, boolean videoEnabled) {
        Log.e("CallActivity", "createcall przed if");
        // When sipClient does not allow the call, showNoActiveCall finishes the screen and null is
        // returned.
        if (sipClient.canCreateCall(callId, callType)) {
            Log.e("CallActivity", "createcall po if");
            // Contact is not always provided when call is created
            if (contact == null) {
                String name = uri.displayName;
                if (TextUtils.isEmpty(name)) {
                    name = uri.getUser();
                }
                contact = ((ContactsDao) StringUtil.provider).getContactByNumber(name, false);
            }

            // A number that is the contact's app number is not external
            if (contact != null) {
                // If one of the contact's app numbers matches the URI user, the call is treated as
                // internal, even if the URI came in flagged external.
                for (Phone phone : contact.getPhoneList()) {
                    // One internal phone with the same user is enough; later phones cannot set the
                    // flag back to true.
                    if (!phone.external && phone.getUser().equals(uri.getUser())) {
                        uri.external = false;
                    }
                }
            }
            SipCall call;
            // Users starting with CONFERENCE_PREFIX get a ConferenceCall; all others get a plain
            // SipCall.
            if (uri.getUser().startsWith(CONFERENCE_PREFIX)) {
                call = new ConferenceCall(callId, uri, contact, callType, videoEnabled);
            } else {
                call = new SipCall(callId, uri, contact, callType, videoEnabled);
            }
            sipClient.addCall(call);
            return call;
        }
        Log.e("CallActivity", "createcall not allowed");
        showNoActiveCall();
        return null;
    }

    /**
     * Set audio mode for connection.
     */
    public final void setAudioMode(final AppRTCAudioManager.AudioMode mode, final boolean enabled, final SipUri uri) {
        // Audio modes are ignored when no audio manager exists.
        AppRTCAudioManager manager = audioManager;
        if (manager != null) {
            manager.setAudioMode(mode, enabled, uri);
        }
    }

    @Override
    public VideoCapturer createVideoCapturer(boolean uiLandscape) {
        // The orientation hint is ignored; the same capturer choice is used either way.
        return createCapturer();
    }

    @Override
    public void onRemoteOffer(final int callId, final SessionDescriptionParser sdpContext) {
        // Replaces the signaling parameters for a new offer with initiator false, keeping the ICE
        // servers, local call id and external flag, so onConnectedToRoomInternal must have set
        // them first.
        runOnUiThread(() -> {
            RtcSignaling.SignalingParameters previous = signalingParameters;
            signalingParameters = new RtcSignaling.SignalingParameters(
                    previous.iceServers, false,
                    previous.localCallId, callId, false, sdpContext,
                    previous.externalCall);
            CallManager client = peerClient;
            // The last flag is true when the offer is for a call other than the active one.
            client.setRemoteDescription(callId, sdpContext, client.getActiveCallId() != callId);
        });
    }

    public final VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        // Front-facing cameras are tried first, then the others; the first capturer that is not
        // null wins, and null comes back if none can be made.
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d("CallRTCClient", "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d("CallRTCClient", "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d("CallRTCClient", "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d("CallRTCClient", "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Null makes createCapturer report "Failed to open camera".
        return null;
    }

    @Override
    public void onConnectedToRoom(final RtcSignaling.SignalingParameters params) {
        // Signaling calls back off the UI thread; room setup touches views and fields, so it is
        // posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnectedToRoomInternal(params);
            }
        });
    }

    @Override
    public void onVideoUpgradeRequest(final int callId, final boolean accept) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Video requests are acted on only while the call is in state 5; accepting turns
                // video on, while refusing answers the request with video off.
                if (sipClient.getCallState(callId) == 5) {
                    if (accept) {
                        sipClient.acceptVideo(callId, true);
                    } else {
                        sipClient.answerCall(callId, false);
                    }
                }
            }
        });
    }

    @Override
    public void onLocalDescription(final int callId, final PeerConnection.CallState state,
                                   final SessionDescription description) {
        // Each local description is sent over SIP first, then the state's ordinal picks the SIP
        // step: 0 sends INVITE, 1 ACCEPT, 2 UPDATE, 4 BYE, and 8 re-applies the stored remote
        // description. Other states only send the description.
        runOnUiThread(() -> {
            if (sipClient != null) {
                String message = "Callstate: " + state + " callId " + callId + "  Sending " + description.type
                        + ", with sdp:\n" + description.description;
                sipClient.sendSessionDescription(callId, description);
                // Signal the description to SIP according to the call state
                int ordinal = state.ordinal();
                if (ordinal == 0) {
                    sipClient.sendInvite(callId);
                } else if (ordinal == 1) {
                    sipClient.sendAccept(callId);
                    // Remote video is on only when the SDP has an m=video line whose port is not
                    // 0; for example, "m=video 9 UDP/TLS/RTP/SAVPF" counts as video, while
                    // "m=video 0" or no video line at all does not.
                    if (description.description.contains("m=video")) {
                        if (description.description.contains("m=video 0")) {
                            sipClient.setRemoteVideo(callId, false);
                        } else {
                            sipClient.setRemoteVideo(callId, true);
                        }
                    } else {
                        sipClient.setRemoteVideo(callId, false);
                    }
                } else if (ordinal == 2) {
                    sipClient.sendUpdate(callId);
                } else if (ordinal == 4) {
                    sipClient.sendBye(callId);
                } else if (ordinal == 8) {
                    // Ordinal 8: the pending update is cleared, the stored remote description is
                    // set again on the active call's connection, and renegotiation is finished.
                    CallManager client = peerClient;
                    client.pendingUpdate = false;
                    client.getPeerConnection(client.getActiveCallId()).setRemoteDescription(client.remoteDescription, true);
                    client.finishRenegotiation(true);
                }
            }
        });
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        // Stats are shown only after ICE connects, with no error, and while the stats fragment
        // runs with its HUD on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!errorOccurred && iceConnected) {
                    StatsFragment fragment = statsFragment;
                    if (fragment.running && fragment.displayHud) {
                        StringBuilder s1 = new StringBuilder(128);
                        StringBuilder videoBwiSb = new StringBuilder();
                        StringBuilder rxCandidatePairSb = new StringBuilder();
                        StringBuilder txVideoStatsSb = new StringBuilder();
                        StringBuilder rxVideoStatsSb = new StringBuilder();

                        String targetEncBitrate = null;
                        String actualEncBitrate = null;
                        String fps = null;
                        // Each report goes into one of four blocks: sent video for send ssrc
                        // reports on the matching track, received video for recv ssrc reports with
                        // a frame width, bandwidth for "bweforvideo", and connection for the
                        // active candidate pair.
                        for (StatsReport report : reports) {
                            if (report.type.equals("ssrc") && report.id.contains("ssrc")
                                    && report.id.contains("send")) {
                                // Send video statistics.
                                Map<String, String> reportMap = fragment.getReportMap(report);
                                String trackId = reportMap.get("googTrackId");
                                // Only the send report whose track id contains this marker counts;
                                // its sent frame rate feeds the summary line.
                                if (trackId != null && trackId.contains("ARDAMSv0")) {
                                    fps = reportMap.get("googFrameRateSent");
                                    txVideoStatsSb.append(report.id).append("\n");
                                    for (StatsReport.Value value : report.values) {
                                        // "goog" is stripped from value names, so
                                        // "googFrameRateSent" is shown as "FrameRateSent".
                                        String name = value.name.replace("goog", "");
                                        txVideoStatsSb.append(name).append("=").append(value.value)
                                                .append("\n");
                                    }
                                }
                            } else if (report.type.equals("ssrc") && report.id.contains("ssrc")
                                    && report.id.contains("recv")) {
                                // Receive video statistics.
                                Map<String, String> reportMap = fragment.getReportMap(report);
                                // Check if this stat is for video track.
                                String frameWidth =
                                        reportMap.get("googFrameWidthReceived");
                                // Receive reports without a frame width (audio ones) are skipped.
                                if (frameWidth != null) {
                                    rxVideoStatsSb.append(report.id).append("\n");
                                    for (StatsReport.Value value : report.values) {
                                        String name = value.name.replace("goog", "");
                                        rxVideoStatsSb.append(name).append("=").append(value.value)
                                                .append("\n");
                                    }
                                }
                            } else if (report.id.equals("bweforvideo")) {
                                // BWE statistics.
                                Map<String, String> reportMap = fragment.getReportMap(report);
                                // The bitrates from the bandwidth report feed the Target BR and
                                // Actual BR lines below.
                                targetEncBitrate = reportMap.get("googTargetEncBitrate");
                                actualEncBitrate = reportMap.get("googActualEncBitrate");

                                videoBwiSb.append(report.id).append("\n");
                                for (StatsReport.Value value : report.values) {
                                    // Here "Available" is stripped as well, so
                                    // "googAvailableSendBandwidth" is shown as "SendBandwidth".
                                    String name = value.name.replace("goog", "")
                                            .replace("Available", "");
                                    videoBwiSb.append(name).append("=").append(value.value)
                                            .append("\n");
                                }
                            } else if (report.type.equals("googCandidatePair")) {
                                // Active candidate pair statistics.
                                String activeConnection = fragment.getReportMap(report).get("googActiveConnection");
                                // Only the pair whose googActiveConnection is "true" is listed.
                                if (activeConnection != null && activeConnection.equals("true")) {
                                    rxCandidatePairSb.append(report.id).append("\n");
                                    for (StatsReport.Value value : report.values) {
                                        String name = value.name.replace("goog", "");
                                        rxCandidatePairSb.append(name).append("=").append(value.value)
                                                .append("\n");
                                    }
                                }
                            }
                        }

                        fragment.bandwidthView.setText(videoBwiSb.toString());
                        fragment.connectionView.setText(rxCandidatePairSb.toString());
                        fragment.videoSendView.setText(txVideoStatsSb.toString());
                        fragment.videoReceiveView.setText(rxVideoStatsSb.toString());

                        // Frame rate and bitrates are listed only for video calls, and each line
                        // only when its value was found.
                        if (fragment.videoEnabled) {
                            if (fps != null) {
                                s1.append("Fps:  ").append(fps).append("\n");
                            }
                            if (targetEncBitrate != null) {
                                s1.append("Target BR: ").append(targetEncBitrate).append("\n");
                            }
                            if (actualEncBitrate != null) {
                                s1.append("Actual BR: ").append(actualEncBitrate).append("\n");
                            }
                        }

                        // The CPU line appears only where startCall created a monitor.
                        if (fragment.cpuMonitor != null) {
                            s1.append("CPU%: ")
                                    .append(fragment.cpuMonitor.getCpuUsageCurrent())
                                    .append("/")
                                    .append(fragment.cpuMonitor.getCpuUsageAverage())
                                    .append(". Freq: ")
                                    .append(fragment.cpuMonitor.getFrequencyScaleAverage());
                        }
                        fragment.statsView.setText(s1.toString());
                    }
                }
            }
        });
    }

    @Override
    public void onSessionStateChanged(final boolean sessionActive, final int callId, final boolean localHold,
                                      final boolean remoteHold) {
        String message = "onSessionStateChanged callId:" + callId + " sessionActive:" + sessionActive
                + " local hold:" + localHold + " remote hold:" + remoteHold;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Either side's hold counts as on hold for the UI.
                boolean onHold = localHold || remoteHold;
                // For an active session the audio is enabled unless the remote side holds; video
                // views are hidden during hold without overwriting the saved directions, and
                // restored from them afterwards.
                if (sessionActive) {
                    setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE, !remoteHold, null);
                    if (onHold) {
                        updateVideoViews(false, false, false);
                    } else {
                        updateVideoViews(savedLocalVideo, savedRemoteVideo, false);
                    }
                }
                // The fragment is updated whether or not the session is active.
                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.updateSessionState(sessionActive, callId, onHold);
                }
            }
        });
    }

    @Override
    public void onCallUpdated(final ISipCall call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Updates for a detached fragment are dropped.
                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.updateCall(call);
                }
            }
        });
    }

    @Override
    public void onCallStateChanged(final ISipCall call, int previousState, final int state, final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbstractSipCall sipCall = (AbstractSipCall) call;
                // State 3: an incoming call rings unless it was already accepted, and an outgoing
                // call plays the dialing audio.
                if (state == 3) {
                    if (sipCall.isIncoming()) {
                        if (!callAccepted) {
                            AppRTCAudioManager manager = audioManager;
                            if (manager != null) {
                                manager.setAudioMode(AppRTCAudioManager.AudioMode.RINGING, enabled, sipCall.uri);
                            }
                        }
                    } else {
                        setAudioMode(AppRTCAudioManager.AudioMode.DIALING, enabled, sipCall.uri);
                    }
                } else if (state == 5) {
                    if (sipCall.isIncoming()) {
                        boolean parked = call instanceof ParkingSipCall;
                    }
                } else if (state == 6) {
                    // State 6: audio stops and the call is disconnected, except when statusCode is
                    // 402; the fragment still gets the state below.
                    setAudioMode(AppRTCAudioManager.AudioMode.STOP, enabled, sipCall.uri);
                    logMessage("Remote end hung up for callId:" + sipCall.callId);
                    int statusCode = sipCall.statusCode;
                    if (statusCode != 402) {
                        disconnectCall(sipCall.callId);
                    }
                }
                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.onCallStateChanged(sipCall.callId, state);
                }
            }
        });
    }

    /**
     * Used by handler message 1 to hide the controls; it passes autoHide true, which re-arms
     * message 1, but later hides change nothing because the fragment is already hidden.
     */
    public static void setCallControlsVisible(CallActivity activity, boolean visible) {
        activity.showCallControls(visible, true);
    }

    /**
     * Nothing happens before ICE connects, without an attached fragment or after cleanup. autoHide
     * true arms a hide 15000 ms later and false cancels any pending hide. A transaction runs only
     * when visibility must change; for example, show true with the fragment hidden shows it, while
     * show false with it already hidden does nothing.
     */
    public final void showCallControls(boolean show, boolean autoHide) {
        if (iceConnected) {
            if (callFragment != null && callFragment.isAdded() && peerClient != null) {
                // Schedule hiding the controls again
                if (autoHide) {
                    Handler handler = this.callHandler;
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 15000L);
                } else {
                    this.callHandler.removeMessages(1);
                }
                if (show == callFragment.isHidden()) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    if (show) {
                        transaction.show(callFragment);
                        if (statsFragment.isHidden()) {
                            transaction.hide(statsFragment);
                        }
                    } else {
                        transaction.hide(callFragment);
                    }
                    // commitAllowingStateLoss lets this run from the delayed handler message even
                    // after state was saved.
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        // Capture format changes are queued on the executor and dropped after cleanup.
        CallManager client = peerClient;
        if (client != null) {
            client.executor.execute(new CaptureFormatTask(client, width, height, framerate));
        }
    }

    public final void logMessage(String message) {
    }

    /**
     * Picker hooks: cancelling changes nothing, no filter applies and only single picks are
     * allowed.
     */
    public void onPickCancelled() {
    }

    public String getPickFilter() {
        return null;
    }

    public boolean isMultiplePick() {
        return false;
    }

    /**
     * Subclasses can return another layout, but it must still contain the renderer, container and
     * proximity_hider ids that start() and startCall look up.
     */
    public int getLayoutId() {
        return R.layout.activity_call2;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.app_name);
    }

    /** The audio manager's callback: it reaches the call screen's fragment for speaker changes. */
    public static class CallActivityAudioCallback implements AppRTCAudioManager.AudioCallback {
        public final CallActivity activity;

        public CallActivityAudioCallback(CallActivity activity) {
            this.activity = activity;
        }

        public CallActivity getCallActivity() {
            return activity;
        }
    }

    /**
     * Hook for onIceConnected; the base screen removes the stats timer messages, while subclasses
     * can keep them.
     */
    public boolean shouldCancelStatsTimer() {
        return true;
    }

    /** A plain call screen closes when its calls end; a screen with more content stays (onEndRequested). */
    public boolean isCallScreen() {
        return true;
    }

    /** The calls ended on a screen that stays open. */
    public void onEndRequested() {
    }

    /** Sets the call up again from the intent (rejoin). */
    public void startConferenceCall() {
        // Runs the full setup again from the current intent with callAccepted false.
        start(false);
    }

    /**
     * Puts the app's call on hold while a native phone call is off-hook and resumes it afterwards,
     * by comparing each new telephony state with the one stored from the previous broadcast.
     */
    public class PhoneStateReceiver extends BroadcastReceiver {
        /**
         * Starts idle, so the first off-hook broadcast counts as a change.
         */
        public int callState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onReceive(Context context, Intent intent) {
            String callFrom = "OnIncomingNativeCallReceiver:" + intent;

            // The state is read from TelephonyManager at receive time, not from the broadcast's
            // extras.
            int newState = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();

            String stateChange = "OnIncomingNativeCallReceiver current state:" + callState + " new state:" + newState;
            // Entering off-hook: the audio manager is marked inactive, ringing stops and the call
            // is held; for example, IDLE, RINGING, OFFHOOK holds at the last step only.
            if (newState == TelephonyManager.CALL_STATE_OFFHOOK && callState != TelephonyManager.CALL_STATE_OFFHOOK) {
                CallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppRTCAudioManager manager = audioManager;
                        if (manager != null) {
                            manager.active = false;
                            ((SipManager) VippieApplication.getSipManager()).audioManager.stopRinging();
                        }
                        holdForNativeCall(CallActivity.this, true);
                    }
                });
            }

            // Leaving off-hook, for either idle or ringing: the audio manager is active again and
            // the call resumes.
            if (newState != TelephonyManager.CALL_STATE_OFFHOOK && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                CallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppRTCAudioManager manager = audioManager;
                        if (manager != null) {
                            manager.active = true;
                        }
                        holdForNativeCall(CallActivity.this, false);
                    }
                });
            }
            // Stored after both checks, so each broadcast is compared with the one before it.
            callState = newState;
        }
    }

    /**
     * Created in a field initializer with no looper argument, so it is bound to the looper of the
     * thread that builds the activity.
     */
    public class CallHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1: hide call controls, 3: connectivity check, 4: call timeout
            switch (msg.what) {
                // Posted by showCallControls with autoHide true.
                case 1:
                    setCallControlsVisible(CallActivity.this, false);
                    break;
                case 3: {
                    CallManager manager = peerClient;
                    break;
                }
                // The incoming-call timeout ends everything; onCallConnected removes this message
                // once a call connects.
                case 4:
                    cleanup();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any broadcast with the push-cancel action ends the whole screen through cleanup, without
     * checking which call it names.
     */
    public class PushCanceledReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String callFrom = "onPushCallCaneled onReceive:" + intent;
            CallActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cleanup();
                }
            });
        }
    }

    /**
     * Holds the group id that finish() opens once the call screen closes.
     */
    public class GroupChatRef implements GroupChatHolder {
        public String groupId;

        public GroupChatRef(String groupId) {
            this.groupId = groupId;
        }
    }

    public interface GroupChatHolder {
    }

    /**
     * Watches group chat notifications and ends the call screen when the new conference belongs to
     * this call. That is when its owner, the gc_from query parameter, is a remote party of this
     * call or the current user, and then it records the group id from the URI's last path segment
     * and runs cleanup.
     */
    public class GroupChatObserver extends ContentObserver {

        public GroupChatObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {

            // After cleanup there are no calls to compare, so changes are ignored.
            if (CallActivity.this.sipClient == null) {
                return;
            }

            String groupOwner = uri.getQueryParameter("gc_from");
            String callFrom = "OnJoinToGCConferenceReceiver owner:" + groupOwner;
            boolean fromMyInstance = false;
            // A remote URI matches when its user equals the owner, or when it is internal and its
            // contact's default phone user equals the owner; external URIs that do not match
            // directly are skipped.
            for (SipUri tempUri : CallActivity.this.sipClient.getRemoteUris()) {
                if (!tempUri.getUser().equals(groupOwner)) {
                    if (tempUri.external) {
                        continue;
                    }
                    Contact contact = ((ContactsDao) StringUtil.provider).getContactByNumber(tempUri.getUser(), true);
                    if (contact == null || contact.getDefaultPhone() == null
                            || !contact.getDefaultPhone().getUser().equals(groupOwner)) {
                        continue;
                    }
                }
                fromMyInstance = true;
                break;
            }
            // Otherwise the owner is compared with the current user's name, built as in
            // createConference; profile "Ann" and "Lee" gives "Ann Lee", which matches an owner
            // "Ann Lee".
            if (!fromMyInstance) {
                String name;
                Profile sessionData = ProfileRepository.getCurrentProfile();
                if (TextUtils.isEmpty(sessionData.getFirstName()) && TextUtils.isEmpty(sessionData.getLastName())) {
                    String userDisplayName = SettingsManagerImpl.getInstance().getDisplayName();
                    Contact userContact = ((ContactsDao) StringUtil.provider).getContactByNumber(userDisplayName, false);
                    name = userContact != null ? userContact.name : SettingsManagerImpl.getInstance().getUserName();
                } else {
                    name = sessionData.getFirstName() + " " + sessionData.getLastName();
                }
                // A missing gc_from parameter never matches.
                if (groupOwner != null && groupOwner.equals(name)) {
                    fromMyInstance = true;
                }
            }
            if (fromMyInstance) {
                CallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set before cleanup, so the finish() that cleanup triggers opens this
                        // group chat.
                        groupChatRef = new GroupChatRef(uri.getLastPathSegment());
                        cleanup();
                    }
                });

            }
        }
    }

    /**
     * Turns the first frame a renderer draws into a video update: the local flag for the pip, the
     * remote flag for the fullscreen view, each keeping the other saved direction and persisting
     * the result.
     */
    public class RendererListener implements RendererCommon.RendererEvents {
        public boolean isLocal;

        public RendererListener(boolean isLocal) {
            this.isLocal = isLocal;
        }

        @Override
        public void onFirstFrameRendered() {
            CallActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isLocal) {
                        updateVideoViews(true, savedRemoteVideo, true);
                    } else {
                        updateVideoViews(savedLocalVideo, true, true);
                    }
                }
            });
        }

        /**
         * Resolution changes are ignored; the renderers' scaling types handle layout.
         */
        @Override
        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        }
    }

    /**
     * Forwards frames to whichever renderer is current. setTarget and onFrame share the same lock,
     * so once setTarget(null) returns, no frame reaches the old target, and frames with no target
     * are dropped and logged.
     */
    public static class VideoSinkProxy implements VideoSink {
        public VideoSink target;

        public synchronized void setTarget(VideoSink target) {
            this.target = target;
        }

        @Override
        public synchronized void onFrame(VideoFrame frame) {
            if (target == null) {
                Logging.d("CallRTCClient", "Dropping frame in proxy because target is null.");
                return;
            }
            target.onFrame(frame);
        }
    }
}
