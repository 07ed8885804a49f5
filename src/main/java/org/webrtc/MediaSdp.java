package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One media section of an SDP ("m=" line and the lines under it). The text passed in is the
 * section without its "m=" prefix, as SessionDescriptionParser splits it; toString rebuilds the
 * section with CRLF line ends.
 */
public class MediaSdp {

    /** Direction of the section, from its a=sendrecv/sendonly/recvonly/inactive line. */
    public enum MediaState {
        SENDRECV, SENDONLY, RECVONLY, INACTIVE
    }

    public final int index;
    public String media;
    public int port;
    public String proto;
    public String formats;
    public List<MediaSdpAttr> lines = new ArrayList<MediaSdpAttr>();

    public MediaSdp(String section, int index) {
        this.index = index;
        String[] all = section.split("\r\n");
        String[] mline = all[0].trim().split(" ", 4);
        media = mline[0];
        port = mline.length > 1 ? Integer.parseInt(mline[1].split("/")[0]) : 0;
        proto = mline.length > 2 ? mline[2] : "";
        formats = mline.length > 3 ? mline[3] : "";
        for (int i = 1; i < all.length; i++) {
            if (!all[i].isEmpty()) {
                lines.add(MediaSdpAttr.parseAttr(all[i]));
            }
        }
    }

    public int getPort() {
        return port;
    }

    public String getMedia() {
        return media;
    }

    public MediaState getMediaState() {
        for (MediaSdpAttr a : lines) {
            if (a.getKey() == 'a') {
                String name = a.getName();
                if ("sendonly".equals(name)) {
                    return MediaState.SENDONLY;
                } else if ("recvonly".equals(name)) {
                    return MediaState.RECVONLY;
                } else if ("inactive".equals(name)) {
                    return MediaState.INACTIVE;
                } else if ("sendrecv".equals(name)) {
                    return MediaState.SENDRECV;
                }
            }
        }
        return port == 0 ? MediaState.INACTIVE : MediaState.SENDRECV;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("m=").append(media).append(' ').append(port).append(' ').append(proto);
        if (!formats.isEmpty()) {
            sb.append(' ').append(formats);
        }
        sb.append("\r\n");
        for (MediaSdpAttr a : lines) {
            sb.append(a.getFullLine()).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Collects changes to this section; build() applies them: attributes named in
     * addFilterOutAttr are dropped, then the added lines are appended.
     */
    public class FilterBuilder {
        public final Set<String> filteredOut = new HashSet<String>();
        public final List<String> added = new ArrayList<String>();

        public void addFilterOutAttr(String name) {
            filteredOut.add(name);
        }

        public void addLine(String line) {
            added.add(line);
        }

        public void build() {
            List<MediaSdpAttr> kept = new ArrayList<MediaSdpAttr>();
            for (MediaSdpAttr a : lines) {
                if (!(a.getKey() == 'a' && filteredOut.contains(a.getName()))) {
                    kept.add(a);
                }
            }
            for (String line : added) {
                kept.add(MediaSdpAttr.parseAttr(line));
            }
            added.clear();
            lines = kept;
        }
    }
}
