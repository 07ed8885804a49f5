/*
 * Keeps process-wide static references for the contacts code (a context holder, a lazily built
 * service hook and a contact repository provider) plus string helpers for XML escaping, blank
 * checks, joining, MD5 hex digests, URL normalisation and case-insensitive search. The context
 * holder and hook share the Stub.class monitor; setContactSource has to run before the first
 * getContactRepository, which builds the hook from contactSource.context.
 */
package app.contacts;

import android.content.Context;

import common.util.log.Logger;
import app.sipservice.ContextHolder;
import app.sipservice.ServiceExecutor;
import app.sipservice.ServiceHook;
import app.sipservice.Stub;
import unique.packagename.events.data.EventData;
import unique.packagename.http.HttpActionResponse;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;

public class StringUtil {

    public static ContextHolder contactSource;
    public static ServiceHook contactRepository;
    /**
     * Set through setProvider without the Stub.class lock used by the other two fields.
     */
    public static ContactRepositoryRef provider;

    public static void setProvider(ContactRepositoryRef provider) {
        StringUtil.provider = provider;
    }

    public static ServiceHook getContactRepository() {
        synchronized(Stub.class) {
            // Built once from the current contact source's context; later calls return the same
            // hook even after setContactSource.
            if (contactRepository == null) {
                contactRepository = new ServiceExecutor(contactSource.context);
            }
            return contactRepository;
        }
    }

    public static ContextHolder getContactSource() {
        synchronized(Stub.class) {
            return contactSource;
        }
    }

    public static void setContactSource(ContextHolder contactSource) {
        synchronized(Stub.class) {
            StringUtil.contactSource = contactSource;
        }
    }

    /** A failed send: the event keeps its state and saves the HTTP error code as its failure. */
    public static void handleResponseError(HttpActionResponse response, EventData event, Context context) {
        event.saveFailure(context, Integer.toString(response.getErrorCode()));
    }

    /**
     * Ampersands go first; replacing them later would turn "&lt;" into "&amp;lt;". Null input
     * throws.
     */
    public static String escapeXml(String in) {
        String ret = in.replaceAll("&", "&amp;");
        ret = ret.replaceAll("'", "&apos;");
        ret = ret.replaceAll("\"", "&quot;");
        ret = ret.replaceAll("<", "&lt;");
        ret = ret.replaceAll(">", "&gt;");
        // The dollar sign is escaped in the pattern because replaceAll takes a regex, where a bare
        // $ would match only the end.
        ret = ret.replaceAll("\\$", "&#36;");
        return ret;
    }

    public static boolean isBlank(String param) {
        // Whitespace-only counts as blank: "  " returns true here, while isEmptyString returns
        // false for it.
        return param == null || param.trim().equals("");
    }

    @Deprecated
    public static boolean isEmptyString(String param) {
        return param == null || param.equals("");
    }

    public static String joinWithSeparator(String separator, String... params) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(int i = 0; i < params.length; i++) {
            // Null entries are skipped with no separator: (",", "a", null, "b") gives "a,b"; all
            // nulls give an empty string.
            if(params[i] != null) {
                if(!first) {
                    result.append(separator);
                }
                result.append(params[i]);
                first = false;
            }
        }
        return result.toString();
    }

    public static String md5(String source) {
        String md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5bytes = digest.digest(source.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder(2 * md5bytes.length);
            for (byte b : md5bytes) {
                // Masking with 0xff keeps a negative byte from sign-extending, so -1 prints as ff,
                // and the 16 digest bytes give 32 hex digits.
                hexString.append(String.format("%02x", b & 0xff));
            }
            md5 = hexString.toString();
        } catch (Exception e) {
            Logger.ErrorLogger.error(String.format("Problem with parsing md5 from text: %s", source), e);
        }
        return md5;
    }

    public static String normalizeUrl(String url) {
        String escapedUrl = null;
        try {
            // Decoding first means already-escaped input is not escaped twice; the multi-argument
            // URI constructor then quotes illegal characters, so a space in the path comes out as
            // %20. Failures yield null.
            String decodedPath = URLDecoder.decode(url, "UTF-8");
            URL theURL = new URL(decodedPath);
            URI uri = new URI(theURL.getProtocol(), theURL.getUserInfo(), theURL.getHost(), theURL.getPort(),
                    theURL.getPath(), theURL.getQuery(), theURL.getRef());
            escapedUrl = uri.toURL().toString();
        } catch (Exception e) {
            Logger.ErrorLogger.error("Cannot escape illegal characters", e);
        }
        return escapedUrl;
    }

    public static ContactRepositoryRef getProvider() {
        return provider;
    }

    public static boolean containsIgnoreCase(String in, String search) {
        // Both strings are lowercased before the substring test; a null argument throws.
        return in.toLowerCase().contains(search.toLowerCase());
    }
}
