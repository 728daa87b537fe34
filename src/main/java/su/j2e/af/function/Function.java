/*
 * A one-argument function from T to R, which CacheUtils uses as a loader.
 */
package su.j2e.af.function;

public interface Function<T, R> {
    R apply(T t);
}
