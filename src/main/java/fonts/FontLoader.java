/*
 * Wraps the compat font loader. loadFont returns a font resource at once, and loadFontAsync passes
 * the compat callback's success or failure on to the FontCallback declared here, on the given
 * handler's thread.
 */
package fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;

import androidx.core.content.res.ResourcesCompat;

/**
 * Loads font resources, synchronously or with callbacks.
 */
public final class FontLoader {

    /**
     * A successful load reaches onFontRetrieved, and a failure reaches onFontRequestFailed with
     * the compat failure reason unchanged.
     */
    public interface FontCallback {
        void onFontRetrieved(Typeface typeface);

        void onFontRequestFailed(int reason);
    }

    private FontLoader() {
    }

    /**
     * Returns the font, or null when the context is restricted.
     */
    public static Typeface loadFont(Context context, int id) {
        return ResourcesCompat.getFont(context, id);
    }

    /**
     * Calls back on the handler's thread; a null handler means the main looper.
     */
    public static void loadFontAsync(Context context, int id, final FontCallback fontCallback, Handler handler) {
        // The adapter only forwards the typeface or the reason; fontCallback is called without a
        // null check, so it must be non-null.
        ResourcesCompat.getFont(context, id, new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface) {
                fontCallback.onFontRetrieved(typeface);
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
                fontCallback.onFontRequestFailed(reason);
            }
        }, handler);
    }
}
