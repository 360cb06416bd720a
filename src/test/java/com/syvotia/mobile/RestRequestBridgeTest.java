/*
 * Runs RestRequest/Process calls from the page against a local HttpServer that each test starts
 * fresh on a free port and stops afterwards. The server's routes give an error body, a non-JSON
 * 404, image data URIs and an echo of what arrived. The echo lets assertions check the method,
 * query, header and form body the bridge really sent. Each call is made through pxo, and
 * awaitReply waits until a reply beginning {"C":1 appears.
 */
package com.syvotia.mobile;

import static com.syvotia.mobile.BridgeTestSupport.call;
import static com.syvotia.mobile.BridgeTestSupport.lastReply;
import static com.syvotia.mobile.OtherAppsBridgeTest.pxo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import app.download.SandboxFiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RestRequest/Process sends the page's requests through Volley to a local server, answers in URL order. */
@RunWith(RobolectricTestRunner.class)
public class RestRequestBridgeTest {
    /**
     * Base64 payload used twice: inside the PNG data URI the /img route returns, and decoded as
     * the bytes expected in the saved file and in the POSTed data URI.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
    private HttpServer server;
    private String base;

    /** Form text as sorted, decoded name=value pairs. */
    private static String sorted(String form) {
        TreeSet<String> pairs = new TreeSet<>();
        // A null or empty query or body yields no pairs and an empty string, which is why the GET
        // echo ends in a space followed by nothing.
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            // Each pair is decoded whole, and the TreeSet sorts and drops exact duplicates, so
            // sending order and encoding never affect the echo. For example, "x=1&q=old&s=w"
            // becomes "q=old&s=w&x=1".
            pairs.add(URLDecoder.decode(pair, StandardCharsets.UTF_8));
        }
        return String.join("&", pairs);
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        // A length of 0 makes HttpServer use chunked encoding, so a body of any size can follow;
        // closing the stream ends the exchange.
        ex.sendResponseHeaders(code, 0);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, so tests never collide on a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/fail")) {
                answer(ex, 500, "{\"error\":\"E\"}");
            } else if (path.equals("/text")) {
                answer(ex, 404, "missing");
            } else if (path.equals("/img")) {
                // The PNG data URI is a top-level field, the JPEG one sits inside an object in an
                // array, and the GIF one is a bare array string; the assertions expect only the
                // first two to be replaced by saved file names.
                answer(ex, 200, "{\"photo\":\"data:image/png;base64," + PNG
                    + "\",\"more\":[{\"p\":\"data:image/jpeg;base64,AA==\"},\"data:image/gif;base64,AA==\"]}");
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Echo layout is "path method sortedQuery token sortedBody"; a missing X-Token
                // header prints as null through string concatenation.
                answer(ex, 200, "{\"echo\":" + JSONObject.quote(path + " " + ex.getRequestMethod() + " "
                    + sorted(ex.getRequestURI().getRawQuery()) + " " + ex.getRequestHeaders().getFirst("X-Token") + " " + sorted(body)) + "}");
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static JSONObject awaitReply(MainActivity a) throws Exception {
        // Replies of any other shape are skipped, so only the final {"C":1,...} result message
        // ends the wait.
        BridgeTestSupport.idleUntil(() -> lastReply(a) != null && lastReply(a).startsWith("{\"C\":1"));
        return new JSONObject(lastReply(a));
    }

    @Test
    public void answersInUrlOrderWithErrorBodiesAndSavedImages() throws Exception {
        MainActivity a = BridgeTestSupport.start();
        String urls = new JSONArray().put(base + "/a/../echo?x=1&q=old").put(base + "/fail").put(base + "/text")
            .put(base + "/img").toString();
        // A null return means the call was accepted and answers later through the page callback.
        assertNull(call(a, pxo("RestRequest/Process", "U", urls, "H", "[{\"N\":\"X-Token\",\"V\":\"t\"}]",
            "P", "[{\"N\":\"q\",\"V\":\"v\"},{\"N\":\"s\",\"V\":\"w\",\"T\":\"S\"}]")));
        JSONArray r = awaitReply(a).getJSONArray("R");
        // Four URLs give three results: the 500 with a JSON body is kept, while the 404 with plain
        // text adds nothing.
        assertEquals(3, r.length());
        // The path arrives normalised from /a/../echo. The query keeps the URL's x=1 and q=old and
        // adds s=w, and no q=v is sent anywhere.
        assertEquals("/echo GET q=old&s=w&x=1 t ", r.getJSONObject(0).getString("echo"));
        assertEquals("{\"error\":\"E\"}", r.get(1).toString());
        JSONObject img = r.getJSONObject(2);
        assertTrue(img.getString("photo").matches("photo_\\d+\\.png"));
        assertTrue(img.getJSONArray("more").getJSONObject(0).getString("p").matches("photo_\\d+\\.jpeg"));
        assertEquals("data:image/gif;base64,AA==", img.getJSONArray("more").getString(1));
        // The saved file is read back from the sandbox "media" folder and compared byte for byte
        // with the decoded payload.
        assertArrayEquals(Base64.decode(PNG, 0),
            Files.readAllBytes(SandboxFiles.getInstance().getFile("media", img.getString("photo")).toPath()));
    }

    @Test
    public void postSendsFieldsAndMediaAsDataUris() throws Exception {
        MainActivity a = BridgeTestSupport.start();
        Files.write(SandboxFiles.getInstance().getFile("media", "pic.png").toPath(), Base64.decode(PNG, 0));
        // M "1" gives a POST. Field f (T "M") names a media file and arrives as a data URI; o is
        // empty with O set; s is plain. Field g points outside the media folder with ../ and is
        // expected to be absent from the body.
        call(a, pxo("RestRequest/Process", "U", "[\"" + base + "/form\"]", "M", "1", "P",
            "[{\"N\":\"f\",\"V\":\"pic.png\",\"T\":\"M\"},{\"N\":\"o\",\"V\":\"\",\"O\":true},{\"N\":\"s\",\"V\":\"t\"},"
                + "{\"N\":\"g\",\"V\":\"../pic.png\",\"T\":\"M\"}]"));
        // the type is what BitmapFactory reads from the file (Robolectric's legacy graphics reads none)
        assertTrue(awaitReply(a).getJSONArray("R").getJSONObject(0).getString("echo")
            .matches("/form POST  null f=data:(image/png)?;base64," + Pattern.quote(PNG) + "&o=&s=t"));
    }

    @Test
    public void badRequestsAnswerMinusTwoAndFailedUrlsAddNothing() throws Exception {
        MainActivity a = BridgeTestSupport.start();
        String u = "[\"" + base + "/echo\"]";
        // A header without V is rejected at once with {"C":-2}, before any request is made.
        assertEquals("{\"C\":-2}", call(a, pxo("RestRequest/Process", "U", u, "H", "[{\"N\":\"X-Token\"}]")));
        // An unknown parameter type T "X" is rejected the same way.
        assertEquals("{\"C\":-2}", call(a, pxo("RestRequest/Process", "U", u, "P", "[{\"N\":\"q\",\"V\":\"v\",\"T\":\"X\"}]")));
        // With the server stopped, /x cannot connect. Along with a host containing a space and a
        // URL without a scheme, every request fails, and the result list stays empty rather than
        // the call erroring.
        server.stop(0);
        call(a, pxo("RestRequest/Process", "U", "[\"" + base + "/x\",\"http://bad host/\",\"foo\"]"));
        assertEquals("{\"C\":1,\"R\":[]}", awaitReply(a).toString());
    }
}
