package app.fonts;

import android.graphics.Typeface;

/** Told when a requested typeface is ready. */
public interface Closer {
    void onTypefaceReady(Typeface typeface);
}
