/*
 * Holds one result in value, which moves once from null to a result, NULL_VALUE or a Failure
 * through FutureHelper's compare-and-set. Threads that wait block on the future's own monitor, and
 * FutureHelper.release wakes them. Cancellation is stored as a Failure that wraps a
 * CancellationException, so cancel, isCancelled and unwrap all read the same field.
 */
package app.executor;

import app.future.FutureHelper;

import lang.Failure;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A Future over one value, set once through FutureHelper: the result, NULL_VALUE or a Failure. */
public final class FutureImpl implements Future<Object> {
    public volatile Object value;

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The swap succeeds only while value is still null, so a cancel after any completion
        // returns false and leaves the result as it is.
        if (FutureHelper.HELPER.casValue(this, null, new Failure(new CancellationException()))) {
            FutureHelper.release(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        return value instanceof Failure && ((Failure) value).exception instanceof CancellationException;
    }

    @Override
    public boolean isDone() {
        return value != null;
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        synchronized (this) {
            // The loop checks value again after each wakeup, because notifyAll can come for
            // another reason or before this thread holds the lock.
            while (value == null) {
                wait();
            }
        }
        return unwrap();
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            while (value == null) {
                // The wait time is worked out again on each pass, so early wakeups do not stretch
                // the total: with a 2 s timeout and a wakeup after 0.5 s, the next wait is about
                // 1.5 s.
                long left = deadline - System.nanoTime();
                if (left <= 0) throw new TimeoutException();
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        }
        return unwrap();
    }

    private Object unwrap() throws ExecutionException {
        Object current = value;
        if (current instanceof Failure) {
            Throwable error = ((Failure) current).exception;
            if (error instanceof CancellationException) throw (CancellationException) error;
            throw new ExecutionException(error);
        }
        // NULL_VALUE is turned back into null, since a stored null would mean that no result has
        // been set.
        return current == FutureHelper.NULL_VALUE ? null : current;
    }
}
