/*
 * Runs one of many small jobs chosen by the kind code, holding its inputs in two untyped slots
 * that each case casts to the types it expects. Kinds 0 and 1 tear down VPN resources; 2 through
 * 10 forward results, intents, job completions, typefaces, font deletions, messaging intents and
 * provider values; 11 applies a thread priority and StrictMode policy before running a wrapped
 * runnable; and any other kind runs a Callable and completes a future with its result. A wrong
 * pairing of kind and slot types fails only at run time with ClassCastException.
 */
package app.support;

import android.app.job.JobParameters;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import app.async.Completer;
import app.channel.Preconditions;
import app.completion.CompletionSource;
import app.components.LazyProvider;
import app.components.ProviderList;
import app.executor.FutureImpl;
import app.executor.ThreadConfig;
import app.fonts.Closer;
import app.future.FutureHelper;
import app.loader.FontLoader;
import app.provider.ValueProvider;
import app.result.ResultCallback;
import app.tasks.IntentHandler;
import app.tasks.ValueSupplier;

import com.goldenvpn.golden_vpn.GoldenVpnService;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;
import io.nekohasekai.libbox.CommandServer;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public final class DispatchTask implements Runnable {
    private final int kind;
    private final Object payload;
    private final Object arg;

    /**
     * Kind 1 stores the service in arg and the command server in payload, the reverse of how kind
     * 0 uses the slots.
     */
    public DispatchTask(GoldenVpnService svc, CommandServer cs) {
        this.kind = 1;
        this.arg = svc;
        this.payload = cs;
    }

    /**
     * Kind 0 does not store the service; only the command server and tunnel descriptor are kept,
     * for closing.
     */
    public DispatchTask(GoldenVpnService svc, CommandServer cs, ParcelFileDescriptor tun) {
        this.kind = 0;
        this.payload = cs;
        this.arg = tun;
    }

    public DispatchTask(int kind, Object payload, Object arg) {
        this.kind = kind;
        this.payload = payload;
        this.arg = arg;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                CommandServer cs = (CommandServer) payload;
                ParcelFileDescriptor tun = (ParcelFileDescriptor) arg;
                // A throw from closeService skips cs.close, but the tunnel descriptor is still
                // closed in its own try.
                try {
                    if (cs != null) {
                        cs.closeService();
                    }
                    if (cs != null) {
                        cs.close();
                    }
                } catch (Throwable ignored) {
                }
                try {
                    if (tun != null) tun.close();
                } catch (Throwable ignored) {
                }
                return;
            }
            case 1: {
                GoldenVpnService svc = (GoldenVpnService) arg;
                final CommandServer cs = (CommandServer) payload;
                // If the service is no longer stopping, a newer start has taken over, so this
                // start must not touch its resources.
                if (!svc.stopping) {
                    Log.d("GoldenVPN", "Superseded start: a newer start owns the service");
                    return;
                }
                Log.d("GoldenVPN", "Superseded start: tearing down what it created after stop");
                // Only tear down the command server if it is still the one this start created
                CommandServer orphanCs = (cs != null && cs == svc.commandServer) ? cs : null;
                // The fields are cleared here so that the service no longer refers to the objects
                // being handed to the teardown thread below.
                if (orphanCs != null) svc.commandServer = null;
                ParcelFileDescriptor tun = svc.tunDescriptor;
                svc.tunDescriptor = null;
                // Nothing is started when both objects are null; otherwise teardown runs off this
                // thread, carrying the current sessionEpoch.
                if (orphanCs != null || tun != null) {
                    final int epoch = svc.sessionEpoch;
                    new Thread(new VpnTaskRunnable(svc, orphanCs, tun, epoch, 1)).start();
                }
                return;
            }
            case 2: {
                ResultCallback callback = (ResultCallback) payload;
                callback.onResult(arg);
                return;
            }
            case 3: {
                IntentHandler h = (IntentHandler) payload;
                h.handle((Intent) arg);
                return;
            }
            case 4: {
                ValueSupplier s = (ValueSupplier) payload;
                Completer c = (Completer) arg;
                try {
                    // An exception from the supplier or from complete itself fails the completer.
                    c.complete(s.get());
                } catch (Exception e) {
                    c.fail(e);
                }
                return;
            }
            case 5: {
                JobInfoSchedulerService s = (JobInfoSchedulerService) payload;
                JobParameters p = (JobParameters) arg;
                // The false argument tells the job scheduler the job does not need to be
                // rescheduled.
                s.jobFinished(p, false);
                return;
            }
            case 6: {
                Closer closer = (Closer) payload;
                closer.onTypefaceReady((Typeface) arg);
                return;
            }
            case 7: {
                String key = (String) payload;
                Completer completer = (Completer) arg;
                try {
                    FontLoader loader = FontLoader.getInstance(key);
                    // An IllegalStateException from delete is ignored so the completer still
                    // succeeds; other exceptions, including from getInstance, fail it.
                    try {
                        loader.delete();
                    } catch (IllegalStateException ignored) {
                    }
                    completer.complete(null);
                } catch (Exception e) {
                    completer.fail(e);
                }
                return;
            }
            case 8: {
                Intent intent = (Intent) payload;
                CountDownLatch latch = (CountDownLatch) arg;
                FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor
                        .executeDartCallbackInBackgroundIsolate(intent, latch);
                return;
            }
            case 9: {
                LazyProvider provider = (LazyProvider) payload;
                ValueProvider value = (ValueProvider) arg;
                // Only the first provide installs a value, and it clears deferred at the same time
                // under the provider's lock; the handler that was waiting then gets the value.
                if (provider.provider == LazyProvider.UNSET) {
                    ResultCallback handler;
                    synchronized (provider) {
                        handler = provider.deferred;
                        provider.deferred = null;
                        provider.provider = value;
                    }
                    // The waiting handler is called outside the lock, after the value is
                    // installed.
                    if (handler != null) handler.onResult(value);
                } else {
                    Preconditions.checkState("provide() can be called only once.");
                }
                return;
            }
            case 10: {
                ProviderList providerList = (ProviderList) payload;
                ValueProvider value = (ValueProvider) arg;
                synchronized (providerList) {
                    // While provided is null, values queue in waiting; afterwards each value's get
                    // result is added to provided directly, both under the list's lock.
                    if (providerList.provided == null) {
                        providerList.waiting.add(value);
                    } else {
                        providerList.provided.add(value.get());
                    }
                }
                return;
            }
            case 11: {
                ThreadConfig threadConfig = (ThreadConfig) payload;
                Runnable runnable = (Runnable) arg;
                // Priority and policy are set on the thread running this task, before the
                // runnable, so the runnable runs under them.
                Process.setThreadPriority(threadConfig.priority);
                StrictMode.ThreadPolicy threadPolicy = threadConfig.policy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            }
            default: {
                Callable callable = (Callable) payload;
                CompletionSource callbackCs = (CompletionSource) arg;
                try {
                    Object result = callable.call();
                    FutureImpl f = (FutureImpl) callbackCs.future;
                    // A null result is swapped for NULL_VALUE because the compare-and-set below
                    // treats null as not yet completed.
                    if (result == null) result = FutureHelper.NULL_VALUE;
                    // Only the first completion wins; if the future already holds a value, this
                    // result is dropped and waiters are not released again.
                    if (FutureHelper.HELPER.casValue(f, null, result)) {
                        FutureHelper.release(f);
                    }
                } catch (Exception e) {
                    // Failures from call, or from the cast to FutureImpl, go to setException.
                    callbackCs.setException(e);
                }
                return;
            }
        }
    }
}
