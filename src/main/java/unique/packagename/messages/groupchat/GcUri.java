/*
 * A SIP URI for a group chat that can travel through a Parcel, built from the number alone with
 * its host set to "gc".
 */
package unique.packagename.messages.groupchat;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.sip.SipUri;

public class GcUri extends SipUri implements Parcelable {

    public GcUri(String number) {
        super(number, null, null, null);
        // Set after super, so the null host passed to the parent is replaced.
        host = "gc";
    }

    public GcUri(Parcel source) {
        super(source);
    }

    public final static Creator<GcUri> CREATOR = new Creator<GcUri>() {

        @Override
        public GcUri createFromParcel(Parcel source) {
            return new GcUri(source);
        }

        @Override
        public GcUri[] newArray(int size) {
            return new GcUri[size];
        }
    };

}
