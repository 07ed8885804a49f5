/*
 * Loads bitmaps for keys by trying a chain of decoders in order and keeps the results in a shared
 * map-backed cache. A LoadTask first checks the cache, then asks each decoder until one returns a
 * non-null bitmap. It stores the result only if that decoder allows caching, and reports it to its
 * callback. Cache reads, writes and clearing all lock on the map, since tasks and callers may
 * touch it from different threads.
 */
package app.util3;

import android.graphics.Bitmap;

import common.util.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader<T> implements BitmapLoadCallbacks<T> {

    public static interface BitmapDecoder<T> {

        public Bitmap decode(T key);

        public boolean canCache();
    }

    public static class CacheEntry {

        public Bitmap bitmap;

        public boolean cacheable;

        public CacheEntry(Bitmap bitmap2, boolean cacheable2) {
            this.bitmap = bitmap2;
            this.cacheable = cacheable2;
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }
    }

    public class LoadTask implements Runnable {
        public Callback<T> callback;
        public T key;

        public LoadTask(T key2, Callback<T> callback2) {
            this.key = key2;
            this.callback = callback2;
        }

        public void run() {
            // A cache hit skips the decoders entirely. Results from non-cacheable decoders are
            // never stored, so those keys are decoded again on every load.
            CacheEntry entry = BitmapLoader.this.getCachedEntry(this.key);
            if(entry == null) {
                BitmapDecoder decoder;
                BitmapDecoder[] bitmapDecoderArr = BitmapLoader.this.decoders;
                int length = bitmapDecoderArr.length;
                for (int i = 0; i < length; i++) {
                    decoder = bitmapDecoderArr[i];
                    try {
                        Bitmap bitmap = decoder.decode(this.key);
                        if (bitmap != null) {
                            entry = new CacheEntry(bitmap, decoder.canCache());
                            break;
                        }
                    } catch (Throwable th) {
                        // A throwing decoder is logged and the next decoder is tried rather than
                        // aborting the load.
                        String msg = String.format("Error while loading bitmap: %s", new Object[]{th});
                        Logger.ErrorLogger.warn(msg);
                    }
                }
                if (entry != null && entry.cacheable) {
                    BitmapLoader.this.putCachedEntry(this.key, entry);
                }
            }
            // The callback runs on the thread executing this task, and is skipped when no decoder
            // produced a bitmap.
            if (this.callback != null && entry != null && entry.getBitmap() != null) {
                this.callback.onBitmapLoaded(this.key, entry.getBitmap());
            }
        }
    }

    public Bitmap placeholder;

    public final ExecutorService executor;

    /**
     * Unbounded: entries stay until clearCache.
     */
    public final Map<T, CacheEntry> cache;

    public BitmapDecoder<T>[] decoders;

    public BitmapLoader(BitmapDecoder<T>[] decoderArr) {
        this.cache = new HashMap<T, CacheEntry>();
        // A single worker thread, so tasks submitted to it run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        this.decoders = decoderArr;
    }

    public void clearCache() {
        synchronized (this.cache) {
            this.cache.clear();
        }
    }

    public CacheEntry getCachedEntry(T key) {
        CacheEntry cacheEntry;
        synchronized (this.cache) {
            cacheEntry = this.cache.get(key);
        }
        return cacheEntry;
    }

    public void putCachedEntry(T key, CacheEntry entry) {
        synchronized (this.cache) {
            this.cache.put(key, entry);
        }
    }
}
