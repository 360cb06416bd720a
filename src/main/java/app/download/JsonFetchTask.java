package app.download;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.syvotia.mobile.PxoActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async batch JSON fetcher.
 */
public class JsonFetchTask extends AsyncTask<Void, Void, Void> {


	protected static final String TAG = JsonFetchTask.class.getSimpleName();
	private final Map<String,String> headers;
	private final Map<String,String> baseParams;
	private final RequestQueue queue;
	private final Response.Listener<List<JSONObject>> listener;
	private final List<JSONObject> results = new ArrayList<JSONObject>();
	private final int method;
	private final List<String> urls = new ArrayList<String>();

	/**
	 * Creates a new task.
	 * @param listener the response listener, called when all the requests have completed (even if they have failed)
	 * @param activity the activity (providing the request queue)
	 * @param method the request method
	 * @param headers HTTP headers to be sent with the requests
	 * @param baseParams parameters to be sent with all requests
	 */
	public JsonFetchTask(final Response.Listener<List<JSONObject>> listener,
	                     final PxoActivity activity,
	                     final int method,
	                     final Map<String,String> headers,
	                     final Map<String,String> baseParams) {
		this.queue = Volley.newRequestQueue(activity.getBaseContext());
		this.method = method;
		this.headers = headers;
		this.listener = listener;
		this.baseParams = baseParams;
	}


	/**
	 * Fetches the data from the URLs, one after another.
	 */
	private void fetchAll() {
		// URLs are fetched strictly one at a time, because each future is awaited before the next
		// request is enqueued. A failed URL adds nothing, or only its parsed error body, so
		// results can be shorter than urls.
		for (final String url : urls) {
			try {
				final RequestFuture<JSONObject> future = enqueueRequest(url);
				// Each wait is capped at 60000 ms. A timeout is logged and the loop moves on, so
				// onPostExecute still runs and the listener is still called.
				final JSONObject result = future.get(60000, TimeUnit.MILLISECONDS);
				results.add(result);
			} catch (final ExecutionException | TimeoutException | URISyntaxException
					| InterruptedException e) {
				// Only an exception whose cause is a VolleyError with non-null response data adds anything to
				// the results; every other failure is only logged. An interruption ends the fetching.
				if (e.getCause() != null &&
						VolleyError.class.isAssignableFrom(e.getCause().getClass()) &&
						((VolleyError )e.getCause()).networkResponse.data != null) {
					handleError((VolleyError )e.getCause());
				}
				Log.d(TAG, e.toString());
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}

	/**
	 * Extracts the response body, if any, and adds it to the result in case of errors.
	 * @param networkError the network error
	 */
	private void handleError(final VolleyError networkError) {
		try {
			// The bytes are decoded with the platform default charset. Text that is not a JSON
			// object is logged and adds no result.
			final JSONObject obj = new JSONObject(new String(networkError.networkResponse.data));
			results.add(obj);
		} catch (final JSONException e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * Enqueues a request and return a future result
	 * @param url the request URL
	 * @return a future result
	 * @throws URISyntaxException
	 */
	private RequestFuture<JSONObject> enqueueRequest(final String url) throws URISyntaxException {
		final RequestFuture<JSONObject> future = RequestFuture.newFuture();
		final JsonRequest request = createRequest(url, future);
		queue.add(request);
		return future;
	}

	/**
	 * Add one or several URLs to the Json fetch task
	 * @param urls list of urls to add
	 */
	public void addUrls(final List<String> urls) {
		// Add URLs before the task executes, because the background thread iterates this list.
		this.urls.addAll(urls);
	}

	/**
	 * Creates a new request for the given URL.
	 * @param url the request URL
	 * @param future the future which listen request's success and errors
	 * @return a populated request
	 */
	protected JsonRequest createRequest(final String url,
				final RequestFuture<JSONObject> future) throws URISyntaxException {

		final String normalizedUrl = normalizeUrl(url);

		// The query is read from the original URL. A query key with the same name as a base
		// parameter replaces the base value.
		final Map<String, String> params = buildParams(url);
		final JsonRequest request = new JsonRequest(method, normalizedUrl, params,
				headers, null, future, future);
		request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
		return request;

	}


	/**
	 * Fetches all the URLs in the background.
	 * @param params parameters
	 * @return dummy result
	 */
	@Override
	protected Void doInBackground(final Void... params) {
		queue.start();
		fetchAll();
		return null;
	}

	/**
	 * Extract query parameters from the URL, and adds them to the base parameters.
	 * @param originalUrl the URL to fetch
	 * @return the complete set of parameters
	 */
	protected Map<String, String> buildParams(final String originalUrl) {
		final Uri uri = Uri.parse(originalUrl);
		// This copies baseParams, so the map shared by every request is never modified.
		final Map<String, String> params = new HashMap<String, String>(baseParams);
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}
		return params;
	}

	/**
	 * Normalizes the URL.
	 * @param url the URL to check
	 * @return the normalized URL
	 * @throws URISyntaxException if the URL is invalid
	 */
	protected String normalizeUrl(final String url) throws URISyntaxException {
		final URI uri = new URI(url);
		return uri.normalize().toString();
	}

	/**
	 * Callback called when all the requests have been sent.
	 * @param result dummy result
	 */
	@Override
	protected void onPostExecute(final Void result) {
		// This runs on the UI thread. The list is empty when no URLs were added or every fetch
		// failed without a parsed error body.
		this.listener.onResponse(this.results);
	}



}
