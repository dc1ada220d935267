/*
 * Tears down a running tunnel and runs connection attempts. Both teardown kinds close the core
 * service, then the command server, then the tun descriptor, each inside its own try, so one
 * failing step never blocks the next. Both then post a ServiceActionTask carrying the session
 * epoch and their kind to the main handler. The attempt kind uses the controller's queue, context,
 * store and scheduler and runs its finish runnable on every exit path. A busy controller can
 * therefore release whatever that runnable guards no matter how the attempt ends.
 */
package app.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.goldenvpn.golden_vpn.GoldenVpnService;

import io.nekohasekai.libbox.CommandServer;

import channel.ConnectTask;

import channel.ControllerTask;

import channel.VpnController;

import app.events.ServerHandle;

import persistence.TaskQueue;

import error.ServiceException;

import lang.Empty;

import lang.Failure;

import lang.Results;

import java.util.Objects;

/**
 * Kinds 0 and 1 shut down a command server and its tun descriptor off the
 * main thread (kind 0 logs close failures) and then post a ServiceActionTask;
 * kind 2 runs a controller attempt, rescheduling it when the attempt fails.
 */
public final class VpnTaskRunnable implements Runnable {
    /**
     * Kind 0 logs close failures and kind 1 ignores them; any other value runs the controller
     * attempt.
     */
    public final int kind;
    /**
     * The service for the teardown kinds and a VpnController for the attempt kind; run casts to
     * match the kind.
     */
    public final Object owner;
    /**
     * A CommandServer for teardown and a ServerHandle for an attempt; either may be null for
     * teardown.
     */
    public final Object server;
    /**
     * The tun descriptor for teardown and the finish Runnable for an attempt.
     */
    public final Object payload;
    public final int attempt;

    /**
     * The session epoch is stored in attempt and passed on to ServiceActionTask.
     */
    public VpnTaskRunnable(GoldenVpnService service, CommandServer commandServer, ParcelFileDescriptor pfd, int sessionEpoch, int kind) {
        this.kind = kind;
        this.owner = service;
        this.server = commandServer;
        this.payload = pfd;
        this.attempt = sessionEpoch;
    }

    /**
     * Always builds kind 2; attempt is the index passed on to send, ConnectTask or the scheduler.
     */
    public VpnTaskRunnable(VpnController controller, ServerHandle handle, int attempt, Runnable finish) {
        this.kind = 2;
        this.owner = controller;
        this.server = handle;
        this.attempt = attempt;
        this.payload = finish;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                GoldenVpnService service = (GoldenVpnService) this.owner;
                CommandServer commandServer = (CommandServer) this.server;
                ParcelFileDescriptor pfd = (ParcelFileDescriptor) this.payload;
                int sessionEpoch = this.attempt;
                // A null result marks a step skipped because there was no server, and a Failure
                // wraps the thrown error so that it can be logged.
                Object success = Empty.INSTANCE;
                Object stopResult;
                if (commandServer != null) {
                    try {
                        // closeService stops the running core before close releases the server
                        // itself, and close still runs if closeService failed.
                        commandServer.closeService();
                        stopResult = success;
                    } catch (Throwable th) {
                        stopResult = new Failure(th);
                    }
                } else {
                    stopResult = null;
                }
                Throwable stopError = Results.exceptionOrNull(stopResult);
                if (stopError != null) {
                    Log.w("SampleTunnel", "closeService failed: " + stopError.getMessage());
                }
                Object closeResult;
                if (commandServer != null) {
                    // Preset to success so the try block only has to replace it on failure.
                    closeResult = success;
                    try {
                        commandServer.close();
                    } catch (Throwable th) {
                        closeResult = new Failure(th);
                    }
                } else {
                    closeResult = null;
                }
                Throwable closeError = Results.exceptionOrNull(closeResult);
                if (closeError != null) {
                    Log.w("SampleTunnel", "commandServer close failed: " + closeError.getMessage());
                }
                try {
                    // The descriptor is closed last, after the core has been told to stop, and its
                    // failures are ignored.
                    if (pfd != null) {
                        pfd.close();
                    }
                } catch (Throwable th) {
                }
                // Always posted to the main thread, carrying the session epoch and this task's kind,
                // whatever the close steps returned.
                GoldenVpnService.mainHandler.post(new ServiceActionTask(service, sessionEpoch, 0));
                return;
            }
            case 1: {
                GoldenVpnService service = (GoldenVpnService) this.owner;
                CommandServer commandServer = (CommandServer) this.server;
                ParcelFileDescriptor pfd = (ParcelFileDescriptor) this.payload;
                int sessionEpoch = this.attempt;
                // Follows the same order as kind 0 but drops every error without logging.
                try {
                    if (commandServer != null) {
                        commandServer.closeService();
                    }
                } catch (Throwable th) {
                }
                try {
                    if (commandServer != null) {
                        commandServer.close();
                    }
                } catch (Throwable th2) {
                }
                try {
                    if (pfd != null) {
                        pfd.close();
                    }
                } catch (Throwable th3) {
                }
                GoldenVpnService.mainHandler.post(new ServiceActionTask(service, sessionEpoch, 1));
                return;
            }
            default: {
                VpnController controller = (VpnController) this.owner;
                ServerHandle handle = (ServerHandle) this.server;
                int index = this.attempt;
                // Run from the finally block, so every path out of this branch calls it, including
                // exceptions that propagate.
                Runnable releasePermit = (Runnable) this.payload;
                TaskQueue taskQueue = controller.queue;
                try {
                    // requireNonNull makes a null store throw NullPointerException here, before
                    // the network check. That is not a ServiceException, so the attempt is not
                    // rescheduled, but finish still runs.
                    taskQueue.submit(new ControllerTask(Objects.requireNonNull(controller.store), 1));
                    // getActiveNetworkInfo returns null when there is no default network, and a
                    // network that is present but not connected also counts as offline.
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) controller.context
                            .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                        // No network: queue a retry of this attempt.
                        taskQueue.submit(new ConnectTask(controller, handle, index));
                    } else {
                        // With a connected network the attempt is sent directly under its current
                        // index.
                        controller.send(handle, index);
                    }
                } catch (ServiceException e) {
                    // A ServiceException from submit or send reschedules under the next index, so
                    // a failed attempt 2 schedules attempt 3; other exceptions propagate after
                    // finish runs.
                    controller.scheduler.schedule(handle, index + 1, false);
                } finally {
                    releasePermit.run();
                }
                return;
            }
        }
    }
}
