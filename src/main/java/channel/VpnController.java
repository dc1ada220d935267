package channel;

import android.content.Context;

import app.channel.PlatformChannelHandler;
import app.channel.TransportJob;
import app.events.EventData;
import app.events.ServerHandle;

import cct.TransportBackend;

import logmodel.LogBatch;

import persistence.TaskQueue;

import transport.UploadResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/** Uploads the stored events of a context and reschedules the upload when it fails. */
public final class VpnController {
    public final Context context;
    // queue, store and eventStore hold the one event store.
    public final TaskQueue queue;
    public final TaskQueue store;
    public final TaskQueue eventStore;
    public final TransportJob scheduler;
    public final TransportBackend backend;

    public VpnController(Context context, TaskQueue store, TransportJob scheduler, TransportBackend backend) {
        this.context = context;
        this.queue = store;
        this.store = store;
        this.eventStore = store;
        this.scheduler = scheduler;
        this.backend = backend;
    }

    /** Sends the handle's events; 200 deletes them and resets the metrics, anything else reschedules. */
    public void send(ServerHandle handle, int attempt) {
        List<EventData> events = store.loadBatch(handle);
        if (events.isEmpty()) return;
        UploadResponse response;
        try {
            response = new PlatformChannelHandler(0, backend).sendRequest(
                    new TransportJob(backend.endpoint, backend.apiKey, new LogBatch(events)));
        } catch (IOException e) {
            response = null;
        }
        if (response != null && response.status == HttpURLConnection.HTTP_OK) {
            store.delete(events);
            queue.submit(new PlatformChannelHandler(7, this));
        } else {
            scheduler.schedule(handle, attempt + 1, false);
        }
    }
}
