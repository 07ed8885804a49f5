package app.messages.entry.lifecycle;

import java.util.HashMap;

import app.threads.UnknownNumbersCache;

/**
 * Collects the key/value pairs reported to its callback until it is destroyed.
 */
public class StateHolder implements Destroyable {

    public HashMap<String, String> values = new HashMap<String, String>();

    /**
     * A repeated query key keeps only the latest data.
     */
    public UnknownNumbersCache.LookupListener listener = new UnknownNumbersCache.LookupListener() {
        @Override
        public void onResult(String queryKey, String data) {
            values.put(queryKey, data);
        }
    };

    @Override
    public void destroy() {
        // After this, any later onResult call throws NullPointerException.
        values = null;
    }

}
