/*
 * Parses an SDP text into its session lines and at most one audio and one video media section, and
 * can write it back out with a regenerated origin line. parseSdp splits the text on "m=". It sends
 * the leading session text to parseBase, which keeps every CRLF-separated line as a MediaSdpAttr
 * and also reads the origin and connection fields. Each audio or video chunk goes to MediaSdp.
 * getModifiedSdp rebuilds the text from those stored lines and sections, and FilterBuilder edits
 * the sections through their own builders before that rebuild.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class SessionDescriptionParser {

    /**
     * Raw text as given to parseSdp; getDescription returns it unchanged, while getModifiedSdp
     * builds new text.
     */
    public String description;
    public int callId;
    public String originUser;
    public String originAddr;
    public String originId;
    public long originVersion;
    /**
     * Third field of the c= line, the connection address in SDP's "c=<nettype> <addrtype>
     * <address>" layout.
     */
    public String connection;

    public SessionDescription.Type type;

    /**
     * Every session-level line in input order, including the o= and c= lines; media section lines
     * are not kept here.
     */
    public List<MediaSdpAttr> lines = new ArrayList<MediaSdpAttr>();
    public MediaSdp audio;
    public MediaSdp video;

    /**
     * Input is split only on CRLF, so a text using bare LF stays one line. The o= and c= lines are
     * parsed into fields and still stored in lines, so getModifiedSdp can later replace the origin
     * line in place.
     */
    public static void parseBase(String all, SessionDescriptionParser parser) {
        String lineSep = "\r\n";
        Scanner baseScan = new Scanner(all);
        baseScan.useDelimiter(lineSep);
        while(baseScan.hasNext()) {
            String line = baseScan.next();
            if (line.startsWith("o=")) {
                parser.parseOrigin(line.substring("o=".length()));
            } else if (line.startsWith("c=")) {
                parser.parseConnectionLine(line.substring("c=".length()));
            }
            MediaSdpAttr attr = MediaSdpAttr.parseAttr(line);
            parser.lines.add(attr);
        }
        baseScan.close();
    }

    /**
     * Reads three space-separated fields and keeps only the last; fewer than three tokens makes
     * Scanner.next throw NoSuchElementException.
     */
    private void parseConnectionLine(String sdp) {
        Scanner line = new Scanner(sdp);
        line.useDelimiter(" ");
        String type = line.next();
        String ip = line.next();
        connection = line.next();
        line.close();
    }

    private MediaSdp parseMedia(String media, int i) {
        return new MediaSdp(media, i);
    }

    /**
     * Fields follow SDP's origin order: user, session id, version, network type, address type,
     * address. The two type fields are read only to reach the address, and a non-numeric version
     * makes nextLong throw InputMismatchException.
     */
    private void parseOrigin(String sdp) {
        Scanner s = new Scanner(sdp);
        s.useDelimiter(" ");
        originUser = s.next();
        originId = s.next();
        originVersion = s.nextLong();
        String net = s.next();
        String family = s.next();
        originAddr = s.next();

        s.close();
    }

    /**
     * callId and type are copied from d, since the SDP text alone carries neither.
     */
    public static SessionDescriptionParser parseSdp(SessionDescription d) {
        SessionDescriptionParser p = parseSdp(d.description);
        p.setType(d.type);
        p.setCallId(d.callId);
        return p;
    }

    // Drops every line that mentions a VPS candidate
    public static String removeVPSCandidates(String sdp) {
        // Kept lines are rejoined with CRLF, so the result always ends with CRLF after its last
        // kept line, even if the input did not.
        Scanner s= new Scanner(sdp);
        String lineSep = "\r\n";
        s.useDelimiter(lineSep);

        StringBuilder sb = new StringBuilder();
        while(s.hasNext()) {
            String line = s.next();
            if (!line.contains("vps-candidate")) {
                sb.append(line);
                sb.append(lineSep);
            }
        }
        return sb.toString();
    }

    public static SessionDescriptionParser parseSdp(String description) {
        SessionDescriptionParser parser = new SessionDescriptionParser();
        parser.description = description;

        final String mToken = "m=";

        Scanner s = new Scanner(description);
        // The "m=" delimiter strips that token, so every chunk after the first starts with its
        // media type, such as "audio 9 ...", and the first chunk holds the session lines.
        s.useDelimiter(mToken);

        // An empty description has no token here, and Scanner.next throws NoSuchElementException.
        String firstPart = s.next();
        parseBase(firstPart, parser);

        // index counts only audio and video chunks. For sections audio, application, video, the
        // audio gets 0 and the video gets 1. Other media is dropped, and a second audio or video
        // section replaces the first.
        int index = 0;
        while(s.hasNext()) {
            String media = s.next();
            if (media.startsWith("audio")) {
                parser.audio = parser.parseMedia(media, index++);
            } else if (media.startsWith("video")) {
                parser.video = parser.parseMedia(media, index++);
            }
        }

        s.close();
        return parser;
    }

    public MediaSdp getAudioSdp()  {
        return audio;
    }

    public MediaSdp getVideoSdp()  {
        return video;
    }

    public String getOriginAddress() {
        return originAddr;
    }

    public String getOriginId() {
        return originId;
    }

    public long getOriginVersion() {
        return originVersion;
    }

    public SessionDescription.Type getType() {
        return type;
    }

    public void setType(SessionDescription.Type type) {
        this.type = type;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    /**
     * Built from the unmodified text; getModifiedDescription is the one that reflects parsed and
     * filtered state.
     */
    public SessionDescription getDescription() {
        SessionDescription d = new SessionDescription(
                callId, type, description);
        return d;
    }

        public String getModifiedSdp() {
        StringBuilder newSdp = new StringBuilder();

        for (MediaSdpAttr a : lines) {

            // 'o' marks the origin line
            if (a.getKey() == 'o') {
                newSdp.append("o=");
                newSdp.append(originUser);
                newSdp.append(" ");
                newSdp.append(getOriginId());
                newSdp.append(" ");
                long version = getOriginVersion();
                newSdp.append(version);
                newSdp.append(" ");
                newSdp.append("IN IP4 ");
                newSdp.append(getOriginAddress());
                newSdp.append("\r\n");
                
            } else {
                newSdp.append(a.getFullLine());
                newSdp.append("\r\n");
            }
        }

        if (getAudioSdp() != null) {
            newSdp.append(getAudioSdp().toString());
        }

        if (getVideoSdp() != null) {
            newSdp.append(getVideoSdp().toString());
        }
        return newSdp.toString();
    }

    public String getConnection() {
        return connection;
    }

    public SessionDescription getModifiedDescription() {
        return new SessionDescription(callId, type, getModifiedSdp());
    }

    /**
     * Returns a new list holding only the session-level 'a' lines; attributes inside the audio and
     * video sections are not included.
     */
    public List<MediaSdpAttr> getAttrs() {
        List<MediaSdpAttr> a = new ArrayList<>();
        for (MediaSdpAttr at : lines) {
            // 'a' marks attribute lines
            if (at.getKey() == 'a') {
                a.add(at);
            }
        }
        return a;
    }

    public FilterBuilder getFilterBuilder() {
        return this.new FilterBuilder();
    }

    /**
     * Inner class bound to one parser. Its constructor captures the audio and video sections
     * present at that moment, so it should be made after parsing; a missing section leaves its
     * builder null.
     */
    public class FilterBuilder {
        public MediaSdp.FilterBuilder audioFilterBuilder;
        public MediaSdp.FilterBuilder videoFilterBuilder;

        public FilterBuilder() {

            if (audio != null) {
                audioFilterBuilder = audio.new FilterBuilder();
            }

            if (video != null) {
                videoFilterBuilder = video.new FilterBuilder();
            }
        }

        public MediaSdp.FilterBuilder getAudioFilter() {
            return audioFilterBuilder;
        }

        public MediaSdp.FilterBuilder getVideoFilter() {
            return videoFilterBuilder;
        }

        /**
         * Forwards the same attribute to each present section's builder.
         */
        public void addFilterOutAttr(String attr) {

            if (audioFilterBuilder != null) {
                audioFilterBuilder.addFilterOutAttr(attr);
            }

            if (videoFilterBuilder != null) {
                videoFilterBuilder.addFilterOutAttr(attr);
            }
        }

        /**
         * Adds to the session lines right away rather than at build, so the line appears in
         * getModifiedSdp even if build is never called.
         */
        public void append(String line) {
            lines.add(MediaSdpAttr.parseAttr(line));
        }

        /**
         * Runs build on each section builder that exists; session-level appends are already in
         * place, so this only affects the media sections.
         */
        public void build() {
            if(audioFilterBuilder != null) {
                audioFilterBuilder.build();
            }

            if(videoFilterBuilder != null) {
                videoFilterBuilder.build();
            }
        }
    }
}
