/*
 * Read-only lookup by key. CacheUtils' version loads a missing key on demand.
 */
package su.j2e.af.utils;

public interface Cache<K, V> {
    V get(K key);
}
