/*
 * Runs SenderTask against a local HttpServer whose reply status is taken from the request path,
 * recording each request and each SenderCallback method called, in order. doInBackground is called
 * directly, so the task runs on the test thread and both lists can be checked as soon as it
 * returns.
 */
package tracking;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SenderTaskTest {
    private HttpServer server;
    private final List<String> bodies = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();

    private final SenderCallback callback = new SenderCallback() {
        public void onSuccess() { calls.add("success"); }
        public void onServerError() { calls.add("server"); }
        public void onUnexpectedResponse() { calls.add("unexpected"); }
        public void onFailure() { calls.add("failure"); }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which send reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The path names the status to answer: for example /404 gives 404 once the leading
            // slash is dropped.
            int code = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            // Length 2 matches the two bytes of ok written next.
            exchange.sendResponseHeaders(code, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String send(String path, String... params) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return new SenderTask(url, callback).doInBackground(params);
    }

    @Test
    public void postsTheBatchAsJson() {
        assertEquals("0", send("/200", "[{\"event\":1}]"));
        assertEquals(List.of("POST application/json [{\"event\":1}]"), bodies);
        assertEquals(List.of("success"), calls);
    }

    @Test
    public void answersAreSortedByStatus() {
        send("/400", "[]"); // a success, then a failure as the error reply cannot be read as a body
        send("/500", "[]");
        // Unlike the 500 just before it, a 404 is expected to end in onUnexpectedResponse.
        send("/404", "[]");
        assertEquals(List.of("success", "failure", "server", "unexpected"), calls);
    }

    @Test
    public void failuresEndInOnFailure() {
        send("/200"); // no batch given
        // A string that is not a URL cannot reach the server at all, yet it must still end in
        // onFailure.
        new SenderTask("not a url", callback).doInBackground("[]");
        server.stop(0);
        send("/200", "[]"); // nobody listening
        assertEquals(List.of("failure", "failure", "failure"), calls);
    }
}
