// Stand-in for libbox's HTTP client: performs requests with java.net, optionally through a local SOCKS5 proxy.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class HTTPClient {
    Proxy proxy = Proxy.NO_PROXY;
    SSLSocketFactory tlsFactory;
    /** The connection of the request under way, so close() can abort it. */
    volatile HttpURLConnection current;
    volatile boolean closed;

    /** Sends the requests through the SOCKS5 proxy on 127.0.0.1:port. */
    public void trySocks5(int port) {
        proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Limits TLS to versions 1.2 and 1.3. */
    public void modernTLS() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        tlsFactory = new ModernFactory(context.getSocketFactory());
    }

    public HTTPRequest newRequest() {
        return new HTTPRequest(this);
    }

    /** Aborts the request under way; later requests fail. */
    public void close() {
        closed = true;
        HttpURLConnection connection = current;
        if (connection != null) {
            connection.disconnect();
        }
    }

    static final class ModernFactory extends SSLSocketFactory {
        private final SSLSocketFactory base;

        ModernFactory(SSLSocketFactory base) {
            this.base = base;
        }

        private Socket limit(Socket socket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.3", "TLSv1.2"});
            return socket;
        }

        @Override public String[] getDefaultCipherSuites() {
            return base.getDefaultCipherSuites();
        }

        @Override public String[] getSupportedCipherSuites() {
            return base.getSupportedCipherSuites();
        }

        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return limit(base.createSocket(s, host, port, autoClose));
        }

        @Override public Socket createSocket(String host, int port) throws IOException {
            return limit(base.createSocket(host, port));
        }

        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return limit(base.createSocket(host, port, local, localPort));
        }

        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return limit(base.createSocket(host, port));
        }

        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return limit(base.createSocket(host, port, local, localPort));
        }
    }
}
