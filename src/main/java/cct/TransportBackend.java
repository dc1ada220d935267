package cct;

import android.os.Build;

import app.events.EventData;
import app.transport.BackendFactory;

import encoding.EncoderHolder;

import json.JsonEncoderConfig;

import logmodel.LogBatch;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** The log upload backend: where batches go, with which key, and how they are laid out as JSON. */
public final class TransportBackend implements BackendFactory {
    public final URL endpoint;
    public final String apiKey;
    public final int readTimeout;
    public final EncoderHolder encoderHolder;

    public TransportBackend(URL endpoint, String apiKey, int readTimeout) {
        this.endpoint = endpoint;
        this.apiKey = apiKey;
        this.readTimeout = readTimeout;
        JsonEncoderConfig config = new JsonEncoderConfig();
        config.ignoreNullValues = true;
        // A batch is {"logEvent": [event fields, ...]}.
        config.objectEncoders.put(LogBatch.class, batch -> {
            Map<String, Object> layout = new LinkedHashMap<>();
            layout.put("logEvent", ((LogBatch) batch).events);
            return layout;
        });
        config.objectEncoders.put(EventData.class, event -> ((EventData) event).fields);
        this.encoderHolder = new EncoderHolder(config);
    }

    /** Adds the device's fields to the event. */
    @Override
    public EventData decorate(EventData data) {
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("sdk-version", Build.VERSION.SDK_INT);
        device.put("model", Build.MODEL);
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("fingerprint", Build.FINGERPRINT);
        return data.with(device);
    }
}
