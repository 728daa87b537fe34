package su.j2e.af.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;

import su.j2e.af.function.Function;

public final class CacheUtils {

    private CacheUtils() {
    }

    /**
     * A missing key is loaded through the loader; past maxSize entries the least recently used
     * one is dropped.
     */
    @NonNull
    public static <K, V> Cache<K, V> getCache(@NonNull final Function<K, V> loader, int maxSize) {
        final LruCache<K, V> lru = new LruCache<K, V>(maxSize) {
            @Override
            protected V create(K key) {
                return loader.apply(key);
            }
        };
        return new Cache<K, V>() {
            @Override
            public V get(K key) {
                return lru.get(key);
            }
        };
    }

    /**
     * The app's memory class, the heap it should stay within, in bytes.
     */
    public static int getAvailableMemoryBytes(@NonNull Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass() * 1024 * 1024;
    }
}
