package quicktile;

import android.content.Context;

/** Whether the quick tile is in the user's Quick Settings, kept in the goldenvpn_tile prefs. */
public final class QuickTileState {
    private QuickTileState() {
    }

    public static boolean isAdded(Context context) {
        return context.getSharedPreferences("goldenvpn_tile", Context.MODE_PRIVATE).getBoolean("tile_added", false);
    }

    public static void setAdded(Context context, boolean added) {
        context.getSharedPreferences("goldenvpn_tile", Context.MODE_PRIVATE).edit()
                .putBoolean("tile_added", added).apply();
    }
}
