/*
 * Runs the app's main screen: a three-page pager of contacts, message threads and call log under a
 * tab strip, plus a left drawer holding a MoreFragment. onCreate works in a fixed order: it starts
 * HelloCheckTask or SIP registration, forwards share and call intents, builds the layout and
 * pager, applies the start tab from intent extras, picks an extension, starts event sync,
 * registers a SIP info receiver and uploads the cloud token. messageHandler turns message codes 0
 * and 1 into the mandatory or optional update dialog. createIntent writes the extras that
 * applyStartTab and the adapter read back, and onNewIntent applies them again when the running
 * activity receives a new intent.
 */
package unique.packagename.tabs;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.AppUtils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import common.util.log.Logger;

import com.astuetzC.PagerSlidingTabStrip;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.BaseActivity;
import app.ui.VippieListFragment;
import app.avatar.PhotoChooserDialog;
import app.util3.CallInterceptor;
import app.calllog.CallLogFragment;
import app.chat.ui.MessageThreadsFragment;
import app.core.contacts.auth.AccountHelper;
import app.contacts.list.PickVippieContactsFragment;
import app.events.sync.EventSyncManager;
import app.events.sync.NetworkEventSyncManager;
import app.http.request.FastPostHttp;
import l.a.more.DrawerToggleListener;
import l.a.more.HelloCheckTask;
import l.a.more.MoreFragment;
import l.a.more.SettingsDialogListener;
import l.a.more.SingleChoiceListener;
import app.preferences.SettingsStore;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;
import unique.packagename.sip.SipMessagesManager;

public class TabsFragmentActivity extends BaseActivity implements PhotoChooserDialog.AvatarChangeListener {

	/**
	 * Filled in onCreate only when settings hold no extension, from the first stored entry or the
	 * user's later choice; otherwise it stays empty.
	 */
	public String extension = "";
	
	public PagerSlidingTabStrip tabsStrip;
	public ViewPager viewPager;

	public DrawerLayout drawerLayout;
	public ActionBarDrawerToggle drawerToggle;
	public View leftDrawer;

	public MoreFragment leftDrawerFragment;

	public TabsPagerAdapter tabsAdapter;

