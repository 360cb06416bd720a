/*
 * Uploads one file with four text fields as a multipart/form-data POST, off the UI thread. The
 * caller sets the fields and the file through the setters and then calls send, which runs run on a
 * new thread. run writes each part between boundary lines, reads the response body, and hands the
 * code and text, or the exception, back through runOnUiThread. The setters should all be called
 * before send, since run reads the fields once it starts.
 */
package app.download;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import streams.StreamUtils;

/**
 * A task which sends a file and its description as a multipart/form-data POST.
 * The fields are L (label), P (path), I (id) and O (operation); the file goes under the field name
 * given by setFieldName. The listener gets onResponse(code, body) or onError on the UI thread.
 */
public class FileSender implements Runnable {

	private static final String TAG = FileSender.class.getSimpleName();

	/**
	 * Multipart lines must end in CRLF.
	 */
	private static final String LINE_END = "\r\n";

	private final Activity activity;

	private final String url;

	private final DownloadListener listener;

	/**
	 * Fields that are never set are sent as empty values.
	 */
	private String label = "";

	private String path = "";

	private String id = "";

	private String operation = "";

	private String fieldName = "";

	/**
	 * Must be set before send; without it run fails and the listener gets onError.
	 */
	private File file;

	/**
	 * Creates a new sender for an URL. The sender must be started with send().
	 * @param activity the activity
	 * @param url the URL to post to
	 * @param listener the listener told of the response
	 */
	public FileSender(final Activity activity, final String url, final DownloadListener listener) {
		this.activity = activity;
		this.url = url;
		this.listener = listener;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Sends the file on a new thread.
	 */
	public void send() {
		// Each call starts a separate upload on its own thread.
		new Thread(this).start();
	}

	private static void writeText(OutputStream out, String text) throws IOException {
		// Headers and values both go out as UTF-8.
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	private static void writeField(OutputStream out, String boundary, String name, String value) throws IOException {
		writeText(out, "--" + boundary + LINE_END);
		writeText(out, "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END);
		// Example: name L with value x gives the --boundary line, the disposition line, an empty
		// line, then x.
		writeText(out, (value == null ? "" : value) + LINE_END);
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			// The timestamp makes the boundary differ for each upload; the boundary must not occur
			// in the file content.
			final String boundary = "----PxoBoundary" + System.currentTimeMillis();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setUseCaches(false);
			// setDoOutput lets a body be written; the connection is made when the output stream is
			// opened.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			try (OutputStream out = conn.getOutputStream()) {
				writeField(out, boundary, "L", label);
				writeField(out, boundary, "P", path);
				writeField(out, boundary, "I", id);
				writeField(out, boundary, "O", operation);
				writeText(out, "--" + boundary + LINE_END);
				writeText(out, "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
						+ file.getName() + "\"" + LINE_END);
				writeText(out, "Content-Type: application/octet-stream" + LINE_END + LINE_END);
				// The file bytes are copied as they are, with no transfer encoding.
				try (InputStream in = new FileInputStream(file)) {
					StreamUtils.copy(in, out);
				}
				// The closing boundary has two trailing dashes; the CRLF before it ends the file
				// part.
				writeText(out, LINE_END + "--" + boundary + "--" + LINE_END);
			}

			// Reading the code after the output stream has closed sends the request and waits for
			// the reply.
			final int code = conn.getResponseCode();
			// Error statuses carry their body in the error stream
			InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			final ByteArrayOutputStream content = new ByteArrayOutputStream();
			// getErrorStream may be null when there is no body, and the text then stays empty.
			if (body != null) {
				try (InputStream in = body) {
					StreamUtils.copy(in, content);
				}
			}
			// The body is decoded as UTF-8 whatever charset the server names.
			final String text = new String(content.toByteArray(), StandardCharsets.UTF_8);
			// Listener calls always happen on the UI thread, so the listener may touch views.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					listener.onResponse(code, text);
				}
			});
		} catch (final Exception e) {
			// Any failure, including a missing file or a bad URL, goes to onError.
			Log.e(TAG, "Failed to send the file", e);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					listener.onError(e);
				}
			});
		} finally {
			if (conn != null) {
				// disconnect runs on success and on failure alike.
				conn.disconnect();
			}
		}
	}
}
