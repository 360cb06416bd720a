package http;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * A reuse strategy that never keeps a connection alive.
 */
public class NeverReuseStrategy implements ConnectionReuseStrategy {

    /**
     * Holds no state, so a single instance can be shared.
     */
    public static final NeverReuseStrategy defaultInstance = new NeverReuseStrategy();

    @Override
    public boolean keepAlive(HttpResponse response, HttpContext context) {
        // Returns false whatever the response or context says, so no connection is kept alive.
        return false;
    }
}
