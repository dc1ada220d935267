/*
 * Stands in for the host side of Robolectric tests of MainActivity. Tests send method calls into
 * the activity's channel handler and collect the replies in Answers. Answers.get and waitFor poll
 * a condition and idle the main looper between polls, failing the test after 10 seconds. The
 * shadows replace the VPN builder, SystemUI's add-tile request and the tile's activity launch, and
 * they share state with tests only through public static fields. A loopback HTTP server helper and
 * a SOCKS5 relay give the app real sockets to reach.
 */
package com.goldenvpn.golden_vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.quicksettings.TileService;

import bridge.ChannelResult;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTileService;

import platformchannel.MethodInvocation;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The host's part in the tests: the Dart side, SystemUI, the tun device, a SOCKS5 relay and the web. */
public final class Host {
    /** What the Dart side gets back from one call, or from the event sink. */
    public static class Answers implements ChannelResult {
        /**
         * Synchronized because answers may be added from threads other than the one polling size()
         * in get.
         */
        public final List<Object> values = Collections.synchronizedList(new ArrayList<>());

        @Override public void success(Object value) { values.add(value); }

        /**
         * An error is stored as a four-element list, so error("E", "m", null) becomes ["error",
         * "E", "m", null] and tests can tell it apart from a success value.
         */
        @Override public void error(String code, String message, Object details) { values.add(java.util.Arrays.asList("error", code, message, details)); }

        @Override public void notImplemented() { values.add("notImplemented"); }

        /** The index-th answer, waiting for it while the main thread runs. */
        public Object get(int index) {
            // Answers are kept in arrival order, so get(1) waits for a second answer, such as an
            // event that comes after the call's own result.
            waitFor(() -> values.size() > index);
            return values.get(index);
        }
    }

    /** Calls method on the activity's channel handler, as the Dart side does. */
    public static Answers call(MainActivity activity, String method, Map<String, Object> args) {
        Answers answers = new Answers();
        // The handler may answer during this call or later; get covers both cases by polling.
        activity.channelHandler.onMethodCall(new MethodInvocation(method, args), answers);
        return answers;
    }

    public static void waitFor(BooleanSupplier condition) {
        // The deadline is fixed on entry, and the condition is checked before any idling, so a
        // condition that already holds returns at once.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails through an assertion so that a timeout shows up as a test failure reading
            // "timed out".
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs the work queued on the Robolectric main looper; without this, a condition that
            // waits on main-thread callbacks would never change.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background threads make progress, and an interrupt is turned
            // into a test failure.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The tun device: addAddress records, establish gives a real descriptor (after gate opens). */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        public static volatile String address;
        /**
         * When gate is set, establish blocks until the test counts it down. The entered latch lets
         * a test wait until the app has reached establish before it releases the gate.
         */
        public static volatile CountDownLatch gate;
        public static volatile CountDownLatch entered = new CountDownLatch(1);
        public static volatile ParcelFileDescriptor opened;
        /**
         * Robolectric injects the shadowed builder here, so the shadowed methods can return it for
         * chaining.
         */
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) {
            ShadowTunBuilder.address = address + "/" + prefix;
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            // Routes are accepted without being recorded.
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            entered.countDown();
            if (gate != null) gate.await();
            // Opens a fresh temporary file read-write, which gives a real descriptor that carries
            // no packets; it is kept in opened for closed().
            opened = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
            return opened;
        }

        /**
         * Once the descriptor is closed, getFd throws IllegalStateException, which is how this
         * reports whether the app closed the tun. Call it only after establish has run.
         */
        public static boolean closed() {
            try {
                opened.getFd();
                return false;
            } catch (IllegalStateException e) {
                return true;
            }
        }
    }

    /** SystemUI's answer to the add-tile request. */
    @Implements(StatusBarManager.class)
    public static class ShadowTileRequests {
        /**
         * The result handed to the app's callback; a test sets it before the app makes its
         * request.
         */
        public static Integer answer;

        @Implementation
        protected void requestAddTileService(ComponentName tile, CharSequence label, Icon icon, Executor executor, Consumer<Integer> callback) {
            // The callback runs through the executor the app passes in rather than inline.
            executor.execute(() -> callback.accept(answer));
        }
    }

    /** SystemUI opening an activity for the tile. */
    @Implements(TileService.class)
    public static class ShadowQsTile extends ShadowTileService {
        /**
         * The last PendingIntent the tile asked to open; only the intent is recorded.
         */
        public static PendingIntent opened;

        @Implementation
        protected void startActivityAndCollapse(PendingIntent intent) {
            opened = intent;
        }
    }

    public static HttpServer web(HttpHandler handler) throws IOException {
        // Port 0 takes a free loopback port, which tests read back from getAddress(); a backlog of
        // 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The "/" context matches every path.
        server.createContext("/", handler);
        // A cached pool lets requests run at the same time, so one slow handler does not hold up
        // the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws IOException {
        // The declared length is body.length(), which equals the number of bytes written for ASCII
        // bodies; for example, "ok" gives 2.
        exchange.sendResponseHeaders(status, body.length());
        // Closing the response stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) { out.write(body.getBytes()); }
    }

    /** The proxy core's SOCKS5 inbound: CONNECT without auth, relayed to the target. */
    public static final class Socks5Relay {
        public final ServerSocket server;
        public volatile int connects;

        public Socks5Relay() throws IOException {
            // Uses a free loopback port with a backlog of 50.
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // Accepts clients and serves each on its own thread; the loop ends when closing the
            // server makes accept throw.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket client = server.accept();
                        new Thread(() -> serve(client)).start();
                    }
                } catch (IOException closed) {
                }
            }).start();
        }

        private void serve(Socket client) {
            try (client) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                OutputStream out = client.getOutputStream();
                // The greeting's version byte and its list of auth methods are read and ignored,
                // and the reply 5, 0 selects no authentication.
                in.readByte();
                in.readFully(new byte[in.readUnsignedByte()]);
                out.write(new byte[] {5, 0});
                // Skips the request's version, command and reserved bytes; the command is not
                // checked, so any request is handled as a CONNECT.
                in.readFully(new byte[3]);
                // Address type 1 reads four IPv4 bytes; any other type reads a length byte first,
                // so type 3 with length 9 reads "localhost".
                byte[] host = new byte[in.readUnsignedByte() == 1 ? 4 : in.readUnsignedByte()];
                in.readFully(host);
                int port = in.readUnsignedShort();
                String target = host.length == 4 ? InetAddress.getByAddress(host).getHostAddress() : new String(host);
                // Counted before the upstream connect, so a target that refuses still counts.
                connects++;
                // If the upstream connect fails, the IOException closes the client without sending
                // a reply.
                try (Socket upstream = new Socket(target, port)) {
                    out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                    // A second thread copies client to upstream while this thread copies upstream
                    // to client. When this thread's copy returns, upstream and then client are
                    // closed.
                    new Thread(() -> pipe(client, upstream)).start();
                    pipe(upstream, client);
                }
            } catch (IOException ignored) {
            }
        }

        private static void pipe(Socket from, Socket to) {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                // After end of stream, shutting down output passes the half-close on, so the peer
                // sees EOF while the other direction keeps flowing.
                to.shutdownOutput();
            } catch (IOException ignored) {
            }
        }
    }
}
