/*
 * A start runs off the main thread. It hands every step that changes what the user sees to
 * GoldenVpnService.mainHandler, as a kind 1 task or as a DispatchTask. The state shared with the
 * service is sessionId, which any newer stop or start changes, commandServer, which one start
 * creates and later starts reuse, and the static tunnelActive flag. The captured generation is
 * compared with sessionId at several checkpoints. On a mismatch the task never marks the tunnel up
 * or shows an error, and passes the server on to DispatchTask instead.
 */
package app.support;

import android.content.Context;
import android.support.v4.media.session.Reporting;
import android.util.Log;

import com.goldenvpn.golden_vpn.GoldenVpnService;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.OverrideOptions;

import lang.Failure;

import handler.Holder;

import result.ResultSink;

/**
 * Starts the libbox core (kind 0), marks the tunnel up once it runs (kind 1),
 * or delivers a result to a holder's sink (other kinds). A start whose
 * generation no longer matches the service's sessionId hands its server
 * to a DispatchTask instead of touching the service state.
 */
public final class ServiceStartRunnable implements Runnable {
    public final int kind;
    /**
     * The service for kinds 0 and 1 and a Holder for any other kind; run casts it without
     * checking.
     */
    public final Object service;
    /**
     * The session id taken when the task was built, compared with service.sessionId at each
     * checkpoint; for other kinds it is the first argument to deliver.
     */
    public final int generation;
    /**
     * The config string for kind 0, a CommandServer for kind 1, and any result value for the
     * delivery kind.
     */
    public final Object payload;

    public ServiceStartRunnable(Object service, int generation, Object payload, int kind) {
        this.kind = kind;
        this.service = service;
        this.generation = generation;
        this.payload = payload;
    }

    /**
     * Builds the kind 1 follow-up that a successful start posts to the main thread.
     */
    public ServiceStartRunnable(int generation, GoldenVpnService service, CommandServer commandServer) {
        this.kind = 1;
        this.generation = generation;
        this.service = service;
        this.payload = commandServer;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                GoldenVpnService service = (GoldenVpnService) this.service;
                String configStr = (String) this.payload;
                // The server this start created, if any; closed on failure.
                CommandServer server = null;
                try {
                    // Diagnostic-only flag, read once per start; a failed read counts as off.
                    Object logging;
                    try {
                        logging = service.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                                .getBoolean("flutter.diag_core_logging_enabled", false);
                    } catch (Throwable th) {
                        logging = new Failure(th);
                    }
                    // A Failure from the preference read falls back to false; otherwise the stored
                    // Boolean is used.
                    service.debugLogging = (Boolean) (logging instanceof Failure ? Boolean.FALSE : logging);

                    // setupLibbox runs before the first generation check, so even a start that is
                    // already superseded performs it.
                    service.setupLibbox();

                    // A stop (or a newer start) arrived mid-setup: touch nothing.
                    if (generation != service.sessionId) {
                        Log.d("SampleTunnel", "Start superseded before touching the server");
                        return;
                    }

                    // Reuse the service's server; only create and start one if there is none.
                    CommandServer commandServer = service.commandServer;
                    if (commandServer == null) {
                        // The server local records only a server this start created; when the
                        // service already holds one it stays null, so the catch block never closes
                        // or hands off a reused server.
                        CommandServer created = new CommandServer(service, service);
                        server = created;
                        // Started before it is stored in service.commandServer, so if start()
                        // throws the field keeps its old value and the catch block closes the new
                        // server.
                        created.start();
                        service.commandServer = created;
                        commandServer = created;
                    }

                    Log.d("SampleTunnel", "Checking libbox config...");
                    // If checkConfig throws, startOrReloadService is never reached and the catch
                    // block handles the failure.
                    commandServer.checkConfig(configStr);

                    Log.d("SampleTunnel", "Starting libbox service...");
                    commandServer.startOrReloadService(configStr, new OverrideOptions());

                    // Stop/start raced the core startup: never mark UP.
                    if (generation != service.sessionId) {
                        GoldenVpnService.mainHandler.post(new DispatchTask(service, commandServer));
                        return;
                    }

                    // The tunnel is marked up by a kind 1 task on the main thread, which checks
                    // the generation once more.
                    GoldenVpnService.mainHandler.post(new ServiceStartRunnable(generation, service, commandServer));
                } catch (Throwable th) {
                    // A mismatch hands off only the server this start created (null when it reused
                    // one) and leaves the status and flags untouched.
                    if (generation != service.sessionId) {
                        Log.d("SampleTunnel", "Start aborted by a newer stop/start: " + th.getMessage());
                        GoldenVpnService.mainHandler.post(new DispatchTask(service, server));
                    } else {
                        // Close the server this start created unless the service already holds it.
                        if (server != null && server != service.commandServer) {
                            try {
                                server.close();
                            } catch (Throwable th2) {
                            }
                        }
                        Log.e("SampleTunnel", "Error starting libbox VPN: " + th.getMessage(), th);
                        // A failure in the same generation clears the static active flag, shows an
                        // error status, reports "error" and records the message on whatever server
                        // the service now holds.
                        GoldenVpnService.tunnelActive = false;
                        service.showStatus("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f");
                        Reporting.sendVpnEvent("error");
                        // Wrapped so that a failing setError cannot escape run after the error has
                        // already been reported.
                        try {
                            CommandServer commandServer2 = service.commandServer;
                            if (commandServer2 != null) {
                                commandServer2.setError("android: start service: " + th.getMessage());
                            }
                        } catch (Throwable th3) {
                        }
                    }
                }
                return;
            }
            case 1: {
                GoldenVpnService service = (GoldenVpnService) this.service;
                CommandServer commandServer = (CommandServer) this.payload;
                // Checked again on the main thread, because a stop may have arrived after the kind
                // 0 task posted this one.
                if (generation != service.sessionId) {
                    GoldenVpnService.mainHandler.post(new DispatchTask(service, commandServer));
                    return;
                }
                // tunnelActive is static, so it reflects the last session that reached this point.
                GoldenVpnService.tunnelActive = true;
                service.showStatus("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e \u2014 \u0442\u0440\u0430\u0444\u0438\u043a \u0437\u0430\u0449\u0438\u0449\u0451\u043d");
                Reporting.sendVpnEvent("connected");
                Log.d("SampleTunnel", "libbox service started");
                return;
            }
            default: {
                Holder holder = (Holder) this.service;
                ((ResultSink) holder.target).deliver(generation, payload);
                return;
            }
        }
    }
}
