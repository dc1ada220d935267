package transport;

import java.net.URL;

/** The outcome of one upload: its status, the redirect target, and how long to wait before the next. */
public final class UploadResponse {
    public final int status;
    public final URL redirect;
    public final long nextRequestWaitMillis;

    public UploadResponse(int status, URL redirect, long nextRequestWaitMillis) {
        this.status = status;
        this.redirect = redirect;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }
}
