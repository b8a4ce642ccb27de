/*
 * Keeps one static, process-wide LRU cache of bitmaps keyed by string, bounded by total bitmap
 * bytes. put skips null values and keys that already map to a live bitmap. It stores the bitmap
 * and records its key and byte count in the side tables. When the cache sizes a recycled bitmap,
 * it uses the recorded count, so additions and removals are counted with the same number. get
 * treats a recycled bitmap as absent.
 */
package jp.gartador.rakuen.common.cache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Store bitmap images in memory.
 *
 */
public abstract class BitmapMemoryCache {
    /**
     * Keys in insertion order.
     */
    private static ArrayList keys = new ArrayList(0);
    /**
     * Maps each key to the Integer byte count captured at put time.
     */
    private static HashMap sizes = new HashMap(0);

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. For example, a 1000x1000 ARGB_8888 bitmap is 4,000,000
     * bytes, so two fit and a third evicts the least recently used.
     */
    private static int maxSize = 10 * 1024 * 1024; // カスタマイズポイント：キャッシュサイズ default=10m;
    private static LruCache<String, Bitmap> cache;

    static {
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfEntry(key, value);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            }

            protected int sizeOfEntry(String key, Bitmap value) {
                // LruCache calls sizeOf when an entry is added and again when it is removed; both
                // calls must return the same number.
                if (value.isRecycled()) {
                    // A recycled bitmap no longer reports its size; use the one recorded on insertion
                    return ((Integer)sizes.get(key)).intValue();
                }
                return value.getByteCount();
            }
        };
    }


    public static void evictAll() {
        // Clears the cache only when an entry has already been evicted by the size limit;
        // otherwise the call does nothing.
        if ((cache != null) && (cache.evictionCount() > 0)) {
            cache.evictAll();
        }
    }

    public static Bitmap get(String key) {
        Bitmap bmp = cache.get(key);

        // A recycled bitmap reads as a miss, but its entry stays in the cache.
        return ((bmp == null) || (bmp.isRecycled()) ? null : bmp);
    }

    public static boolean contains(String key) {
        return get(key) != null;
    }

    public static void put(String key, Bitmap value) {
        // Putting an existing key or a null value stores nothing.
        if ((contains(key)) || (value == null)) {
            return;
        } else {
            cache.put(key, value);
            keys.add(key);
            // The byte count is saved so sizeOfEntry can still report this entry's size after the
            // bitmap is recycled.
            sizes.put(key, Integer.valueOf(value.getByteCount()));
        }
    }
}