	public SipMessagesManager.MessagesReceiver messagesReceiver;

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that builds the activity and the dialogs are shown there. Code 0 shows the non-dismissable
	 * update dialog, code 1 the optional one, and other codes are ignored; msg.obj must be a
	 * String.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					String store = (String) msg.obj;
					showMandatoryUpdateFor(TabsFragmentActivity.this, store);
					break;
				case 1:
					String link = (String) msg.obj;
					showOptionalUpdateFor(TabsFragmentActivity.this, link);
					break;
			}
		}
	};

	// Static entry points used by helpers outside this class.
	public static void showMandatoryUpdateFor(TabsFragmentActivity activity, String link) {
		activity.showMandatoryUpdateDialog(link);
	}

	public static void showOptionalUpdateFor(TabsFragmentActivity activity, String link) {
		activity.showOptionalUpdateDialog(link);
	}

	public static String fetchHelloFrom(TabsFragmentActivity activity) {
		return activity.fetchHelloResponse();
	}

	public static void openMarketPageFor(TabsFragmentActivity activity) {
		activity.openMarketPage();
	}

	/**
	 * The dialog can't be closed by Back or an outside touch, so the user must either open the
	 * store page or exit the app.
	 */
	public final void showMandatoryUpdateDialog(String link) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hello_title_obligatory);
		builder.setMessage(getString(R.string.hello_message_obligatory) + "\n" + link);
		builder.setPositiveButton(getText(R.string.hello_update), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openMarketPageFor(TabsFragmentActivity.this);
			}
		});
		builder.setNegativeButton(getText(R.string.hello_exit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exitApp();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false); // disable "Back" button from closing the dialog
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Unlike the mandatory dialog this one keeps the default cancelable behaviour, and the
	 * negative button only closes it.
	 */
	public final void showOptionalUpdateDialog(String link) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hello_title_optional);
		builder.setMessage(getString(R.string.hello_message_optional) + "\n" + link);
		builder.setPositiveButton(getText(R.string.hello_update), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openMarketPageFor(TabsFragmentActivity.this);
			}
		});
		builder.setNegativeButton(getText(R.string.hello_do_not_update), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.create().show();
	}

	@Override
	public void onAvatarChanged() {
		// Posts to the UI thread so refreshAvatar touches views there, whichever thread calls
		// this; the null check covers a call before onCreate has created the drawer fragment.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MoreFragment fragment = leftDrawerFragment;
				if (fragment != null) {
					fragment.refreshAvatar();
				}
			}
		});
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.ErrorLogger.debug("TabsActivity.OnCreate");
		// Sets the sync flag to true on every creation of this screen, in a private preference
		// file separate from the main settings.
		SharedPreferences pref = getSharedPreferences("PastSynchronizationPreference", MODE_PRIVATE);
		pref.edit().putBoolean("EnableToSync", true).apply();

		// When SIP isn't paused, HelloCheckTask runs on a new background thread; when it is
		// paused, SIP is registered only if the manager doesn't already report itself registered.
		if (!VippieApplication.sipPaused) {
			HelloCheckTask t = new HelloCheckTask(this);
			new Thread(t).start();
		} else if (!((SipManager) SipManager.getInstance()).registered) {
			Logger.ErrorLogger.debug("DialerTabsFragmentActivity.onCreate register is triggered");
			VippieApplication.registerSip();
		}
		Intent intent = getIntent();

		// A share intent (forwarded by Main) is passed on to ShareMessagesActivity with its share
		// data, while this screen still builds underneath it.
		if (MyFirebaseMessagingService.PushUtils.isShareIntent(intent)) {
			Intent forwardIntent = new Intent(this, ShareMessagesActivity.class);
			asContext();
			MyFirebaseMessagingService.PushUtils.copyShareData(intent, forwardIntent);
			startActivity(forwardIntent);
		}

		handleIntentAction(getIntent());

		String feedbackRequestShown = SettingsManagerImpl.getInstance().store.settings.get("feedback_request_shown").value;
		Logger.ErrorLogger.debug("DialerTabsFragmentActivity: OnCreate end");

		setContentView(R.layout.drawer_layout);

		//noinspection ResourceType
		Toolbar toolbar = findViewById(R.id.toolbar);

		final int toolbar_title_text_color = getResources().getColor(R.color.tabs_toolbar_title_text_color);
		toolbar.setTitleTextColor(toolbar_title_text_color);

		setSupportActionBar(toolbar);
		setupActionBar();

		viewPager = findViewById(R.id.viewpager);
		tabsStrip = findViewById(R.id.tabs);
		// Defaults to 0 when the intent has no filter extra; the adapter passes it on to the call
		// log page.
		final int start_filter = getIntent().getIntExtra("start_filter_extra", 0);
		tabsAdapter = new TabsPagerAdapter(getSupportFragmentManager(), start_filter);
		// With three pages, a limit of two keeps every page's fragment alive from any position, so
		// switching tabs never recreates one.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(tabsAdapter);
		// Must follow setAdapter, because setCurrentItem needs the adapter's pages to pick the
		// start tab.
		applyStartTab(getIntent());

		getSupportActionBar();

		// Bound after the adapter is set so the strip can read the page count, titles and icons
		// from it.
		tabsStrip.setViewPager(viewPager);

		leftDrawer = findViewById(R.id.left_drawer);

		drawerLayout = findViewById(R.id.drawer_layout);
		drawerToggle = new DrawerToggleListener(this, this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		drawerToggle.setDrawerIndicatorEnabled(true);
		// Registering the toggle as the listener lets it follow open and close events and update
		// the indicator.
		drawerLayout.setDrawerListener(drawerToggle);

		// Kept in a field because onAvatarChanged and onBackPressed use this same instance.
		leftDrawerFragment = new MoreFragment();
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.left_drawer, leftDrawerFragment, null);
		ft.commit();

		// The stored list is reduced to plain text by stripping brackets and quotes and is then
		// split on commas; for example ["101","102"] becomes 101,102 and gives two entries. An
		// empty stored string gives one empty entry.
		if (TextUtils.isEmpty(SettingsManagerImpl.getInstance().getExtension())) {
			String stored = SettingsManagerImpl.getInstance().getExtensions();
			stored = stored.replaceAll("\\[", "");
			stored = stored.replaceAll("]", "");
			//noinspection RegExpRedundantEscape
			stored = stored.replaceAll("\"", "");
			final String[] splittedExtensions = stored.split(",");

			// A single entry is saved straight into the settings store without asking the user.
			if (splittedExtensions.length == 1) {
				extension = splittedExtensions[0];
				SettingsStore settingsStore = SettingsManagerImpl.getInstance().store;
				settingsStore.settings.get("settings_key_extension").value = extension;
				settingsStore.save();
			} else {
				// The first entry is preselected and held as the default, while the non-cancelable
				// dialog makes the user confirm a choice through the listeners.
				extension = splittedExtensions[0];
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.choose_your_extension));
				builder.setSingleChoiceItems(splittedExtensions, 0, new SingleChoiceListener(this, splittedExtensions));
				builder.setPositiveButton("OK", new SettingsDialogListener(this));
				AlertDialog dialog = builder.create();
				dialog.setCancelable(false);
				dialog.show();
			}
		}

		Account account = AccountHelper.getAccount(this);
		AccountManager manager = AccountManager.get(this);
		String isSync = manager.getUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED");

		// Comparing from the constant side keeps this safe when the account has no such user data,
		// so sync starts only once the first sync has been recorded as finished.
		if ("true".equals(isSync)) {
			EventSyncManager.start(this);
			NetworkEventSyncManager.start(this);
		}
		// Listens for SIP info broadcasts through LocalBroadcastManager; onDestroy unregisters
		// this same instance.
		messagesReceiver = new SipMessagesManager.MessagesReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.netlive.pbx.SIP_INFO_MSG");
		LocalBroadcastManager.getInstance(this).registerReceiver(messagesReceiver, new IntentFilter(filter));

		// Each of the three getInstanceId calls attaches one listener; only a successful
		// completion reads the token and sends it on, while failure and cancellation are just
		// logged.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Log.w("PUSH", "getInstanceId failed", task.getException());
							return;
						}

						// Get new Instance ID token
						Log.e("PUSH", "onComplete");
						String token = task.getResult().getToken();
						AppUtils.sendCloudToken(true, null, token, null);
					}
				});
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCanceledListener(new OnCanceledListener() {
					@Override
					public void onCanceled() {
						Log.e("PUSH", "onCanceled");

					}
				});
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.e("PUSH", " " + e);

					}
				});
		// Lets Firebase Messaging generate its token automatically from now on.
		FirebaseMessaging.getInstance().setAutoInitEnabled(true);
	}

	@Override
	public void onDestroy() {
		Logger.ErrorLogger.debug("TabsActivity.onDestroy");
		// Undoes the receiver registration made in onCreate before the superclass tears the
		// activity down.
		drawerToggle.setDrawerIndicatorEnabled(false);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesReceiver);
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		Logger.ErrorLogger.debug("TabsActivity.onNewIntent");
		super.onNewIntent(intent);
		handleIntentAction(intent);
		// Same forwarding as in onCreate, so a share that arrives while this screen already exists
		// still opens the share screen.
		if (MyFirebaseMessagingService.PushUtils.isShareIntent(intent)) {
			Intent forwardIntent = new Intent(this, ShareMessagesActivity.class);
			asContext();
			MyFirebaseMessagingService.PushUtils.copyShareData(intent, forwardIntent);
			startActivity(forwardIntent);
		}
		// onNewIntent doesn't replace getIntent, so the tab comes from the new intent; one without
		// a tab extra switches back to the contacts tab.
		applyStartTab(intent);

		Logger.ErrorLogger.debug("TabsActivity.onNewIntent end");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.contacts_title);
	}

	@Override
	public void onBackPressed() {
		Logger.ErrorLogger.info("DialerTabsFragmentActivity: back pressed");

			// Closes the drawer while MoreFragment reports its menu as not open, and only
			// otherwise leaves Back to the default handling.
			if (!leftDrawerFragment.menuOpen) {
				setLeftDrawerOpen(false);
			} else {
				super.onBackPressed();
			}
	}

	/**
	 * Both directions act on the leftDrawer view that onCreate found, so this must not be called
	 * before onCreate sets up the layout.
	 */
	public void setLeftDrawerOpen(boolean open) {
		if (open) {
			drawerLayout.openDrawer(leftDrawer);
		} else {
			drawerLayout.closeDrawer(leftDrawer);
		}
	}

	/**
	 * GONE frees the strip's layout space instead of just hiding it.
	 */
	public void setTabsVisible(boolean visible) {
		if (visible) {
			tabsStrip.setVisibility(View.VISIBLE);
		} else {
			tabsStrip.setVisibility(View.GONE);
		}
	}

	public LinearLayout getTabsContainer() {
		return tabsStrip.getTabsContainer();
	}

	public void forceCrash(View view) {
		throw new RuntimeException("This is a crash");
	}

	/**
	 * Positions 0 to 2 match the Tabs enum values, and the fragments list, pageTitles and
	 * pageIcons must stay in that same order and length, because getCount uses only pageTitles.
	 */
	public class TabsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

		public ArrayList<VippieListFragment> fragments = new ArrayList<>();
		public String[] pageTitles = new String[]{getString(R.string.contacts_title), getString(R.string.messages_threads_title), getString(R.string.calls_log_title)};
		public int[] pageIcons = new int[]{R.drawable.contacts_tab_selector, R.drawable.messages_tab_selector, R.drawable.callslog_tab_selector};

        /**
         * All three fragments are made up front, so getItem only looks them up and never creates
         * pages lazily.
         */
        public TabsPagerAdapter(FragmentManager fm, int start_filter) {
			super(fm);
			VippieListFragment a = new PickVippieContactsFragment();
			Bundle args = new Bundle();
			// The contacts page is fixed to the BUDDY filter, passed as the enum's ordinal.
			args.putInt("type", ContactsFilter.BUDDY.ordinal());
			a.setArguments(args);
			fragments.add(a);
			fragments.add(MessageThreadsFragment.newInstance(false));
			VippieListFragment b = new CallLogFragment();
			Bundle agrs = new Bundle();
			// The start filter from the intent reaches the call log fragment under this argument
			// key.
			agrs.putInt("EXTRA_SHOW_TAB", start_filter);
			b.setArguments(agrs);
			fragments.add(b);
		}

		@Override
		public Fragment getItem(int position) {
			return (Fragment) fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageTitles[position];
		}

		@Override
		public int getPageIconResId(int position) {
			return pageIcons[position];
		}

		@Override
		public int getCount() {
			return pageTitles.length;
		}
	}

	/**
	 * Makes a blocking network call, so Android requires it to run off the main thread. It sends
	 * the OS tag and the app version name, and returns the response body, or null when the request
	 * throws.
	 */
	public final String fetchHelloResponse() {
        String dv = VippieApplication.getVersionName();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("os", "and"));
        nameValuePairs.add(new BasicNameValuePair("dv", dv));
        FastPostHttp post = new FastPostHttp();
        String response = null;
        try {
            response = post.postForResponse(nameValuePairs, VippieApplication.getAppState().buildUrl("/hello.ashx"), null).body;
        } catch (Exception e) {
            Logger.ErrorLogger.error("Error setting voicemail attachmend send email ", e);
        }
		return response;
	}

	/**
	 * Compares dot-split parts numerically from the left and stops at the first difference, for
	 * example current 1.2.3 against store 1.3.0: 1 equals 1, then 2 is less than 3, so it returns
	 * true. Equal versions return false, and comparing as integers ranks 1.10 above 1.9.
	 */
	public final boolean isOlderVersion(String[] currentVersion, String[] storeVersion) {
		for (int i = 0; i < storeVersion.length; i++) {
			if (Integer.valueOf(currentVersion[i]) > Integer.valueOf(storeVersion[i])) {
				return false;
			} else if (Integer.valueOf(currentVersion[i]) < Integer.valueOf(storeVersion[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The application-level exit runs first and then this activity is finished.
	 */
	public void exitApp() {
		VippieApplication.exitApplication();
		this.finish();
	}
	
	public final void openMarketPage() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.example.app"));
		startActivity(intent);
	}
	
	/**
	 * Each value is the pager position of its page, and it is sent as the start_tab_extra.
	 */
	public enum Tabs{
		TAB_CONTACTS(0),
		TAB_MESSAGES(1),
		TAB_CALLSLOG(2);

		public int value;
		
		Tabs(int tab) {
			value = tab;
		}
	}

	public final void applyStartTab(Intent intent) {
		// A missing extra falls back to the contacts page at position 0.
		final int id = intent.getIntExtra("start_tab_extra", Tabs.TAB_CONTACTS.value);
		viewPager.setCurrentItem(id);
	}

	public void nop(View view) {}

	public static Intent createIntent(Context context) {
		return createIntent(context, Tabs.TAB_CONTACTS, 0);
	}

	public static Intent createIntent(Context context, Tabs tab) {
		return createIntent(context, tab, 0);
	}

	/**
	 * The other two overloads delegate here with filter 0, and the contacts tab when none is
	 * given.
	 */
	public static Intent createIntent(Context context, Tabs tab, int filter) {
		Intent intent = new Intent(context, TabsFragmentActivity.class);
		intent.putExtra("start_tab_extra", tab.value);
		intent.putExtra("start_filter_extra", filter);
		return intent;
	}

	/* Check opened activity intent for "call user" action */
	public final void handleIntentAction(Intent intent) {
		// onCreate and onNewIntent both call this with the intent they got, so a null intent is
		// simply ignored.
		if (intent == null) {
			return;
		}
		CallInterceptor callInterceptor = new CallInterceptor(this);
		String action = intent.getAction();
		Uri data = intent.getData();
		boolean isCallAction = false;
		// Only an intent whose action is one of ACTIONS and that carries data is treated as a
		// call.
		if (action != null) {
			// Scans CallInterceptor.ACTIONS for an exact match of the intent action.
			for (String tmp : CallInterceptor.ACTIONS) {
				if (tmp.equals(action)) {
					isCallAction = true;
					break;
				}
			}
			if (isCallAction && data != null) {
				// The URI is URL-decoded as a whole, for example tel:%2B123 becomes tel:+123, and
				// the scheme stays in the stored number.
				String number =
						android.net.Uri.decode(
								data.toString());
				callInterceptor.pendingNumber = number;
				// The number is stored first so that whatever handles message 7 on the
				// interceptor's handler can read it.
				callInterceptor.handler.sendEmptyMessage(7);
			}
		}
	}

}
