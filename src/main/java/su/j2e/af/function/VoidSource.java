package su.j2e.af.function;

/**
 * A source of events that carry no value; its consumers are Runnables.
 */
public interface VoidSource {

    /**
     * Returns true when the runnable was not a consumer yet.
     */
    boolean add(Runnable runnable);

    /**
     * Returns true when the runnable was a consumer.
     */
    boolean remove(Runnable runnable);
}
