/*
 * Represents a parked call that starts in state 3 with call id -1. Once accepted, it dials a URI
 * with user 9999 on the original host, port and transport, passing the parking code. A 30 second
 * timer ends the call if nobody accepts it, and both accept and end cancel that timer. When the
 * SIP stack is not ready at accept time, a ParkingCallListener is added to the SIP manager
 * instead, and end removes it again. The parking code travels through parcels after the base
 * call's fields.
 */
package unique.packagename.sip;

import android.os.Parcel;
import android.os.Parcelable;

import common.util.log.Logger;
import app.sip.manager.AbstractSipManager;
import app.sip.manager.SipClient;
import app.sip.manager.SipClient.SipClientListener;

import app.contacts.StringUtil;
import app.sip.ParkingCallListener;
import app.sipservice.ServiceExecutor;
import app.sipservice.SipService;

import com.jalvatra.calling.SipCall;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.VippieApplication;

public class ParkingSipCall extends SipCall {
	/// necessary fields for Parcelable creation
	public static final Parcelable.Creator<ParkingSipCall> CREATOR = new Parcelable.Creator<ParkingSipCall>() {
		public ParkingSipCall createFromParcel(Parcel in) {
			return new ParkingSipCall(in);
		}

		public ParkingSipCall[] newArray(int size) {
			return new ParkingSipCall[size];
		}
	};
	public String parkingCode;
	public SipClientListener listener;
	public Timer timer;

	/**
	 * Passes call id -1 to the base class; callId is set later from the makeCall result, in accept
	 * or in parkCall.
	 */
	public ParkingSipCall(SipUri uri, Contact contact, int withSwitch, String parkingCode, boolean useHold) {
		super(-1, uri, contact, withSwitch, useHold);
		this.parkingCode = parkingCode;
		this.setState(3);
		this.timer = new Timer();
		// schedule parking timeout
		timer.schedule(new ParkingTimerTask(), 30000L);
	}

	/**
	 * Fires on the Timer's own thread and submits end() to the executor returned by
	 * getContactRepository rather than running it directly.
	 */
	public class ParkingTimerTask extends TimerTask {

		@Override
		public void run() {
			((ServiceExecutor) StringUtil.getContactRepository()).submit(new Runnable() {

				@Override
				public void run() {
					end();
				}
			});

		}
	}

	// nothing to do in this case
	@Override
	public int makeCall() {
		// Returns -1 without dialing; the parking call is placed only from accept or parkCall.
		return -1;
	}

	@Override
	public int accept(boolean tab) {
		// cancel parking timeout
		if (this.timer != null) {
			timer.cancel();
			this.timer = null;
		}
		String msg = "ParkingSipCall accept. Make parking call to:" + this.uri.toUriString();
		Logger.ErrorLogger.debug(msg);
		// Keeps the parked call's host, port, display name and transport but replaces the user
		// with 9999.
		SipUri parkingUri = new SipUri("9999", this.uri.host, this.uri.port, this.uri.displayName, this.uri.transport);
		int status = -1;
		// A status of -1 or below counts as not ready; in that case status stays -1 and callId is
		// left unchanged.
		if (SipService.getSipStatus() > -1) {
			Logger.ErrorLogger.debug("ParkingSipCall pjsip stack is ready, calling parking now");
			status = SipService.makeCall(parkingUri, tab, this.parkingCode);
			callId = status;
		} else // register a callback and park once the sip manager is ready
		{
			Logger.ErrorLogger.debug("ParkingSipCall pjsip stack is not ready, registering callback");
			// The listener keeps tab and parkingUri so the call can be placed later, and it stays
			// added until unregisterListener runs from end.
			listener = new ParkingCallListener(this, tab, parkingUri);
			((AbstractSipManager) VippieApplication.getSipManager()).addListener(listener);
		}
		return status;
	}

	public final void unregisterListener() {
		if (this.listener != null) {
			SipClient sipManager = VippieApplication.getSipManager();
			((AbstractSipManager) sipManager).removeListener(listener);
			Logger.ErrorLogger.verbose("ParkingSipCall unregistering listener");
		}

	}

	@Override
	public String toString() {
		return "Parking" + super.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeString(this.parkingCode);
	}

	/**
	 * Must read in the same order writeToParcel writes, base fields first and then parkingCode; no
	 * timeout timer is started for a call rebuilt this way.
	 */
	public ParkingSipCall(Parcel in) {
		super(in);
		this.parkingCode = in.readString();
	}

	@Override
	public void end() {

		// Removes any listener added by accept before the base class ends the call.
		unregisterListener();
		super.end();
		Logger.ErrorLogger.debug("ParkingSipCall end");
		// cancel parking timeout
		if (this.timer != null) {
			timer.cancel();
			this.timer = null;

		}

	}

	/**
	 * Places the parking call the same way accept does when the stack is ready, and stores the
	 * returned status as the call's callId.
	 */
	public static int parkCall(ParkingSipCall parking, boolean tb, SipUri parkingUri) {
		int status = SipService.makeCall(parkingUri, tb, parking.parkingCode);
		parking.callId = status;
		return status;
	}

}
