// Stand-in for the libbox core's Java entry points (the native sing-box proxy engine is not rebuilt).
package io.nekohasekai.libbox;

public final class Libbox {
    public static String basePath;
    public static String workingPath;
    public static String tempPath;
    public static boolean debug;

    private Libbox() {
    }

    /** Keeps the directories the core works in and whether it logs at debug level. */
    public static void setup(String basePath, String workingPath, String tempPath, boolean debug) {
        Libbox.basePath = basePath;
        Libbox.workingPath = workingPath;
        Libbox.tempPath = tempPath;
        Libbox.debug = debug;
    }

    public static HTTPClient newHTTPClient() {
        return new HTTPClient();
    }
}
