/*
 * Null fallback: ifNotNull(null, "x") gives "x", and any other value comes back as it was.
 */
package su.j2e.af.utils;

public final class ExprUtils {

    private ExprUtils() {
    }

    public static <T> T ifNotNull(T value, T otherwise) {
        return value != null ? value : otherwise;
    }
}
