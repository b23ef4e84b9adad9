/*
 * Runs execute under a thread name that is formatted once at construction, then restores the
 * previous name in a finally block, even when execute throws.
 */
package http.internal;

/**
 * Runnable implementation which always sets its thread name.
 */
public abstract class NamedRunnable implements Runnable {
    protected final String threadName;

    public NamedRunnable(String threadName, Object... args) {
        this.threadName = Util.format(threadName, args);
    }

    /**
     * Final, so subclasses put their work in execute and cannot skip the renaming.
     */
    @Override
    final public void run() {
        String oldThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName(threadName);
        try {
            execute();
        } finally {
            Thread.currentThread().setName(oldThreadName);
        }
    }

    protected abstract void execute();
}
