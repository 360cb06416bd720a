package http;

import httpcore.PhraseCatalog;
import httpcore.Response;
import httpcore.ResponseFactory;
import httpcore.ResponseStatus;

import httpmessage.BasicResponse;

import httpprotocol.RequestContext;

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
    protected final PhraseCatalog reasonPhraseCatalog;

    /**
     * Creates a new factory with the given reason phrase catalog.
     *
     * @param catalog   the reason phrase catalog
     */
    public DefaultStatusLineFactory(PhraseCatalog catalog) {
        // The catalog is checked once here, so newResponse does not check it again.
        this.reasonPhraseCatalog =  httputil.Checks.notNull
                (catalog, "Reason phrase catalog");
    }


    /**
     * Creates a new factory with the default catalog.
     * The default catalog is given by {@link DefaultPhraseCatalog#INSTANCE}.
     * It is used by {@link #defaultInstance}.
     */
    public DefaultStatusLineFactory() {
        // Instances made this way share the catalog held in DefaultPhraseCatalog.INSTANCE.
        this(DefaultPhraseCatalog.INSTANCE);
    }

    // see interface ResponseFactory
    @Override
    public Response newResponse(final ResponseStatus statusline,
                                               final RequestContext context) {
        // The status line is checked before a response is built around it.
        httputil.Checks.notNull(statusline, "Status line");
        // The locale is chosen for each response, so a subclass that overrides selectLocale
        // changes it without touching this method.
        return new BasicResponse(statusline, this.reasonPhraseCatalog, selectLocale(context));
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
    protected Locale selectLocale(RequestContext context) {
        // implementation does not care about the context
        return Locale.getDefault();
    }


}
