/*
 * Routes page calls by URL to the registered ActionPlugin: the host picks the bridge, the path
 * picks the action, and the query becomes the call's parameters. dispatch builds a PageContext
 * holding the web view, the callback name and those parameters, then hands it to the plugin's
 * handle.
 */
package bridge;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import plugin.ActionPlugin;
import plugin.PageContext;

/**
 * The bridges by name. A page call pxo://&lt;Bridge&gt;/&lt;Action&gt;?callback=&lt;function&gt;&amp;K=V
 * goes to the bridge registered under its host ("" for none).
 */
public class BridgeRegistry {
    private static final String TAG = BridgeRegistry.class.getSimpleName();
    /**
     * Registering a name twice replaces the earlier bridge.
     */
    private final Map<String, ActionPlugin> plugins = new HashMap<>();

    public void register(String name, ActionPlugin plugin) {
        this.plugins.put(name, plugin);
    }

    public ActionPlugin get(String name) {
        return this.plugins.get(name);
    }

    /**
     * Hand a page call to its bridge; a bridge that is not registered is answered by the one
     * registered under "".
     */
    public void dispatch(WebView webView, String url) {
        Uri uri = Uri.parse(url);
        // A URL without a host uses "", which is the fallback bridge's name.
        String host = uri.getHost() != null ? uri.getHost() : "";
        String path = uri.getPath() != null ? uri.getPath() : "";
        Map<String, String> params = new LinkedHashMap<>();
        // The raw query is split by hand so each key and value is decoded once, after splitting;
        // an encoded & inside a value stays part of that value.
        String query = uri.getEncodedQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // A pair without = becomes a key with an empty value; a repeated key keeps its
                // last value.
                String key = Uri.decode(eq >= 0 ? pair.substring(0, eq) : pair);
                String value = eq >= 0 ? Uri.decode(pair.substring(eq + 1)) : "";
                params.put(key, value);
            }
        }
        // callback is taken out so the parameters hold only the page's own values; it is null when
        // absent.
        PageContext request = new PageContext(webView, params.remove("callback"), params);
        ActionPlugin plugin = this.plugins.get(host);
        if (plugin == null) {
            Log.w(TAG, "No bridge named '" + host + "'");
            plugin = this.plugins.get("");
        }
        // When no "" bridge is registered, a call to an unknown host is dropped after the warning.
        if (plugin != null) {
            plugin.handle(path, request);
        }
    }
}
