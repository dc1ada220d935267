package app.future;

import app.executor.FutureImpl;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** Sets a FutureImpl's value atomically and wakes its waiters. */
public final class FutureHelper {
    public static final FutureHelper HELPER = new FutureHelper();
    /** Stands for a null result, since null means "not set yet". */
    public static final Object NULL_VALUE = new Object();

    private static final AtomicReferenceFieldUpdater<FutureImpl, Object> VALUE =
            AtomicReferenceFieldUpdater.newUpdater(FutureImpl.class, Object.class, "value");

    private FutureHelper() {
    }

    public boolean casValue(FutureImpl future, Object expect, Object update) {
        return VALUE.compareAndSet(future, expect, update);
    }

    public static void release(FutureImpl future) {
        synchronized (future) {
            future.notifyAll();
        }
    }
}
