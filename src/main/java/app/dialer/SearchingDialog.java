/*
 * A translucent full-screen dialog that reports the outcome of a number search and offers audio,
 * video, paid-call, SMS-invite and close buttons. The constructor inflates the layout and gives
 * each button a listener object that holds this dialog; the call and invite listeners cast
 * listener to DialerCallListener. Callers drive the display by sending message codes 0
 * (searching), 1 (found) or 2 (not found) to uiHandler. Each code shows exactly one of the three
 * sections and shows the dialog if it is hidden. dismiss drops queued codes so a late message
 * cannot reopen it.
 */
package app.dialer;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

import common.util.log.Logger;

public class SearchingDialog extends Dialog
{
	public interface DialogListener
	{
		void onCallClicked();

		void onVideoCallClicked();
	}

	public Context				context;
	/**
	 * Must be a DialerCallListener, because the call and invite listeners cast it to that type.
	 */
	public DialogListener		listener;
	public TextView				titleView;
	public TextView				statusView, searchOutView;
	public LinearLayout			searchSection, foundSection, nonVippieSection;
	public TextView					closeButton;

	public SearchingDialog(Context ctx, DialogListener listener)
	{
		// A translucent theme with no title bar, so the layout supplies its own title view.
		super(ctx, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.searching_dialog);
		context = ctx;
		this.listener = listener;
		Logger.ErrorLogger.debug("init dialog in handler");

		titleView = (TextView) findViewById(R.id.dialog_title_custom);
		searchOutView = (TextView) findViewById(R.id.dialer_msg_search_out);
		statusView = (TextView) findViewById(R.id.dialer_mgs_search_tv);

		titleView.setText(R.string.callmode_dialog_title);
		searchOutView.setText(context.getString(R.string.dialer_msg_searching_out, context.getText(R.string.app_name)));

		searchSection = (LinearLayout) findViewById(R.id.search_msg_section);
		foundSection = (LinearLayout) findViewById(R.id.found_vippie_msg_section);
		nonVippieSection = (LinearLayout) findViewById(R.id.non_vippie_msg_section);
		closeButton = (TextView) findViewById(R.id.search_close_btn);

		// -- invite buttons --
		{
			// SMS
			ImageButton invitePopupSMS = (ImageButton) findViewById(R.id.invite_dialog);
			invitePopupSMS.setOnClickListener(new SmsInviteListener(SearchingDialog.this));
		}

        // One shared instance serves all three paid-call buttons below.
        PaidCallListener paidCallClickListener = new PaidCallListener(SearchingDialog.this);

		// Paid
		{
			ImageButton callButton = (ImageButton) findViewById(R.id.paid_call);
			callButton.setOnClickListener(paidCallClickListener);
			ImageButton audioCallButton = (ImageButton) findViewById(R.id.callmode_dialog_audio);
			audioCallButton.setOnClickListener(paidCallClickListener);
			audioCallButton = (ImageButton) findViewById(R.id.callmode_dialog_audio_vippie);
			audioCallButton.setOnClickListener(paidCallClickListener);

		}

		// FREE Audio
		{
			ImageButton callButton = (ImageButton) findViewById(R.id.callmode_dialog_freeaudio);
			callButton.setOnClickListener(new FreeAudioListener(SearchingDialog.this));
		}

		// FREE Video
		{
			ImageButton callButton = (ImageButton) findViewById(R.id.callmode_dialog_freevideo);
			callButton.setOnClickListener(new FreeVideoListener(SearchingDialog.this));
		}

		closeButton.setOnClickListener(new CloseDialogListener(SearchingDialog.this));
	}

	/*
	 * State handler to provide different interface modes UI for available features
	 */
	public Handler	uiHandler	= new Handler()
								{
									@Override
									public void handleMessage(Message msg)
									{
										switch (msg.what)
										{
										// Searching state: only the search section is visible.
										case 0:
											Logger.ErrorLogger.debug("BuddyDialog: handling wait for search result");
											titleView.setText(R.string.calling_searching);
											statusView.setText(R.string.dialer_msg_searching_number);
											searchSection.setVisibility(View.VISIBLE);
											foundSection.setVisibility(View.GONE);
											nonVippieSection.setVisibility(View.GONE);
											if (!isShowing())
												show();
											break;
										// Found state: the status text is built from the app name,
										// and only the found section is visible.
										case 1:
											Logger.ErrorLogger.debug("BuddyDialog: handling found Vippie");
											titleView.setText(String.format(context.getString(R.string.calling_found_vippie), context.getString(R.string.app_name)));
											String msgText = String.format(context.getString(R.string.dialer_msg_number_is_vippie, context.getString(R.string.app_name)));
											statusView.setText(msgText);
											searchSection.setVisibility(View.GONE);
											foundSection.setVisibility(View.VISIBLE);
											nonVippieSection.setVisibility(View.GONE);
											if (!isShowing())
												show();
											break;
										case 2:
											Logger.ErrorLogger.debug("BuddyDialog: handling normal number");
											titleView.setText(String.format(context.getString(R.string.calling_found_nonvippie),
													context.getString(R.string.app_name)));
											// msg.obj, when present, replaces the status text
											// through toString; otherwise the previous status
											// stays.
											if (msg.obj != null)
												statusView.setText(msg.obj.toString());
											searchSection.setVisibility(View.GONE);
											foundSection.setVisibility(View.GONE);
											nonVippieSection.setVisibility(View.VISIBLE);
											if (!isShowing())
												show();
											break;
										}
									}
								};

	@Override
	public void dismiss()
	{
		super.dismiss();
		// Drops all three queued state codes, because each handler case would otherwise call
		// show() again.
		uiHandler.removeMessages(2);
		uiHandler.removeMessages(1);
		uiHandler.removeMessages(0);
	}
}
