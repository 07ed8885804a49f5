/*
 * Runs a screen for searching users and acting on a result: onCreate finds the views, attaches
 * listener objects that are each given the activity itself, and shows the search layout. The inner
 * UserAddStateHandler decides which sections are visible in each screen state; postState defers
 * that switch through the activity's Handler. Other methods bind call and SMS buttons to a found
 * user or phone, open the system screen for inserting a contact, or open contact details for a
 * FoundUser. Back in the details state returns to the list state instead of leaving the screen.
 */
package unique.packagename.features.search;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.BaseActivity;
import app.contacts.ContactsPresenter;
import app.contacts.StringUtil;
import app.contacts.ContactsDao;
import app.search.AddUserClickListener;
import app.search.CallPhoneListener;
import app.search.ClearSearchListener;
import core.app.features.search.FreeCallListener;
import core.app.features.search.FreeSmsListener;
import app.search.InviteSectionListener;
import app.search.MessagePhoneListener;
import app.search.ResultItemClickListener;
import app.search.SearchClickListener;
import app.search.SearchEditorActionListener;
import app.search.SearchResultCallback;
import app.search.SearchResultHandler;
import app.search.SearchTextWatcher;
import app.search.UserSearch;
import app.search.UserSearchAdapter;

import common.util.log.Logger;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.io.IOException;
import java.io.InputStream;

import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;

public class UserAddActivity extends BaseActivity {
	/**
	 * Set to the activity itself in onCreate and null before that; openContactInfo uses it to
	 * build and start its Intent.
	 */
	public Context context;
	/**
	 * Used only by postState; it is created with the activity, so posted work runs on that
	 * thread's looper.
	 */
	public Handler handler = new Handler() {};
	/**
	 * An inner-class instance so it can reach the activity's views; it exists from construction,
	 * but showState may only run once onCreate has looked those views up.
	 */
	public UserAddStateHandler stateHandler = new UserAddStateHandler();

	public EditText searchText;
	public ImageView searchTextClear;
	public TextView searchMessage;
	public ListView searchResultsList;
	public ImageButton searchButton;
	public Button inviteButton;
	public Button createButton;

	public SearchResultCallback inviteHelper;
	public UserSearch inviteAdapterHelper;
	public UserSearchAdapter searchAdapter;
	public TextView ratesText;
	public TextView providerNameText;
	public ImageView providerFlag;

	public ImageButton freeCallButton;
	public ImageButton freeVideoButton;
	public ImageButton freeSmsButton;
	public LinearLayout freeCallRow;
	public LinearLayout freeSmsRow, freeActionsSection, paidActionsSection;

	public ImageButton contactIntCallButton;
	public LinearLayout contactIntCallRow;
	public ImageButton contactIntSmsButton;
	public LinearLayout contactIntSmsRow;

	public RelativeLayout addSection;
	public TextView addEmptyText;

	public LinearLayout listSection;
	public ScrollView foundSection;
	public LinearLayout inviteSection;
	public LinearLayout rateSection;
	public LinearLayout foundUserInfoSection;

	public EditText firstNameVal;
	public EditText lastNameVal;
	public TextView foundCountry;
	public ImageView foundFlag;
	public TextView userInfoText;
	public ImageView userAvatar;

	public String pendingText;
	public FoundUser foundUser;

	/**
	 * Returns name2 unchanged when name1 is empty, otherwise joins with one space, so ("", "Lee")
	 * gives "Lee" and ("Ann", "") gives "Ann " with a trailing space that addContact later trims.
	 */
	public static String joinWithSpace(String name1, String name2)
	{
		if (StringUtil.isEmptyString(name1))
			return name2;
		// Either both parameters are not empty or name1 is not empty
		return name1 + " " + name2;
	}

