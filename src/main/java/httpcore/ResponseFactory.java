/*
 * Declares one factory that builds an HTTP response from a status line and the request's context.
 */
package httpcore;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;

/**
 * Builds responses from status lines.
 */
public interface ResponseFactory {

    HttpResponse newResponse(StatusLine statusline, HttpContext context);

}
