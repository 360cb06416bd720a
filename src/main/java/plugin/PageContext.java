/*
 * Holds one page request and reads its URL parameters with defaults. The numeric getters trim the
 * raw text and return the default when the key is absent or the text does not parse, logging at
 * debug level.
 */
package plugin;

import android.util.Log;
import android.webkit.WebView;

import java.util.Map;

/**
 * One request of the page: the WebView it came from, the name of the page's callback and the
 * URL parameters.
 */
public class PageContext {
    private static final String TAG = PageContext.class.getSimpleName();
    private final WebView webView;
    private final String callback;
    private final Map<String, String> params;

    public PageContext(WebView webView, String callback, Map<String, String> params) {
        this.webView = webView;
        this.callback = callback;
        this.params = params;
    }

    public WebView getWebView() {
        return this.webView;
    }

    public String getCallback() {
        return this.callback;
    }

    public String getString(String key, String defaultValue) {
        String value = this.params.get(key);
        // The value is returned as it is, untrimmed; an empty value is returned rather than the
        // default.
        return value != null ? value : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        try {
            // An absent key makes get return null, so trim throws NullPointerException, which is
            // caught like a parse failure. " 42 " gives 42, while "4.2" or "3000000000" gives the
            // default.
            return Integer.parseInt(this.params.get(key).trim());
        } catch (NullPointerException | NumberFormatException e) {
            Log.d(TAG, "Parameter " + key + " absent or not an int");
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            // Works like getInt over the long range, so "3000000000" parses here.
            return Long.parseLong(this.params.get(key).trim());
        } catch (NullPointerException | NumberFormatException e) {
            Log.d(TAG, "Parameter " + key + " absent or not a long");
            return defaultValue;
        }
    }

    public Double getDouble(String key, Double defaultValue) {
        try {
            // Double.valueOf also accepts forms such as "1e3" or "NaN". The result is boxed, so a
            // null default can be returned.
            return Double.valueOf(this.params.get(key).trim());
        } catch (NullPointerException | NumberFormatException e) {
            Log.d(TAG, "Parameter " + key + " absent or not a number");
            return defaultValue;
        }
    }
}