	/**
	 * The call button and its row share one listener, as do the SMS button and its row, so tapping
	 * either starts the same action.
	 */
	public final void bindFreeActions(final String userName, final String domain) {
		FreeCallListener callListener = new FreeCallListener(this, userName, domain);
		freeCallButton.setOnClickListener(callListener);
		freeCallRow.setOnClickListener(callListener);
		freeVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String message = "Call video na :" + userName + " " + domain;
				Logger.ErrorLogger.debug(message);
				// Builds a SIP URI from the user name and domain with the other two parts empty,
				// and passes true as the last argument to CallActivity.
				CallActivity.startCallActivity(UserAddActivity.this, new SipUri(userName, domain, "", "").toFormattedUri(), true);
			}
		});
		FreeSmsListener smsListener = new FreeSmsListener(this, userName, domain);
		freeSmsButton.setOnClickListener(smsListener);
		freeSmsRow.setOnClickListener(smsListener);
	}

	/**
	 * Opens the system screen that creates a contact with the given phone number.
	 */
	public final void addContactForNumber(String phoneNumber) {
		// The phone extra is added only when the number is not empty and is passed unchanged, with
		// no plus added.
		Intent intent = ContactsPresenter.getInstance().getInsertIntent();
		if (!StringUtil.isEmptyString(phoneNumber)) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
		}
		startInsert(intent);
	}

	/**
	 * When no app can handle the Intent, the error is only logged, so the user sees no new screen
	 * and no message.
	 */
	public final void startInsert(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.ErrorLogger.error("UserAddActivity: no contacts app", e);
		}
	}

	@Override
	public void onBackPressed() {
		// Details goes back to the list through postState; every other state falls through to the
		// default Back behaviour.
		if (stateHandler.state == UserAddStateHandler.DETAILS_STATE) {
			stateHandler.postState(UserAddStateHandler.LIST_STATE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Shows the keyboard on entry and pans the window rather than resizing it, keeping the
		// focused field in view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.add_activity);
		searchText = (EditText) findViewById(R.id.search_text);
		searchTextClear = (ImageView) findViewById(R.id.search_text_clear);
		searchMessage = (TextView) findViewById(R.id.search_msg);
		ratesText = (TextView) findViewById(R.id.rates);
		providerNameText = (TextView) findViewById(R.id.provider_name);
		providerFlag = (ImageView) findViewById(R.id.provider_flag);
		searchResultsList = (ListView) findViewById(R.id.search_results_list);
		searchButton = (ImageButton) findViewById(R.id.search_btn);
		inviteButton = (Button) findViewById(R.id.invite_btn);
		// The invite label is the add_invite format filled with the app name.
		inviteButton.setText(String.format(getString(R.string.add_invite), getString(org.webrtc.R.string.app_name)));
		createButton = (Button) findViewById(R.id.create);
		searchAdapter = new UserSearchAdapter(context, 1);
		// The ListView shows this view whenever the adapter has no items.
		searchResultsList.setEmptyView(findViewById(R.id.search_empty_view));
		searchResultsList.setAdapter(searchAdapter);
		listSection = (LinearLayout) findViewById(R.id.list_section);
		foundSection = (ScrollView) findViewById(R.id.found_section2);
		inviteSection = (LinearLayout) findViewById(R.id.invite_section);
		rateSection = (LinearLayout) findViewById(R.id.rates_section);
		LinearLayout countryRow = (LinearLayout) findViewById(R.id.country_row);
		foundUserInfoSection = (LinearLayout) findViewById(R.id.found_user_info);
		firstNameVal = (EditText) findViewById(R.id.first_name_val);
		lastNameVal = (EditText) findViewById(R.id.last_name_val);
		foundCountry = (TextView) findViewById(R.id.found_country);
		foundFlag = (ImageView) findViewById(R.id.found_flag);
		userInfoText = (TextView) findViewById(R.id.user_info_tv);
		userAvatar = (ImageView) findViewById(R.id.user_avatar);

		searchText.setHint(String.format(context.getString(R.string.add_hint), context.getString(org.webrtc.R.string.app_name)));

		freeActionsSection = (LinearLayout) findViewById(R.id.add_user_free_actions);
		paidActionsSection = (LinearLayout) findViewById(R.id.add_user_paid_actions);

		freeCallButton = (ImageButton) findViewById(R.id.vippie_freecall);
		freeVideoButton = (ImageButton) findViewById(R.id.vippie_freevid);
		freeSmsButton = (ImageButton) findViewById(R.id.vippie_freesms);
		freeCallRow = (LinearLayout) findViewById(R.id.vippie_freecall_row);
		freeSmsRow = (LinearLayout) findViewById(R.id.vippie_freesms_row);

		contactIntCallButton  = (ImageButton) findViewById(R.id.contact_int_call);
		contactIntCallRow = (LinearLayout) findViewById(R.id.contact_int_call_row);
		contactIntSmsButton = (ImageButton) findViewById(R.id.contact_int_sms);
		contactIntSmsRow  = (LinearLayout) findViewById(R.id.contact_int_sms_row);

		addSection = (RelativeLayout) findViewById(R.id.add_section);
		addEmptyText = (TextView) findViewById(R.id.add_empty_text);
		addEmptyText.setText(getString(R.string.add_find, getString(org.webrtc.R.string.app_name)));

		// UserSearch is given the SearchResultHandler as its callback, so searches run through
		// inviteAdapterHelper report back to a handler bound to this activity.
		inviteHelper = new SearchResultHandler(this);
		inviteAdapterHelper = new UserSearch(inviteHelper);

		// Each listener receives the activity itself, and all of them are attached only after
		// every view field above has been found.
		searchButton.setOnClickListener(new SearchClickListener(this));
		inviteButton.setOnClickListener(new InviteSectionListener(this));
		createButton.setOnClickListener(new AddUserClickListener(this));
		searchResultsList.setOnItemClickListener(new ResultItemClickListener(this));
		searchText.setOnEditorActionListener(new SearchEditorActionListener(this));
		// The clear icon starts hidden; the text watcher attached below is given the activity, so
		// it can reach this icon.
		searchTextClear.setVisibility(View.INVISIBLE);
		searchTextClear.setOnClickListener(new ClearSearchListener(this));
		searchText.addTextChangedListener(new SearchTextWatcher(this));

		// state starts at 1, which is SEARCH_STATE, so on a fresh handler the search layout is
		// shown; any other value is only logged, and the layout stays as inflated.
		if(stateHandler.state == UserAddStateHandler.SEARCH_STATE){
			stateHandler.showState(stateHandler.state);
		}else{
			Logger.ErrorLogger.error("UserAddActivity UserAddStateHandler: already inited, state "+stateHandler.state);
		}
	}
	
	/**
	 * Opens a file from the app's assets and returns the decoded bitmap, or null when the data
	 * cannot be decoded; an IOException from open reaches the caller, while any error from close,
	 * including istr still being null, is swallowed.
	 */
	public static Bitmap loadAssetBitmap(String fileName, Context context) throws IOException {
		AssetManager assets = context.getAssets();
		InputStream istr = null;
		try {
			istr = assets.open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(istr);
			return bitmap;
		} finally {
			try {
				istr.close();
			} catch (Exception e) {
				//just closing istr
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.more_search);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * The SMS button and its row share one MessagePhoneListener for the given phone.
	 */
	public final void bindSmsActions(Phone phone) {
		MessagePhoneListener listener = new MessagePhoneListener(this, phone);
		contactIntSmsButton.setOnClickListener(listener);
		contactIntSmsRow.setOnClickListener(listener);
	}

	/**
	 * Opens the system screen that creates a contact with the given name, phone number and
	 * e-mail.
	 */
	public final void addContact(String firstName, String lastName, String phoneNumber, String email) {
		Intent intent = ContactsPresenter.getInstance().getInsertIntent();
		// Blank names are skipped and others are trimmed, so ("Ann", "") stores "Ann"; a phone
		// "48123" is stored as "+48123", and the e-mail is added only when it is not empty.
		String name = joinWithSpace(firstName, lastName);
		if (!StringUtil.isBlank(name)) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name.trim());
		}
		if (!StringUtil.isEmptyString(phoneNumber)) {
			// Unlike addContactForNumber, a plus is prepended here when the number has none.
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber.startsWith("+") ? phoneNumber : "+" + phoneNumber);
		}
		if (!StringUtil.isEmptyString(email)) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		}
		startInsert(intent);
	}

	/**
	 * True when the joined name is not empty, e.g. ("", "Lee") gives "Lee" and so true, while ("",
	 * "") gives "" and so false.
	 */
	public boolean hasName(String firstName, String lastName) {
		return !StringUtil.isEmptyString(joinWithSpace(firstName, lastName));
	}

	/**
	 * The call button and its row share one CallPhoneListener for the given phone.
	 */
	public final void bindVideoActions(Phone phone) {
		CallPhoneListener listener = new CallPhoneListener(this, phone);
		contactIntCallButton.setOnClickListener(listener);
		contactIntCallRow.setOnClickListener(listener);
	}

	/**
	 * Static entry point that only forwards to the instance method of the given activity.
	 */
	public static void openContactInfoFor(UserAddActivity activity, FoundUser foundUser) {
		activity.openContactInfo(foundUser);
	}

	public final void openContactInfo(FoundUser foundUser) {
		// Looks up an existing contact by the found user's phone number through
		// StringUtil.provider cast to ContactsDao; with no match the contact id extra becomes -1.
		Contact contact = ((ContactsDao) StringUtil.provider).getContactByNumber(foundUser.phoneNumber, false);
		Intent i = new Intent(context, ContactInfoActivity.class);
		i.putExtra("EXTRA_FOUND_USER", foundUser);
		// A found user who is no contact is shown from EXTRA_NOT_A_CONTACT_NUMBER.
		i.putExtra("EXTRA_CONTACT_ID", contact != null ? contact.id : -1L);
		// An empty phone falls back to the user name, a phone without a plus gets one, and any
		// other phone is used as is, e.g. phone "" and user "bob" gives "bob", while "4812" gives
		// "+4812".
		String notAContactNumber = TextUtils.isEmpty(foundUser.phoneNumber) ? foundUser.userName : 
			!TextUtils.isEmpty(foundUser.phoneNumber) && !foundUser.phoneNumber.startsWith("+") ? "+" + foundUser.phoneNumber :
				foundUser.phoneNumber;
		i.putExtra("EXTRA_NOT_A_CONTACT_NUMBER", notAContactNumber);
		context.startActivity(i);
	}

	/**
	 * Represents the different states of the activity, and what is shown in each state
	 */
	public class UserAddStateHandler {
		/**
		 * Starts at 1, SEARCH_STATE, which onCreate checks before its first showState call;
		 * showState overwrites it on every switch.
		 */
		public int state = 1;
		static final int SEARCH_STATE = 1;
		static final int DETAILS_STATE = 2;
		static final int INVITE_EMAIL_STATE = 3;
		static final int LIST_STATE = 4;
		static final int INVITE_MOBILE_STATE = 5;
		static final int NOT_FOUND_VIPPIE_ID = 6;


		/**
		 * Stores the new state before changing any view; every case sets the visibility of the
		 * same nine sections, so nothing carries over from the previous state, and since it
		 * touches views it must run on the UI thread.
		 */
		public void showState(int state) {
			this.state = state;
			switch (state) {
				// Shows the found user's info, the free actions and the add section, with the
				// found-free message.
				case DETAILS_STATE:
					{
						foundSection.setVisibility(View.VISIBLE);
						inviteSection.setVisibility(View.GONE);
						listSection.setVisibility(View.GONE);
						rateSection.setVisibility(View.GONE);
						searchMessage.setVisibility(View.VISIBLE);
						searchMessage.setText(getString(R.string.add_found_free));
						foundUserInfoSection.setVisibility(View.VISIBLE);
						freeActionsSection.setVisibility(View.VISIBLE);
						paidActionsSection.setVisibility(View.GONE);
						addSection.setVisibility(View.VISIBLE);
					}
					break;
				// Shows the invite section with the e-mail invite message and hides the user info,
				// both action groups and the add section.
				case INVITE_EMAIL_STATE:
					{
						foundSection.setVisibility(View.VISIBLE);
						inviteSection.setVisibility(View.VISIBLE);
						listSection.setVisibility(View.GONE);
						rateSection.setVisibility(View.GONE);
						searchMessage.setVisibility(View.VISIBLE);
						searchMessage.setText(String.format(getString(R.string.add_not_found_invite_email), getString(org.webrtc.R.string.app_name)));
						foundUserInfoSection.setVisibility(View.GONE);
						freeActionsSection.setVisibility(View.GONE);
						paidActionsSection.setVisibility(View.GONE);
						addSection.setVisibility(View.GONE);
					}
					break;
				// Shows the invite section with rates, the paid actions and the add section, with
				// the number invite message.
				case INVITE_MOBILE_STATE:
					{
						foundSection.setVisibility(View.VISIBLE);
						inviteSection.setVisibility(View.VISIBLE);
						rateSection.setVisibility(View.VISIBLE);
						foundUserInfoSection.setVisibility(View.GONE);
						listSection.setVisibility(View.GONE);
						searchMessage.setVisibility(View.VISIBLE);
						searchMessage.setText(String.format(getString(R.string.add_not_found_invite_number), getString(org.webrtc.R.string.app_name)));
						freeActionsSection.setVisibility(View.GONE);
						paidActionsSection.setVisibility(View.VISIBLE);
						addSection.setVisibility(View.VISIBLE);
					}
					break;
				// Shows the result list with the search message hidden and every other optional
				// section hidden.
				case LIST_STATE:
				{
					Logger.ErrorLogger.debug("setting layout for not found vippie id");
					foundSection.setVisibility(View.VISIBLE);
					inviteSection.setVisibility(View.GONE);
					listSection.setVisibility(View.VISIBLE);
					rateSection.setVisibility(View.GONE);
					searchMessage.setVisibility(View.GONE);
					foundUserInfoSection.setVisibility(View.GONE);
					freeActionsSection.setVisibility(View.GONE);
					paidActionsSection.setVisibility(View.GONE);
					addSection.setVisibility(View.GONE);
				}break;
				// Same layout as LIST_STATE, but the search message stays visible with the
				// no-match text.
				case NOT_FOUND_VIPPIE_ID: {
					Logger.ErrorLogger.debug("setting layout for not found vippie id");
					foundSection.setVisibility(View.VISIBLE);
					inviteSection.setVisibility(View.GONE);
					listSection.setVisibility(View.VISIBLE);
					rateSection.setVisibility(View.GONE);
					searchMessage.setVisibility(View.VISIBLE);
					searchMessage.setText(getString(R.string.add_no_match_at_all));
					foundUserInfoSection.setVisibility(View.GONE);
					freeActionsSection.setVisibility(View.GONE);
					paidActionsSection.setVisibility(View.GONE);
					addSection.setVisibility(View.GONE);
					} break;
				// Unknown values also land here and get the search layout, though the state field
				// keeps the unknown value.
				case SEARCH_STATE:
				default:
					{
						foundSection.setVisibility(View.VISIBLE);
						foundUserInfoSection.setVisibility(View.GONE);
						addSection.setVisibility(View.GONE);
						rateSection.setVisibility(View.GONE);
						inviteSection.setVisibility(View.GONE);
						listSection.setVisibility(View.GONE);
						searchMessage.setVisibility(View.VISIBLE);
						searchMessage.setText("");
						freeActionsSection.setVisibility(View.GONE);
						paidActionsSection.setVisibility(View.GONE);
					}
					break;
			}
		}

		/**
		 * Queues showState on the Handler, so the switch happens after the current callback
		 * returns and on the thread that created the activity.
		 */
		public void postState(final int state) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					showState(state);
				}
			});
		}

	}
}
