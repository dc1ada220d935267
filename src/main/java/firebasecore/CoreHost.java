package firebasecore;

import java.util.HashMap;

/** The firebase core host's cache of initialized apps. */
public final class CoreHost {
    public static final HashMap cache = new HashMap();

    private CoreHost() {
    }
}
