// Stand-in for libbox's HTTP response: the body read by HTTPRequest.
package io.nekohasekai.libbox;

public final class HTTPResponse {
    private final StringBox content;

    HTTPResponse(StringBox content) {
        this.content = content;
    }

    public StringBox getContent() {
        return content;
    }
}
