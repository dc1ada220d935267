// Stand-in for libbox's command server handler: the service that owns the command server.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
}
