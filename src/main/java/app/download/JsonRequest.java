/*
 * Adapts Volley's Request to JSON answers and to the app's error handling. The constructor decides
 * from the method whether the params go in the URL or the body. Volley then calls getHeaders and
 * getParams while building the request, parseNetworkResponse to read the answer, and
 * deliverResponse or deliverError to hand it on. Both error paths pass through parseNetworkError,
 * so every error that reaches the error listener carries a networkResponse.
 */
package app.download;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose answer is a JSON object. For methods without a body the params are sent as
 * the URL query (replacing the query the URL had), otherwise as the form body.
 */
public class JsonRequest extends Request<JSONObject> {

	private final Map<String,String> params;
	private final Map<String,String> headers;
	private final Response.Listener<JSONObject> listener;

	public JsonRequest(final int method,
	                   final String url,
	                   final Map<String,String> params,
	                   final Map<String,String> headers,
	                   final String body,
	                   final Response.Listener<JSONObject> listener,
	                   final Response.ErrorListener errorListener) {
		// The query must be built here, because the URL is fixed once super stores it.
		super(method, hasBody(method) ? url : withQuery(url, params), errorListener);
		this.params = params;
		this.headers = headers;
		this.listener = listener;
	}

	private static boolean hasBody(final int method) {
		// Only these methods carry a form body; GET, DELETE, HEAD and the rest get the params in
		// the URL.
		return method == Method.POST || method == Method.PUT || method == Method.PATCH;
	}

	private static String withQuery(final String url, final Map<String,String> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		// clearQuery drops the URL's own query: a URL ending in ?a=1 with params {b=2} ends in
		// ?b=2 instead.
		final Uri.Builder builder = Uri.parse(url).buildUpon().clearQuery();
		for (final Map.Entry<String,String> param : params.entrySet()) {
			// appendQueryParameter encodes each key and value.
			builder.appendQueryParameter(param.getKey(), param.getValue());
		}
		return builder.build().toString();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Null headers become an empty map.
		return headers != null ? headers : Collections.<String, String>emptyMap();
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// For body methods Volley encodes these as the form body; null means no body.
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(final NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, UTF-8 when none is named.
			final String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			// Cache entries follow the response's cache headers.
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (final UnsupportedEncodingException | JSONException e) {
			// A body that is not a JSON object, such as an array, becomes a ParseError.
			return Response.error(new ParseError(response));
		}
	}

	/**
	 * A failure without a response (no connection, timeout) gets an empty one, holding no data,
	 * so that callers can always read the error's response.
	 */
	@Override
	protected VolleyError parseNetworkError(final VolleyError volleyError) {
		if (volleyError.networkResponse != null) {
			return volleyError;
		}
		// Status 0 with null data lets callers tell these failures apart from real server answers.
		final VolleyError error = new VolleyError(new NetworkResponse(0, null, false, 0, Collections.emptyList()));
		// The original error stays reachable as the cause.
		error.initCause(volleyError);
		return error;
	}

	/**
	 * Errors that Volley raises without parsing them (such as a URL it cannot open) get the same
	 * empty response.
	 */
	@Override
	public void deliverError(final VolleyError error) {
		// parseNetworkError returns an error that already has a response unchanged, so running it
		// twice does no harm.
		super.deliverError(parseNetworkError(error));
	}

	@Override
	protected void deliverResponse(final JSONObject response) {
		listener.onResponse(response);
	}
}
