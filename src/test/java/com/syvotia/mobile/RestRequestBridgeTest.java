package com.syvotia.mobile;

import static com.syvotia.mobile.BridgeTestSupport.call;
import static com.syvotia.mobile.BridgeTestSupport.lastReply;
import static com.syvotia.mobile.ThirdPartyBridgeTest.pxo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import app.download.SandboxFiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: RestRequest/Process sends the page's requests through Volley to a local server and answers in URL order. */
@RunWith(RobolectricTestRunner.class)
public class RestRequestBridgeTest {
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
    private HttpServer server;
    private String base;

    /** The query or form body as sorted, decoded name=value pairs. */
    private static String sorted(String encoded) throws IOException {
        TreeSet<String> pairs = new TreeSet<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            pairs.add(URLDecoder.decode(pair, "UTF-8"));
        }
        return String.join("&", pairs);
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/fail")) {
                answer(ex, 500, "{\"error\":\"E\"}");
            } else if (path.equals("/text")) {
                answer(ex, 404, "missing");
            } else if (path.equals("/list")) {
                answer(ex, 200, "[1]");
            } else if (path.equals("/img")) {
                answer(ex, 200, "{\"photo\":\"data:image/png;base64," + PNG + "\",\"more\":[{\"p\":\"data:image/jpeg;base64,AA==\"},\"data:image/gif;base64,AA==\"]}");
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer(ex, 200, "{\"path\":" + JSONObject.quote(path) + ",\"method\":\"" + ex.getRequestMethod()
                    + "\",\"query\":" + JSONObject.quote(sorted(ex.getRequestURI().getRawQuery()))
                    + ",\"token\":" + JSONObject.quote(ex.getRequestHeaders().getFirst("X-Token"))
                    + ",\"body\":" + JSONObject.quote(sorted(body)) + "}");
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
        BridgeTestSupport.idleUntil(() -> lastReply(a) != null && lastReply(a).startsWith("{\"C\":1"));
        return new JSONObject(lastReply(a));
    }

    @Test
    public void answersInUrlOrderWithErrorBodiesAndSavedImages() throws Exception {
        MainActivity a = BridgeTestSupport.start();
        JSONArray urls = new JSONArray(Arrays.asList(base + "/a/../echo?x=1&q=old", base + "/fail", base + "/text",
            base + "/list", base + "/img"));
        assertNull(call(a, pxo("RestRequest/Process", "U", urls.toString(),
            "H", "[{\"N\":\"X-Token\",\"V\":\"t\"}]", "P", "[{\"N\":\"q\",\"V\":\"v\"},{\"N\":\"s\",\"V\":\"w\",\"T\":\"S\"}]")));
        JSONArray r = awaitReply(a).getJSONArray("R");
        assertEquals(3, r.length());
        JSONObject echo = r.getJSONObject(0);
        assertEquals("/echo GET q=old&s=w&x=1 t ", echo.get("path") + " " + echo.get("method") + " " + echo.get("query")
            + " " + echo.get("token") + " " + echo.get("body"));
        assertEquals("{\"error\":\"E\"}", r.get(1).toString());
        JSONObject img = r.getJSONObject(2);
        String photo = img.getString("photo");
        assertTrue(photo.matches("photo_\\d+\\.png"));
        assertTrue(img.getJSONArray("more").getJSONObject(0).getString("p").matches("photo_\\d+\\.jpeg"));
        assertEquals("data:image/gif;base64,AA==", img.getJSONArray("more").getString(1));
        assertArrayEquals(Base64.decode(PNG, 0), Files.readAllBytes(SandboxFiles.getInstance().getFile("media", photo).toPath()));
    }

    @Test
    public void postSendsFieldsAndMediaAsDataUris() throws Exception {
        MainActivity a = BridgeTestSupport.start();
        File pic = SandboxFiles.getInstance().getFile("media", "pic.png");
        Files.write(pic.toPath(), Base64.decode(PNG, 0));
        call(a, pxo("RestRequest/Process", "U", "[\"" + base + "/form\"]", "M", "1", "P",
            "[{\"N\":\"f\",\"V\":\"pic.png\",\"T\":\"M\"},{\"N\":\"o\",\"V\":\"\",\"O\":true},{\"N\":\"s\",\"V\":\"t\"},"
                + "{\"N\":\"g\",\"V\":\"../pic.png\",\"T\":\"M\"}]"));
        JSONObject echo = awaitReply(a).getJSONArray("R").getJSONObject(0);
        assertEquals("POST", echo.getString("method"));
        // the type is what BitmapFactory reads from the file (Robolectric's legacy graphics reads none)
        assertTrue(echo.getString("body").matches("f=data:(image/png)?;base64," + Pattern.quote(PNG) + "&o=&s=t"));
    }

    @Test
    public void badRequestsAnswerMinusTwoAndFailedUrlsAddNothing() throws Exception {
        MainActivity a = BridgeTestSupport.start();
        String u = "[\"" + base + "/echo\"]";
        assertEquals("{\"C\":-2}", call(a, pxo("RestRequest/Process", "U", u, "H", "[{\"N\":\"X-Token\"}]")));
        assertEquals("{\"C\":-2}", call(a, pxo("RestRequest/Process", "U", u, "P", "[{\"N\":\"q\",\"V\":\"\"}]")));
        assertEquals("{\"C\":-2}", call(a, pxo("RestRequest/Process", "U", u, "P", "[{\"N\":\"q\",\"V\":\"v\",\"T\":\"X\"}]")));
        assertEquals("{\"C\":-2}", call(a, pxo("RestRequest/Process", "U", "not json")));

        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        call(a, pxo("RestRequest/Process", "U", "[\"http://127.0.0.1:" + closedPort + "/x\",\"http://bad host/\"]"));
        assertEquals("{\"C\":1,\"R\":[]}", awaitReply(a).toString());
    }
}
