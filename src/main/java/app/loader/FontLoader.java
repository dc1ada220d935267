/*
 * Keeps a process-wide registry of loaders by name, guarded by the class lock that initialize,
 * getInstance and delete all take. initialize reuses an existing entry, and getInstance throws
 * when the name is absent.
 */
package app.loader;

import java.util.HashMap;
import java.util.Map;

/** Named font loader instances. */
public final class FontLoader {
    private static final Map<String, FontLoader> instances = new HashMap<>();

    public final String name;
    private boolean deleted;

    private FontLoader(String name) {
        this.name = name;
    }

    /** The instance under name, made when there is none. */
    public static synchronized FontLoader initialize(String name) {
        return instances.computeIfAbsent(name, FontLoader::new);
    }

    public static synchronized FontLoader getInstance(String name) {
        FontLoader loader = instances.get(name);
        if (loader == null) {
            throw new IllegalStateException("FontLoader " + name + " doesn't exist.");
        }
        return loader;
    }

    /** Removes the instance; a second delete throws. */
    public void delete() {
        synchronized (FontLoader.class) {
            if (deleted) {
                throw new IllegalStateException("FontLoader " + name + " was deleted");
            }
            // The flag stays on the object, so a loader fetched before delete still throws on a
            // second delete, even after a new loader is initialized under the same name.
            deleted = true;
            instances.remove(name);
        }
    }
}
