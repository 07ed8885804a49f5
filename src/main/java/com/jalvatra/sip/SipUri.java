package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A SIP address: "displayName" &lt;sip:user@host:port;transport&gt;. The user part is a login, an
 * extension or a phone number; external marks a phone number outside the network (a paid call or
 * an SMS thread).
 */
public class SipUri implements Parcelable, Cloneable {

    /** Host used by the URI strings when the address has none (the account's domain). */
    public static String defaultHost;

    public String user;
    public String host;
    public int port;
    public String displayName;
    public String transport;
    /** The user part as a cleaned phone number ("+48 (12) 345" gives "+4812345"), or null. */
    public String normalizedNumber;
    public boolean external;

    public SipUri(String user, String host, String displayName, String transport) {
        this(user, host, 0, displayName, transport);
    }

    public SipUri(String user, String host, int port, String displayName, String transport) {
        this.user = user == null ? "" : user;
        this.host = host;
        this.port = port;
        this.displayName = displayName;
        this.transport = transport;
        this.normalizedNumber = isGsmNumber(this.user) ? cleanNumber(this.user) : null;
    }

    public SipUri(Parcel in) {
        user = in.readString();
        host = in.readString();
        port = in.readInt();
        displayName = in.readString();
        transport = in.readString();
        normalizedNumber = in.readString();
        external = in.readByte() != 0;
    }

    /**
     * Accepts "Name" &lt;sip:user@host:port;params&gt;, sip:user@host, user@host or a bare user. A
     * user=phone parameter marks the address external.
     */
    public static SipUri parse(String uri) {
        if (uri == null) {
            uri = "";
        }
        String s = uri.trim();
        String name = null;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            name = s.substring(0, lt).trim();
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            int gt = s.indexOf('>', lt);
            s = s.substring(lt + 1, gt > lt ? gt : s.length());
        }
        if (s.startsWith("sips:")) {
            s = s.substring(5);
        } else if (s.startsWith("sip:")) {
            s = s.substring(4);
        }
        String params = "";
        int semi = s.indexOf(';');
        if (semi >= 0) {
            params = s.substring(semi);
            s = s.substring(0, semi);
        }
        String user = s;
        String host = null;
        int port = 0;
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            user = s.substring(0, at);
            host = s.substring(at + 1);
            int colon = host.lastIndexOf(':');
            if (colon >= 0) {
                try {
                    port = Integer.parseInt(host.substring(colon + 1));
                    host = host.substring(0, colon);
                } catch (NumberFormatException e) {
                    // not a port: keep the host as it is
                }
            }
        }
        SipUri sipUri = new SipUri(user, host, port, TextUtils.isEmpty(name) ? null : name, params);
        sipUri.external = params.contains("user=phone");
        return sipUri;
    }

    /** A number of digits, with an optional leading "+" and spaces, dashes or brackets. */
    public static boolean isGsmNumber(String number) {
        return number != null && number.matches("\\+?[0-9 ()\\-]*[0-9][0-9 ()\\-]*");
    }

    private static String cleanNumber(String number) {
        return (number.startsWith("+") ? "+" : "") + number.replaceAll("[^0-9]", "");
    }

    public String getUser() {
        return user;
    }

    /** The normalized number when the user part is a phone number, otherwise the user part. */
    public String getNumber() {
        return TextUtils.isEmpty(normalizedNumber) ? user : normalizedNumber;
    }

    /** True when the user part is a phone number, which can also be dialled as a paid call. */
    public boolean isOurNumber() {
        return !TextUtils.isEmpty(normalizedNumber);
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(user);
    }

    public SipFormattedUri toFormattedUri() {
        return new SipFormattedUri(this, external);
    }

    /** The bare address: sip:user@host:port;transport. */
    public String toUriString() {
        StringBuilder sb = new StringBuilder("sip:").append(user);
        String h = TextUtils.isEmpty(host) ? defaultHost : host;
        if (!TextUtils.isEmpty(h)) {
            sb.append('@').append(h);
            if (port > 0) {
                sb.append(':').append(port);
            }
        }
        if (!TextUtils.isEmpty(transport)) {
            sb.append(transport);
        }
        return sb.toString();
    }

    /** The name-addr form: "displayName" &lt;sip:...&gt;, or &lt;sip:...&gt; without a display name. */
    public String toFullUri() {
        String addr = "<" + toUriString() + ">";
        return TextUtils.isEmpty(displayName) ? addr : "\"" + displayName + "\" " + addr;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return toFullUri();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user);
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeString(displayName);
        dest.writeString(transport);
        dest.writeString(normalizedNumber);
        dest.writeByte((byte) (external ? 1 : 0));
    }

    public static final Creator<SipUri> CREATOR = new Creator<SipUri>() {

        public SipUri createFromParcel(Parcel in) {
            return new SipUri(in);
        }

        public SipUri[] newArray(int size) {
            return new SipUri[size];
        }
    };
}
