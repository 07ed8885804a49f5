package org.webrtc;

/**
 * One SDP line ("k=value"). For attribute lines the name is the text between "a=" and the first
 * ':' (or the whole value for flags such as "a=sendrecv").
 */
public class MediaSdpAttr {
    public final char key;
    public final String value;

    public MediaSdpAttr(char key, String value) {
        this.key = key;
        this.value = value;
    }

    /** A line without "=" keeps its text as the value under key '\0'. */
    public static MediaSdpAttr parseAttr(String line) {
        if (line.length() >= 2 && line.charAt(1) == '=') {
            return new MediaSdpAttr(line.charAt(0), line.substring(2));
        }
        return new MediaSdpAttr('\0', line);
    }

    public char getKey() {
        return key;
    }

    public String getName() {
        int colon = value.indexOf(':');
        return colon < 0 ? value : value.substring(0, colon);
    }

    public String getFullLine() {
        return key == '\0' ? value : key + "=" + value;
    }

    @Override
    public String toString() {
        return getFullLine();
    }
}
