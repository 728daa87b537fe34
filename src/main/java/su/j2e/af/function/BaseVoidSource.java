/*
 * Keeps a set of Runnable consumers and runs each one when acceptAll is called. A runnable added
 * twice is held once.
 */
package su.j2e.af.function;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BaseVoidSource implements VoidSource {

    /**
     * Copy-on-write, because acceptAll may run on another thread than add and remove.
     */
    protected final Set<Runnable> mConsumers = new CopyOnWriteArraySet<>();

    @Override
    public boolean add(Runnable runnable) {
        return mConsumers.add(runnable);
    }

    @Override
    public boolean remove(Runnable runnable) {
        return mConsumers.remove(runnable);
    }

    public void acceptAll() {
        // Iterates a snapshot, so a consumer that adds or removes consumers while running does not
        // change this pass.
        for (Runnable consumer : mConsumers) {
            consumer.run();
        }
    }
}
