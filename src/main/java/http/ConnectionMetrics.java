/*
 * Pairs the inbound and outbound transport metrics of one connection with request and response
 * counters.
 */
package http;

import org.apache.http.io.HttpTransportMetrics;

public class ConnectionMetrics {

    private final HttpTransportMetrics inTransportMetrics;
    private final HttpTransportMetrics outTransportMetrics;

    /**
     * The counters start at zero and grow by one per increment call. This class has no way to
     * reset them.
     */
    private long requestCount = 0;
    private long responseCount = 0;


    public ConnectionMetrics(
            final HttpTransportMetrics inTransportMetric,
            final HttpTransportMetrics outTransportMetric) {
        super();
        this.inTransportMetrics = inTransportMetric;
        this.outTransportMetrics = outTransportMetric;
    }

    public void incrementRequestCount() {
        this.requestCount++;
    }

    public void incrementResponseCount() {
        this.responseCount++;
    }

}
