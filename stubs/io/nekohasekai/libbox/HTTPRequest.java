// Stand-in for libbox's HTTP request: performed for real with java.net.
package io.nekohasekai.libbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class HTTPRequest {
    private final HTTPClient client;
    private String method = "GET";
    private String url;
    private final Map<String, String> headers = new LinkedHashMap<>();

    HTTPRequest(HTTPClient client) {
        this.client = client;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Performs the request; a status outside 2xx throws. */
    public HTTPResponse execute() throws IOException {
        if (client.closed) {
            throw new IOException("client closed");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(client.proxy);
        client.current = connection;
        try {
            if (client.tlsFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(client.tlsFactory);
            }
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("unexpected status: " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            return new HTTPResponse(new StringBox(body.toString(StandardCharsets.UTF_8)));
        } finally {
            client.current = null;
            connection.disconnect();
        }
    }
}
