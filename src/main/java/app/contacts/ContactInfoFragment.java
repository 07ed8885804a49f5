/*
 * Shows one contact's details and the actions on each of its numbers. onResume runs loadContact
 * and then bindContactView. loadContact resolves the contact from arguments or intent extras, or
 * builds an unsaved one from a bare number, and registers the fragment as a rate listener, which
 * onPause removes. bindContactView builds a ContactRowData adapter over the shared rateCache,
 * which onRateReceived fills, and starts SIP presence tracking for the default number. Activity
 * results go to whichever ActivityResultHandler was stored last, and then the contact is reloaded.
 * As the app bar scrolls, a collapsing header and a toolbar header swap places.
 */
package app.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.Calendar;
import java.util.HashMap;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import app.ui.BaseFragmentActivity;
import app.ui.VippieFragment;
import app.balance.ServiceRegistry;
import app.money.CurrencyFormatter;
import app.rate.RateService;
import app.rate.RateService.RateInfo;
import app.rate.RateService.RateListener;
import app.lordalor.LordaLorHelper;
import app.contacts.result.ActivityResultHandler;
import app.sip.ParkingListener;
import app.sip.PresenceInfo;
import common.util.log.Logger;
import app.sip.manager.SipAccountController;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactMode;
import unique.packagename.features.search.FoundUser;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.ActionBarView;
import unique.packagename.widget.CollapseActionBarView;
import unique.packagename.widget.LinearListView;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class ContactInfoFragment extends VippieFragment implements ParkingListener, RateListener, View.OnTouchListener, AppBarLayout.OnOffsetChangedListener {

    private static final String LOG_TAG = "ContactInfoFragment";

    /**
     * Bound to the looper of the thread that constructs the fragment; the avatar download thread
     * posts a ContactInfoUpdater through it.
     */
    public final Handler mHandler = new Handler();

    public Contact contact;
    public FoundUser foundUser;
    public LinearListView numbersList;

    public LinearLayout inviteSection, panelSave, panelAddNew,
            panelAddExisting;

    public boolean favorite;

    public PresenceReceiver presenceReceiver;
    public String presenceText = "";
    
	public CollapseActionBarView collapseActionBar;
	public ActionBarView toolbarHeader;
	public boolean headerShown = false;

    public boolean videoPossible = true;
    /**
     * Bitmask read in onCreateView: flag 4 shows the incoming call-log section and flag 256 shows
     * the bottom bar. Integer.MAX_VALUE has both bits set.
     */
    public int panels = Integer.MAX_VALUE;//by default everything is shown

    /**
     * Keyed by a number's normalized form without the "int" prefix. The same map is passed to
     * every new adapter, so rates received earlier survive a rebind.
     */
    public HashMap<String, RateInfo> rateCache = new HashMap<String, RateInfo>();
	public ImageView avatarImage;
    
    public ContactMode contactMode = ContactMode.NORMAL;

    @Override
    public String getTitle(Context context) {
        return null;
    }

    /**
     * Lookup order is argument p_lookupkey, intent EXTRA_LOOKUP_KEY, intent EXTRA_CONTACT_ID,
     * argument p_contactId, then a match on the call-log display name. It reads the activity's
     * intent, so the fragment must be attached.
     */
    public final void loadContact() {

        String lookupKey=null;
        if(getArguments()!=null){
            lookupKey = getArguments().getString("p_lookupkey");
        }

        if (TextUtils.isEmpty(lookupKey)) {
            lookupKey = getActivity().getIntent().getStringExtra(
                    "EXTRA_LOOKUP_KEY");
        }

        if (!TextUtils.isEmpty(lookupKey)) {

            contact = StringUtil.provider.getContactByLookupKey(lookupKey);
        } else {

            long contactId = getActivity()
                    .getIntent()
                    .getLongExtra("EXTRA_CONTACT_ID", -1);
            
            // The argument id is used only when the intent carried no id and the default -1 came
            // back.
            if (getArguments() != null && contactId == -1) {
                contactId = getArguments().getLong("p_contactId", -1);
            }

            if (contactId < 0) {// try to find contact by number
                String number = getActivity().getIntent().getStringExtra(
                        "extra_call_log_displayname");
                // A missing display name is searched as the empty string rather than passed as
                // null.
                if (number == null) number = "";
                Contact found = StringUtil.provider.getContactByNumber(number, false);
                if (found != null) {
                    contactId = found.id;
                } else {
                    contactId = -1;
                }
            }

            if (contactId >= 0) {
                contact = StringUtil.provider.getContactById(contactId);
            }

        }

        // A placeholder contact (id below zero) counts as not found, so the bare-number extra is
        // tried.
        if (contact == null || contact.id < 0) {
            String number = getActivity().getIntent().getStringExtra(
                    "EXTRA_NOT_A_CONTACT_NUMBER");

            if (number == null) {
                // Nothing was resolved, so this returns before the rate listener is registered.
                return;
            } else {
                contact = new Contact();
                contact.phones.add(Phone.create(number, 0));
                contact.name = number;
                contact.id = -1;

                // Only for a found user: the save panel is shown, the avatar downloads off the UI
                // thread, and the view update is posted back through mHandler.
                if (foundUser != null) {
                    panelSave.setVisibility(View.VISIBLE);

                    new Thread(new Runnable() {
                        public void run() {
                            ((SipManager) VippieApplication.getSipManager()).getAvatarManager()
                                    .downloadAvatar(Integer.toString(foundUser.login));

                            mHandler.post(new ContactInfoUpdater(ContactInfoFragment.this));

                        }
                    }).start();
                    panelAddNew.setOnClickListener(new InfoActionListener(this));
                    panelAddExisting.setOnClickListener(new InfoSecondActionListener(this));

                }

            }

        }

        // With no numbers the host activity is finished, but the rest of this method still runs.
        if (contact.phones.size() == 0) {
            getActivity().finish();
        }

        // Added on every load; onPause removes it, so listener registrations pair with resume and
        // pause.
        checkrateHandler = ((ServiceRegistry) VippieApplication
                .getRegistry()).store;

        if(checkrateHandler != null) {
        	checkrateHandler.addListener(this);
        }else {
        	Log.e(LOG_TAG, "problem obtaining checkrateHandler");
        }
        
    }
    
    /** "Add new" on the found-user panel: the system insert screen for the user's number. */
    public static void showInfoActions(ContactInfoFragment fragment) {
        refreshController(fragment);
    }

    /** "Add to existing" on the found-user panel: the system picker of the contact to extend. */
    public static void showSecondaryActions(ContactInfoFragment fragment) {
        refreshAddController(fragment);
    }

    /** Puts the text on the clipboard and confirms with a toast. */
    public static void copyText(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text also serves as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(activity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    public static void refreshController(ContactInfoFragment fragment) {
        fragment.initController();
    }

    public static void refreshAddController(ContactInfoFragment fragment) {
        fragment.buildAddController();
    }
    
    /**
     * Builds an incoming tracker that knows the found user, attaches it to this fragment and
     * stores it so onActivityResult can forward results to it.
     */
    public final void initController() {
        ActivityResultHandler.IncomingTrackerBuilder builder = new ActivityResultHandler.IncomingTrackerBuilder();
        builder.handler.setFoundUser(foundUser);
        builder.handler.attachIncoming(this);
        actionController = builder.handler;
    }

    public ActivityResultHandler actionController;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the handler stored most recently gets results. initController, buildAddController
        // and the edit action each replace it.
        if (actionController != null) {
            actionController.handleActivityResult(this, requestCode, resultCode, data);
        }
        // Any successful result reloads and rebinds, whatever its request code.
        if (resultCode == Activity.RESULT_OK) {
            loadContact();
            bindContactView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            favorite = savedInstanceState.getBoolean("extra_favorite_state");
        }
        panels = getActivity().getIntent().getIntExtra("panels", Integer.MAX_VALUE);
        foundUser = (FoundUser) (getActivity().getIntent().getParcelableExtra("EXTRA_FOUND_USER"));

        Intent intent = getActivity().getIntent();
        ContactMode mode = ContactMode.NORMAL;
        if (intent != null) {
            // The extra is used as an index into ContactMode.values(), so it must be a valid
            // ordinal. Its default is NORMAL's ordinal.
            mode = ContactMode.values()[intent.getIntExtra("mode", mode.ordinal())];
        }
        contactMode = mode;

        if(getArguments()!=null){
            videoPossible = getArguments().getBoolean("p_video_possible", true);

            // The argument p_mode is read only when the intent left the mode at NORMAL, so a
            // non-NORMAL mode from the intent wins.
            if(contactMode.equals(ContactMode.NORMAL)){
                contactMode = ContactMode.values()[getArguments().getInt("p_mode", ContactMode.NORMAL.ordinal())];
            }
        }
        
        // Without this, onCreateOptionsMenu is never called for the fragment.
        setHasOptionsMenu(true);

    }

    /**
     * Same flow as initController, but it builds and attaches an outgoing tracker.
     */
    public final void buildAddController() {
        ActivityResultHandler.OutgoingTrackerBuilder builder = new ActivityResultHandler.OutgoingTrackerBuilder();
        builder.handler.setFoundUser(foundUser);
        builder.handler.attachOutgoing(this);
        actionController = builder.handler;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_info, menu);
        // The icon follows contact.starred, or the restored favorite flag while no contact is
        // loaded.
        updateFavoriteIcon(menu.findItem(R.id.action_contact_favorite));
        menu.findItem(R.id.action_contact_edit).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.contact_info, container, false);

        collapseActionBar= (CollapseActionBarView) view.findViewById(R.id.float_header_view);
        toolbarHeader = (ActionBarView) view.findViewById(R.id.toolbar_header_view);

        if(toolbarHeader !=null){
            toolbarHeader.hideBackButton();
        }

        avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
        numbersList = (LinearListView) view.findViewById(R.id.contact_numbers_list);

        ImageButton inviteButton = (ImageButton)view.findViewById(R.id.contact_info_invite_btn);
        TextView inviteText = (TextView)view.findViewById(R.id.contact_info_invite_text);
        inviteSection = (LinearLayout)view.findViewById(R.id.contact_info_invite_section);

        inviteText.setText(String.format(
                getString(R.string.contact_invite_to_vippie), getString(R.string.app_name)));

        panelSave = (LinearLayout) view.findViewById(R.id.panel_found_user_save);
        panelAddNew = (LinearLayout) view.findViewById(R.id.panel_found_user_add_new);
        panelAddExisting = (LinearLayout) view
                .findViewById(R.id.panel_found_user_add_existing);

        AppBarLayout appbarLayout = (AppBarLayout)view.findViewById(R.id.appbar);
        // Scroll offsets go to onOffsetChanged, which swaps the two headers.
        appbarLayout.addOnOffsetChangedListener(this);

        // The toolbar becomes the action bar, with up navigation, only when hosted by a
        // BaseFragmentActivity.
        if(getActivity() instanceof BaseFragmentActivity) {
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            ((BaseFragmentActivity) getActivity()).setSupportActionBar(toolbar);

            ActionBar ab = ((BaseFragmentActivity)getActivity()).getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
        String panelsMessage = "setting panels visibility: " + panels;
        // panel flag, view id
        int[][] panelSettings = new int[][] {
                { 4, R.id.contacts_call_log_section_incoming },
                { 256, R.id.panel_bottom_bar }
        };
        // Each pair is a flag and a view id, and the view is shown when its bit is set in panels.
        // For example, panels = 256 hides the call-log section and shows the bottom bar. Views
        // missing from the layout are skipped.
        for (int i = 0; i < panelSettings.length; i++) {
            View panelContainer = view.findViewById(panelSettings[i][1]);
            if(panelContainer == null ) continue;
            panelContainer.setVisibility((panels & panelSettings[i][0]) != 0 ? View.VISIBLE : View.GONE);
        }
        return view;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters with the same URI the receiver was registered with. Clearing the field lets
		// the next bindContactView register a fresh receiver.
		if( presenceReceiver != null ) {
			SipAccountController presenceManager = ((SipManager) VippieApplication.getSipManager()).accountController;
			presenceManager.unregister(getActivity(), presenceReceiver.sipUri, presenceReceiver);
			presenceReceiver = null;
		}
	}

    /**
     * Called when the AppBarLayout position change
     * */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The collapsed fraction of the bar. With an offset of -180 and a total scroll range of
        // 200 it is 0.9, so the toolbar header takes over.
        float percentage = ((float)Math.abs(verticalOffset)) / appBarLayout.getTotalScrollRange();

        // headerShown is true while the collapsing header is visible. It flips only when the 0.9
        // threshold is crossed, so repeated offsets on the same side change nothing.
        if (percentage >= 0.9f && headerShown) {
            toolbarHeader.setVisibility(View.VISIBLE);
            collapseActionBar.setVisibility(View.GONE);
            headerShown = !headerShown;
        } else if (percentage < 0.9 && !headerShown) {
            toolbarHeader.setVisibility(View.GONE);
            collapseActionBar.setVisibility(View.VISIBLE);
            headerShown = !headerShown;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contact_favorite:
                if (contact != null) {
                    // Toggles from the contact's own starred flag, not from the favorite field.
                    favorite = !contact.starred;
                    contact.starred = favorite;

                    // The icon and the stored contact are refreshed only for a positive result,
                    // but the in-memory starred flag is already flipped either way.
                    if (ContactsPresenter.getInstance().setStarred(contact, favorite) > 0) {
                        updateFavoriteIcon(item);

                        VippieApplication.getLegacyConfig().refreshContact(contact);
                        String message = "setContactFavorite:" + contact.name
                                + ", favorite state: " + contact.starred;
                    }
                }
                break;
            case R.id.action_contact_edit:
                // The unsaved placeholder (id -1) cannot be edited. The edit handler replaces
                // actionController so that the result with request code 12 reaches it.
                if (contact != null && contact.id != -1) {
                    ActivityResultHandler.EditTrackerBuilder editBuilder = new ActivityResultHandler.EditTrackerBuilder(
                            contact);
                    startActivityForResult(editBuilder.handler.createEditIntent(editBuilder.contact), 12);
                    actionController = editBuilder.handler;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Syncs the favorite field from the contact before choosing the drawable.
     */
    public final void updateFavoriteIcon(MenuItem item) {
        if (contact != null){
            favorite = contact.starred;
        }
        //should change icon state
        item.setIcon(favorite ? R.drawable.contacts_actions_fav : R.drawable.contacts_actions_add_to_fav);
    }

	public ContactRowData numbersAdapter;

    public RateService checkrateHandler;

	/**
	 * One row per phone number. A row shows free call, video and SMS buttons or an invite layout,
	 * an international call and SMS row with rates or progress bars, and a share button in
	 * share-picking mode.
	 */
	public static class ContactRowData extends BaseAdapter {

		public HashMap<String, RateInfo> rateCache = new HashMap<String, RateInfo>();
		public RateService rateService;
		public Context context;
		public LayoutInflater inflater;
		public Contact contact;
		public FoundUser foundUser;
		/**
		 * False on every new adapter and after onPause. While false, even a cached rate is hidden
		 * and a rate request is sent. The first such bind sets it true, so later redraws show
		 * cached rates.
		 */
		public boolean active = false;
		public boolean videoPossible;
		public ContactInfoFragment fragment;
		public boolean pickMode = false;

		/**
		 * Message 1 resets a row. It goes through the message queue, so the reset runs after the
		 * current bindRow has finished and overrides the visibility set there.
		 */
		public Handler rowHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 1:
					resetRow((ViewHolder) msg.obj);
					return;
				}
			}

		};

		public ContactRowData(ContactInfoFragment fragment, Context context, Contact contact,
				HashMap<String, RateInfo> rateCache,
                FoundUser foundUser, boolean videoPossible) {
			super();
			this.rateCache = rateCache;
			this.contact = contact;

			this.videoPossible = videoPossible;
			this.inflater = LayoutInflater.from(context);
			this.rateService = ((ServiceRegistry) VippieApplication
					.getRegistry()).store;
			this.context = context;
			this.fragment = fragment;
			this.pickMode = fragment.contactMode == ContactMode.PICK_PHONE_NUMBER;
			this.foundUser = foundUser;
		}

		@Override
		public int getCount() {
			// The count comes from phones, while rows read getPhoneList(); both must hold the same
			// numbers for every position to resolve.
			return contact.phones.size();
		}

		@Override
		public Object getItem(int arg0) {
			return contact.getPhoneList().get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Shows the share button, hides the free row, shows the invite layout and hides the
		 * international row.
		 */
		public void resetRow(ViewHolder holder) {
			setVisibleIfPresent(true, holder.shareButton);
			setRowVisibility(holder, false);
			setVisibleIfPresent(false, holder.intRow);
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			final Phone phone = contact.getPhoneList().get(arg0);
			View convertView;
			ViewHolder holder;

			// A new row is inflated and its views are cached in a holder. The holder becomes the
			// row's tag after binding.
			if (arg1 == null) {
				convertView = inflater.inflate(R.layout.contact_info_number_row_new, null);

				convertView.setFocusable(true);

				holder = new ViewHolder();

				holder.typeLabel = (TextView) convertView
						.findViewById(R.id.contacts_info_numbers_type);

				holder.numberText = (TextView) convertView
						.findViewById(R.id.contacts_info_numbers_number);

				holder.inviteLayout = (LinearLayout) convertView
						.findViewById(R.id.contact_info_invite_layout);

				holder.inviteButton = (ImageView) convertView
						.findViewById(R.id.contact_info_invite_btn);

				holder.inviteLayout.setVisibility(View.GONE);
				holder.freeRow = (LinearLayout)convertView.findViewById(R.id.vippie_free_row);
				holder.freeCallButton = (ImageView)convertView.findViewById(R.id.vippie_freecall);
				holder.freeVideoButton = (ImageView)convertView.findViewById(R.id.vippie_freevid);
				holder.freeSmsButton = (ImageView)convertView.findViewById(R.id.vippie_freesms);
				holder.intRow = (LinearLayout)convertView.findViewById(R.id.contact_int_row);
				holder.intCallButton = (LinearLayout)convertView.findViewById(R.id.contact_int_call);
				holder.intSmsButton = (LinearLayout)convertView.findViewById(R.id.contact_int_sms);

				holder.callProgress = (ProgressBar)convertView.findViewById(R.id.contact_checkrate_call_progress);
				holder.smsProgress = (ProgressBar)convertView.findViewById(R.id.contact_checkrate_sms_progress);
				holder.callRate = (TextView)convertView.findViewById(R.id.call_rate);
				holder.smsRate = (TextView)convertView.findViewById(R.id.sms_rate);
				
				holder.shareButton = (LinearLayout)convertView.findViewById(R.id.contact_share);
				
			} else {

				convertView = arg1;
				// A recycled row reuses the holder stored in its tag.
				holder = (ViewHolder) convertView.getTag();
			}
			// A first row that is not external keeps only the free SMS button and hides its number
			// and type label.
			if(arg0 == 0 && !phone.external) {
				bindRow(holder, phone, convertView);
				convertView.setTag(holder);
				holder.freeSmsButton.setVisibility(View.VISIBLE);
				holder.freeCallButton.setVisibility(View.GONE);
				holder.freeVideoButton.setVisibility(View.GONE);
				holder.numberText.setVisibility(View.GONE);
				holder.typeLabel.setVisibility(View.GONE);
			}else {
				bindRow(holder, phone, convertView);
				convertView.setTag(holder);
			}
			if(pickMode) {
				// INVISIBLE rather than GONE, so the international SMS button keeps its space in
				// pick mode.
				holder.intSmsButton.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		public final void bindRow(final ViewHolder holder, final Phone phone, final View wholeRow) {
            // An external number with no found user gets the invite row. When it is the contact's
            // only number, the invite layout is hidden as well.
            if (phone.external && foundUser == null) {
				holder.typeLabel.setText(formatTypeLabel(phone.labelType, phone.customLabel));
				setRowVisibility(holder, false); // hide freerow, show invite
													// row
				if (contact.phones.size() == 1) {
					holder.inviteLayout.setVisibility(View.GONE);						
				} else {
					phone.getNumber();
					holder.inviteButton
                            .setOnClickListener(new ProfileActionListener(this, phone.user));
				}
				wholeRow.setVisibility(View.VISIBLE);
				setVisibleIfPresent(false, holder.shareButton);

			} else if(fragment.contactMode == ContactMode.PICK_PHONE_NUMBER_FOR_SHARE) {
					// In share-picking mode the reset is queued rather than run now, so it wins
					// over setShareVisibility at the end of this method.
					Message hMsg = rowHandler.obtainMessage(1, holder);
					rowHandler.sendMessage(hMsg);
					holder.shareButton.setOnClickListener(new ShareNumberClickListener(this, phone));
					
            } else {
				setVisibleIfPresent(false, holder.shareButton);
				holder.typeLabel.setText(formatTypeLabel(phone.labelType, phone.customLabel));
				holder.freeCallButton.setOnClickListener(new CallClickListener(this, phone));
				holder.freeVideoButton.setOnClickListener(new VideoCallClickListener(this, phone));
				holder.freeSmsButton.setOnClickListener(new MessageClickListener(this, phone));
				setRowVisibility(holder, true);
				// The video button is hidden even though setRowVisibility just showed the free
				// row.
				if (!videoPossible) {
					holder.freeVideoButton.setVisibility(View.GONE);
				}

				wholeRow.setVisibility(View.VISIBLE);
			}

			holder.intCallButton
					.setOnClickListener(new PhoneCallClickListener(this, phone));
			final MessageCloneClickListener smsListener = new MessageCloneClickListener(this, phone);
			holder.intSmsButton.setOnClickListener(smsListener);

            // The normalized number is the rateCache key and the base of the rate request code.
            final String phoneNumber = phone.normalizedNumber;

			if (active && rateCache.containsKey(phoneNumber)) {

				holder.callRate.setText(CurrencyFormatter.formatAmount(rateCache.get(phoneNumber).rate));
				holder.callRate.setVisibility(View.VISIBLE);
				holder.callRate.invalidate();
				
			}else {
				holder.callRate.setVisibility(View.GONE);
			}
			
			if (active && rateCache.containsKey(phoneNumber)) {

				holder.smsRate.setText(CurrencyFormatter.formatAmount(rateCache.get(phoneNumber).smsRate));
				holder.smsRate.setVisibility(View.VISIBLE);
				holder.callProgress.setVisibility(View.GONE);
				holder.smsProgress.setVisibility(View.GONE);
			} else {
				
				// No rate to show, so the progress bars appear and a rate request is sent as "int"
				// plus the number. For example, "48123" is requested as "int48123", and
				// onRateReceived caches it under "48123".
				holder.callProgress.setVisibility(View.VISIBLE);
				holder.smsProgress.setVisibility(View.VISIBLE);
				holder.callRate.setVisibility(View.GONE);
				holder.smsRate.setVisibility(View.GONE);

				active = true;
				
				String regCode = "int" + phoneNumber;
				
				if ( regCode!= null && regCode.length() != 0) {
					try {
						SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
						rateService.requestRates(context, settings.getUserName(), 
										settings.getPassword(), regCode);
					} catch (Exception e) {
						Log.e(LOG_TAG, "", e);
					}
				}
				
			}			

			holder.numberText.setText(phone.user);
			
			// The international row appears for external numbers or the app's own numbers, but
			// never when a found user has an empty phone number.
			boolean isContactNumberVippieOrOur = phone.external || phone.isOurNumber();
			isContactNumberVippieOrOur = foundUser != null && TextUtils.isEmpty(foundUser.phoneNumber) ? false : isContactNumberVippieOrOur;
			setShareVisibility(holder, isContactNumberVippieOrOur);
		}
		
		public final void setShareVisibility(ViewHolder holder, boolean showShareButton) {
				setVisibleIfPresent(showShareButton, holder.intRow);
		}

		public final void setRowVisibility(final ViewHolder holder, boolean showFreeRow) {
			setVisibleIfPresent(showFreeRow, holder.freeRow);
			setVisibleIfPresent(!showFreeRow, holder.inviteLayout);
		}

		/**
		 * Null views are skipped, so rows whose layout lacks a given view still bind.
		 */
		public final void setVisibleIfPresent(boolean visible, View target) {
			if(target != null) {
				if (visible) {
					target.setVisibility(View.VISIBLE);
				} else {
					target.setVisibility(View.GONE);
				}
			}

		}

		/**
		 * Uses the platform's label for the phone type code; for the custom type the platform
		 * returns the given custom label.
		 */
		public final CharSequence formatTypeLabel(int type, String label) {
			return ContactsContract.CommonDataKinds.Phone.getTypeLabel(
					context.getResources(), type, label);
		}

		public class ViewHolder {
			public TextView typeLabel;
			public TextView numberText;
			public ImageView inviteButton;
			public LinearLayout inviteLayout;
			public LinearLayout shareButton;
			public LinearLayout freeRow;
			public ImageView freeCallButton;
			public ImageView freeVideoButton;
			public ImageView freeSmsButton;
			public LinearLayout intCallButton;
			public LinearLayout intSmsButton;
			public LinearLayout intRow;

			public ProgressBar callProgress;
			public ProgressBar smsProgress;
			public TextView callRate;
			public TextView smsRate;
		}
	}

    /**
     * Keeps the URI it was registered for so that onDestroyView can unregister it. Each broadcast
     * is moved to the UI thread before it touches views.
     */
    public class PresenceReceiver extends BroadcastReceiver {
           public SipUri sipUri;

		public PresenceReceiver(SipUri sipUri) {
			super();
			this.sipUri = sipUri;
		}

		@Override
        public void onReceive(final Context context, final Intent intent) {
        	getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					  handlePresence(ContactInfoFragment.this, intent);
				}
        	});

        }
    };

    public static void handlePresence(ContactInfoFragment fragment, Intent aIntent) {
        fragment.applyPresence(aIntent);
    }

    /**
     * Status 2 means online, 3 offline, 4 away and 5 busy. Any other code leaves the previous text
     * and icon, which are then re-applied to both headers.
     */
    public final void applyPresence(Intent aIntent) {
    	
        int presence = aIntent.getIntExtra("onPresenceChangedStatusExtra", 0);
        long timestamp;
        switch (presence) {

                case 2: // ONLINE
                    presenceText = getString(R.string.presence_online);
                    collapseActionBar.setPresenceIcon(R.drawable.online);
                    break;
                case 3: //OFFLINE
					timestamp = aIntent
							.getLongExtra(
									"onPresenceChangedTimestampExtra",
									-1);
					// With a last-seen time, the text is relative at minute granularity, such as
					// "5 minutes ago". Without one it is the plain offline string.
					if (timestamp > 0) {
                        presenceText = DateUtils
                                .getRelativeTimeSpanString(
                                        timestamp,
                                        Calendar.getInstance().getTimeInMillis(),
                                        DateUtils.MINUTE_IN_MILLIS).toString();
                        collapseActionBar.setPresenceIcon(R.drawable.offline);
					}else {
                        presenceText = getString(R.string.presence_offline);
                        collapseActionBar.setPresenceIcon(R.drawable.offline);
                    }
                    break;
                case 4://AWAY
                    presenceText = getString(R.string.presence_away);
                    collapseActionBar.setPresenceIcon(R.drawable.away);
                    break;
                case 5: // BUSY
                    presenceText = getString(R.string.presence_busy);
                    collapseActionBar.setPresenceIcon(R.drawable.busy);
                    break;
                default:
                    break;
        }
        collapseActionBar.setSubtitle(presenceText);
        toolbarHeader.setSubtitle(presenceText);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up edits made in other screens.
        loadContact();
        bindContactView();

    }

    /**
     * Builds a new adapter on each call. A presence session is created on every bind, but the
     * receiver is registered only once per view.
     */
    public final void bindContactView() {
        // Nothing is bound while no contact is loaded.
        if (contact != null) {

            numbersAdapter = new ContactRowData(this, getActivity(),
                    contact, rateCache, foundUser, videoPossible);

            Log.e(LOG_TAG, "contact has "+contact.phones.size());
            numbersList.setAdapter(numbersAdapter);
            AppImageLoader imageLoader = AppImageLoader.getInstance();

           // contact.organization is passed as the image source to both the avatar view and the
           // toolbar header.
           imageLoader.displayImage(contact.organization, avatarImage, AppImageLoader.contactOptions);

            toolbarHeader.loadAvatar(contact.organization, false);

            SipUri sipUri = contact.getFirstPhone();
            if (sipUri == null || sipUri.external) {
                if (foundUser != null) {
                    int login = foundUser.login;
                }

            }

            if(contact != null) {
                contact.getPhoneCount();
            }

            inviteSection.setVisibility(View.GONE);

            SipUri defaultPhone = contact.getDefaultPhone();

            if (defaultPhone != null) {

                SipManager sipManager = (SipManager) VippieApplication.getSipManager();
                SipAccountController presenceManager = sipManager.accountController;

                // Presence is tracked only for a default number that is not external and has a
                // formatted SIP URI.
                if (!defaultPhone.external) {
                    String presenceMessage = "setSipPresence of " + defaultPhone;
                    SipFormattedUri formattedSipUri = defaultPhone.toFormattedUri();

                    long contactId = -1;
                    if (contact != null) {
                    contactId = contact.id;
                    }

                    if (formattedSipUri != null) {
                        long contactId__ = -1;
                        if (contact != null) {
                            contactId__ = contact.id;
                        }

                        PresenceInfo presenceInfo = presenceManager
                                .createSession(formattedSipUri, contactId__);
                        // The session's current text is shown right away, before any presence
                        // broadcast arrives.
                        collapseActionBar.setContactStatus(presenceInfo.presenceText);
                        if(presenceReceiver == null) {
                            presenceReceiver = new PresenceReceiver(formattedSipUri);
                            presenceManager.register(getActivity(), formattedSipUri,
                                    contactId, presenceReceiver);
                        }
                                    
                    }
                }

            }

            collapseActionBar.setTitle(contact.name);
            toolbarHeader.setTitle(contact.name);

			// create the chat fragment only if there are
			// numbers
			if(contact.hasVisiblePhone()) {
				String login = contact.getDefaultPhone().label;
				String number = "";
				if(numbersList != null) {
					number = contact.phones.isEmpty() ? "" : contact.phones.iterator().next().toFormattedUri().getNumber();
				}
				Fragment chatFragment = new PolicyOptionsChatFragment();
				Bundle chatBundle = new Bundle();
				chatBundle.putParcelable("contact", contact);
				chatBundle.putString("login", login);
				chatBundle.putString("number", number);
				chatFragment.setArguments(chatBundle);
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.content_policy_fragment, chatFragment, null);
				ft.commit();
			}
        }

    }

    /**
     * Caches the rate of one of the contact's numbers (requested as "int" + canonical number, the
     * key the rows read) and redraws the rows on the UI thread.
     */
    @Override
    public void onRateReceived(RateInfo info) {
        // Ignores results without the "int" prefix, or any that arrive after the fragment has been
        // detached.
        if (info.number == null || !info.number.startsWith("int") || getActivity() == null) {
            return;
        }
        // Removing the 3-character prefix gives the normalized number that the rows look up.
        rateCache.put(info.number.substring(3), info);
        // Adapter updates must run on the UI thread, and the rate callback gives no guarantee of
        // which thread it runs on.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (numbersAdapter != null) {
                    numbersAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Stops rate callbacks while paused. The adapter made on the next resume starts inactive
        // anyway.
        if(checkrateHandler != null) {
            checkrateHandler.removeListener(this);
        }
        if(numbersAdapter != null) {
            numbersAdapter.active = false;
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate so the icon is right before a contact is loaded.
        outState.putBoolean("extra_favorite_state", favorite);
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves every touch to the view's normal handling.
		return false;
	}

    /**
     * Opens an SMS composer with the invite text. From KitKat on it uses SENDTO with smsto:, and
     * before that VIEW with sms:. An empty number leaves the recipient unset, and a failure to
     * start, such as no handler, is logged.
     */
    public static void sendSms(Activity activity, String number) {

        String message = LordaLorHelper.inviteText(activity);

        Intent intent = null;

        // Add the body of the text message, and the number to send it to, as
        // extras
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {


            intent = new Intent(Intent.ACTION_SENDTO);

            if (!StringUtil.isEmptyString(number)) {
                intent.setData(Uri.parse("smsto:" + number));
            }

            intent.putExtra("sms_body", message);

        } else {
            intent = new Intent(Intent.ACTION_VIEW);

            if (!StringUtil.isEmptyString(number)) {
                intent.setData(Uri.parse("sms:" + number));
            }

            intent.putExtra("sms_body", message);

        }
        try {
            activity.startActivity(intent);
        }
        catch (Exception ex) {
            Logger.ErrorLogger.error(ex);
        }
    }


}
