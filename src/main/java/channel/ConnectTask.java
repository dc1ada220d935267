package channel;

import app.events.ServerHandle;

import synchronization.GuardedWork;

/** Schedules an upload attempt again, for when there is no network to send it now. */
public final class ConnectTask implements GuardedWork {
    public final VpnController controller;
    public final ServerHandle handle;
    public final int attempt;

    public ConnectTask(VpnController controller, ServerHandle handle, int attempt) {
        this.controller = controller;
        this.handle = handle;
        this.attempt = attempt;
    }

    @Override
    public Object execute() {
        controller.scheduler.schedule(handle, attempt, false);
        return null;
    }
}
