/*
 * Checks SessionDescriptionParser on a two-section SDP: reading the origin address, origin version
 * and audio port, then rewriting the text through a FilterBuilder that drops named attributes and
 * appends lines. Filters and appended lines are added to the builder, and build() is called before
 * the modified description is read. removeVPSCandidates is checked on its own as a plain string
 * rewrite.
 */
package org.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionDescriptionParserTest {

    /**
     * Video comes first and audio second; both sections carry a crypto line and the same
     * fingerprint, and every line ends in CRLF. The origin "o=- 42 7" has session id 42 and
     * version 7.
     */
    static final String SDP = "v=0\r\no=- 42 7 IN IP4 10.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 10.0.0.1\r\na=rtpmap:96 VP8/90000\r\n"
            + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:abc\r\na=fingerprint:sha-256 AA:BB\r\n"
            + "m=audio 4000 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 10.0.0.1\r\na=rtpmap:111 opus/48000/2\r\n"
            + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:def\r\na=fingerprint:sha-256 AA:BB\r\n";

    /** The remote-SDP rewrite: crypto lines dropped, an ICE marker added, the rest kept in order. */
    @Test
    public void rewriteDropsCryptoAddsIceMarkerAndKeepsFingerprints() {
        SessionDescriptionParser p = SessionDescriptionParser.parseSdp(
                new SessionDescription(3, SessionDescription.Type.ANSWER, SDP));
        assertEquals("10.0.0.1", p.getOriginAddress());
        // The version is the third field of the o= line (7), not the session id (42).
        assertEquals(7, p.getOriginVersion());
        // The audio section's port is 4000; the video section's is 9.
        assertEquals(4000, p.getAudioSdp().getPort());

        SessionDescriptionParser.FilterBuilder b = p.getFilterBuilder();
        b.addFilterOutAttr("crypto");
        b.append("a=ice-relay");
        // The filters take effect only on build, so the modified description is read after it.
        b.build();
        SessionDescription out = p.getModifiedDescription();

        // The call id and type are carried over unchanged from the input description.
        assertEquals(3, out.callId);
        assertEquals(SessionDescription.Type.ANSWER, out.type);
        String s = out.description;
        assertFalse(s, s.contains("a=crypto"));
        assertTrue(s, s.startsWith("v=0\r\no=- 42 7 IN IP4 10.0.0.1\r\n"));
        // The appended line lands before m=audio, and audio is the first section in the output, so
        // it sits among the session-level lines.
        assertTrue(s, s.indexOf("a=ice-relay") < s.indexOf("m=audio"));
        // Audio goes before video, each with its own fingerprint.
        assertTrue(s, s.indexOf("m=audio") < s.indexOf("m=video"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences; two means one fingerprint per section.
        assertEquals(2, s.split("a=fingerprint:sha-256 AA:BB", -1).length - 1);
        assertTrue(s, s.contains("a=rtpmap:111 opus/48000/2\r\n"));
    }

    @Test
    public void fingerprintFilterAndVpsCandidates() {
        // The overload taking plain SDP text.
        SessionDescriptionParser p = SessionDescriptionParser.parseSdp(SDP);
        SessionDescriptionParser.FilterBuilder b = p.getFilterBuilder();
        b.addFilterOutAttr("fingerprint");
        b.build();
        String s = p.getModifiedSdp();
        assertFalse(s, s.contains("fingerprint"));
        // Only fingerprints are filtered here, so the audio section's crypto line survives.
        assertTrue(s, s.contains("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:def"));

        // The vps-candidate line is removed, and every remaining line ends in CRLF, including the
        // last one, which had none in the input.
        assertEquals("v=0\r\na=x\r\n",
                SessionDescriptionParser.removeVPSCandidates("v=0\r\na=vps-candidate:1\r\na=x"));
    }
}
