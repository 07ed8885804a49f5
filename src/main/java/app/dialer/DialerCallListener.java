/*
 * Turns the search dialog's call and video-call buttons into calls. Both build a SipUri from the
 * dialpad's number type and its unformatted number, start CallActivity from the host activity, and
 * then reset the dialpad's number helpers. Only the video flag differs between them.
 */
package app.dialer;

import com.jalvatra.sip.SipUri;

import unique.packagename.calling.CallActivity;

/**
 * Starts a voice or video call to the dialed number from the search dialog.
 */
public class DialerCallListener implements SearchingDialog.DialogListener {

    public final DialerFragment fragment;
    public DialerCallListener(DialerFragment dialerActivity) {
        this.fragment = dialerActivity;
    }


    @Override
    public void onCallClicked() {
        SipUri uri = new SipUri(fragment.dialpad.getNumberType(fragment.getDialedNumber()), "", fragment.dialpad.getNonFormattedNumber(), "");
        CallActivity.startCallActivity(fragment.hostActivity, uri.toFormattedUri(), false);
        fragment.dialpad.resetNumberUtils();
    }


    @Override
    public void onVideoCallClicked() {

        SipUri uri = new SipUri(this.fragment.dialpad.getNumberType(this.fragment.getDialedNumber()), "", this.fragment.dialpad.getNonFormattedNumber(), "");
        // Passing true here asks for video, where onCallClicked passes false.
        CallActivity.startCallActivity(this.fragment.hostActivity, uri.toFormattedUri(), true);
        fragment.dialpad.resetNumberUtils();
    }

}
