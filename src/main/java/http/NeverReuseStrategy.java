package http;

import httpcore.Response;
import httpcore.ReuseStrategy;

import httpprotocol.RequestContext;

/**
 * A reuse strategy that never keeps a connection alive.
 */
public class NeverReuseStrategy implements ReuseStrategy {

    /**
     * Holds no state, so a single instance can be shared.
     */
    public static final NeverReuseStrategy defaultInstance = new NeverReuseStrategy();

    @Override
    public boolean keepAlive(Response response, RequestContext context) {
        // Returns false whatever the response or context says, so no connection is kept alive.
        return false;
    }
}
