// Stand-in for libbox's command server: keeps the core's state (started, running, paused) and opens the tun
// through the platform, but carries no traffic; the native proxy engine is not rebuilt.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class CommandServer {
    public final CommandServerHandler handler;
    public final PlatformInterface platform;
    public boolean started;
    public boolean serviceRunning;
    public boolean paused;
    public boolean closed;
    public int tunFd = -1;
    public int wakes;
    public int networkResets;
    public String error;
    /** The interface names read from the platform at the last start. */
    public final List<String> interfaces = new ArrayList<>();

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() {
        if (closed) {
            throw new IllegalStateException("command server closed");
        }
        started = true;
    }

    /** Throws when the config is not a JSON object. */
    public void checkConfig(String json) throws JSONException {
        new JSONObject(json);
    }

    /** Opens the tun of the config's tun inbound through the platform and reads its networks. */
    public void startOrReloadService(String json, OverrideOptions options) throws Exception {
        if (!started) {
            throw new IllegalStateException("command server not started");
        }
        JSONObject config = new JSONObject(json);
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                Object address = inbound.opt("address");
                if (address instanceof JSONArray) {
                    address = ((JSONArray) address).optString(0, null);
                }
                String cidr = address != null ? address.toString() : inbound.optString("inet4_address", "172.19.0.1/30");
                tunFd = platform.openTun(new TunOptions(cidr, inbound.optInt("mtu", 9000)));
            }
        }
        interfaces.clear();
        NetworkInterfaceIterator networks = platform.getInterfaces();
        while (networks.hasNext()) {
            interfaces.add(networks.next().name);
        }
        serviceRunning = true;
        paused = false;
    }

    public void closeService() {
        serviceRunning = false;
        tunFd = -1;
    }

    public void close() {
        closed = true;
        started = false;
    }

    public void pause() {
        paused = true;
    }

    public void wake() {
        paused = false;
        wakes++;
    }

    public void resetNetwork() {
        networkResets++;
    }

    public void setError(String message) {
        error = message;
    }
}
