/*
 * Dials the stored SIP URI through the activity when run, with or without video.
 */
package app.call.ui;

import com.jalvatra.sip.SipUri;

import unique.packagename.calling.CallActivity;

public class CallDialRunnable implements Runnable {
    public final CallActivity activity;
    public final SipUri uri;
    public final boolean withVideo;

    public CallDialRunnable(CallActivity callActivity, SipUri sipUri, boolean withVideo) {
        this.activity = callActivity;
        this.uri = sipUri;
        this.withVideo = withVideo;
    }

    @Override
    public void run() {
        // Without a SIP client the dial is dropped silently and is not retried.
        if (this.activity.sipClient != null) {
            this.activity.createCall(-1, this.uri, null, 1, this.withVideo);
        }
    }
}
