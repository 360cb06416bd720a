package http;

import httpcore.ResponseFactory;

import org.apache.http.HttpResponse;
import org.apache.http.ReasonPhraseCatalog;
import org.apache.http.StatusLine;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

import java.util.Locale;

/**
 * Default factory for creating responses from status lines.
 */
public class DefaultStatusLineFactory implements ResponseFactory {

    /**
     * The default instance of this factory.
     */
    public final static DefaultStatusLineFactory defaultInstance =
            new DefaultStatusLineFactory();


    /**
     * Passed to every response together with the locale picked by selectLocale.
     */
    protected final ReasonPhraseCatalog reasonPhraseCatalog;

    /**
     * Creates a new factory with the given reason phrase catalog.
     *
     * @param catalog   the reason phrase catalog
     */
    public DefaultStatusLineFactory(ReasonPhraseCatalog catalog) {
        // The catalog is checked once here, so newResponse does not check it again.
        this.reasonPhraseCatalog =  Args.notNull
                (catalog, "Reason phrase catalog");
    }


    /**
     * Creates a new factory with the default catalog.
     * The default catalog is given by {@link EnglishReasonPhraseCatalog#INSTANCE}.
     * It is used by {@link #defaultInstance}.
     */
    public DefaultStatusLineFactory() {
        // Instances made this way share the catalog held in EnglishReasonPhraseCatalog.INSTANCE.
        this(EnglishReasonPhraseCatalog.INSTANCE);
    }

    // see interface ResponseFactory
    @Override
    public HttpResponse newResponse(final StatusLine statusline,
                                               final HttpContext context) {
        // The status line is checked before a response is built around it.
        Args.notNull(statusline, "Status line");
        // The locale is chosen for each response, so a subclass that overrides selectLocale
        // changes it without touching this method.
        return new BasicHttpResponse(statusline, this.reasonPhraseCatalog, selectLocale(context));
    }

    /**
     * Determines the locale of the response.
     * The implementation in this class always returns the default locale.
     *
     * @param context   the context from which to select, or
     *                  {@code null} to use the default locale
     *
     * @return  the locale for the response, never {@code null}
     */
    protected Locale selectLocale(HttpContext context) {
        // implementation does not care about the context
        return Locale.getDefault();
    }


}
