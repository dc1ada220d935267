package app.completion;

import app.executor.FutureImpl;
import app.future.FutureHelper;

import lang.Failure;

/** The writing side of a FutureImpl. */
public final class CompletionSource {
    public final Object future = new FutureImpl();

    /** Fails the future unless it is already set. */
    public void setException(Throwable error) {
        FutureImpl target = (FutureImpl) future;
        if (FutureHelper.HELPER.casValue(target, null, new Failure(error))) {
            FutureHelper.release(target);
        }
    }
}
