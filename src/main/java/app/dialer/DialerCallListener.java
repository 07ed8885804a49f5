package app.dialer;

import com.jalvatra.sip.SipUri;

import unique.packagename.calling.CallActivity;

/**
 * Starts a voice or video call to the dialed number from the search dialog.
 */
public class DialerCallListener implements SearchingDialog.DialogListener {

    /**
     * Fragment that supplies the dialpad and the host activity for the call.
     */
    public final DialerFragment fragemnt;
    public DialerCallListener(DialerFragment dialerActivity) {
        this.fragemnt = dialerActivity;
    }


    @Override
    public void onCallClicked() {
        // Uses the dialpad's number type and non-formatted number, then resets the dialpad's
        // number state once the call has started.
        SipUri uri = new SipUri(fragemnt.dialpad.getNumberType(fragemnt.getDialedNumber()), "", fragemnt.dialpad.getNonFormattedNumber(), "");
        CallActivity.startCall(fragemnt.hostActivity, uri.asString(), false);
        fragemnt.dialpad.resetNumberUtils();
    }


    @Override
    public void onVideoCallClicked() {

        SipUri uri = new SipUri(this.fragemnt.dialpad.getNumberType(this.fragemnt.getDialedNumber()), "", this.fragemnt.dialpad.getNonFormattedNumber(), "");
        // Same as onCallClicked, with the video flag set.
        CallActivity.startCall(this.fragemnt.hostActivity, uri.asString(), true);
        fragemnt.dialpad.resetNumberUtils();
    }

}
