/*
 * Tests DefaultStatusLineFactory, which wraps an Apache HttpCore status line in a response, and
 * NeverReuseStrategy, which decides whether a connection is kept. The shared defaultInstance
 * objects are used as they are, while an anonymous subclass overrides selectLocale to show that
 * the response locale comes from that hook.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;

public class HttpLibTest {

    @Test
    public void factoryBuildsResponseWithStatusLineEnglishCatalogAndDefaultLocale() {
        StatusLine status = new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "OK");

        HttpResponse response = DefaultStatusLineFactory.defaultInstance.newResponse(status, new BasicHttpContext());

        assertSame(status, response.getStatusLine());
        assertEquals(Locale.getDefault(), response.getLocale());
        // Changing the code makes the response look its reason phrase up again, so getting Not
        // Found for 404 shows that the English catalog is in use.
        response.setStatusCode(404);
        assertEquals("Not Found", response.getStatusLine().getReasonPhrase());
    }

    @Test
    public void subclassChoosesTheLocale() {
        DefaultStatusLineFactory factory = new DefaultStatusLineFactory() {
            @Override
            protected Locale selectLocale(HttpContext context) {
                return Locale.FRENCH;
            }
        };

        // Neither the null context nor the null reason phrase is expected to stop the response
        // from being built.
        HttpResponse response = factory.newResponse(new BasicStatusLine(HttpVersion.HTTP_1_0, 500, null), null);

        assertEquals(Locale.FRENCH, response.getLocale());
    }

    @Test
    public void neverReuseStrategyNeverKeepsAlive() {
        HttpResponse response = DefaultStatusLineFactory.defaultInstance.newResponse(
                new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "OK"), null);
        response.addHeader("Connection", "keep-alive");

        assertFalse(NeverReuseStrategy.defaultInstance.keepAlive(response, new BasicHttpContext()));
    }
}
