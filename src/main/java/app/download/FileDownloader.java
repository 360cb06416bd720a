package app.download;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.List;

/**
 * A task which downloads a file asynchronously and display the progression.
 */
public class FileDownloader implements Runnable {

	/**
	 * The tag
	 */
	private static final String TAG = FileDownloader.class.getSimpleName();

	/**
	 * Set to true if the the download is cancelled.
	 */
	volatile private boolean cancelled;

	/**
	 * The URL to download
	 */
	private String url;

	/**
	 * The activity to use.
	 */
	private Activity activity;

	/**
	 * The download listener.
	 */
	private DownloadListener listener;

	/**
	 * Creates a new dowmnloader for an URL. The downloader must be started explicitely.
	 * @param activity the activity
	 * @param url the URL of the file to fetch
	 * @param listener the download listener
	 */
	public FileDownloader(final Activity activity,
	                      final String url,
	                      final DownloadListener listener) {
		this.activity = activity;
		this.url = url;
		this.listener = listener;
	}

	/**
	 * Report error on UI thread.
	 * @param ex
	 */
	private void reportError(final Exception ex) {
		final DownloadListener listener = this.listener;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onError(ex);
			}
		});
	}

	/**
	 * Report completion on UI thread.
	 * @param responseCode
	 * @param contentType
	 * @param file
	 */
	private void reportComplete(final int responseCode, final String contentType, final File file) {
		final DownloadListener listener = this.listener;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onComplete(responseCode, contentType, file);
			}
		});
	}

	/**
	 * Report percentage of done on UI thread.
	 * @param progress
	 */
	private void reportProgress(final double progress) {
		final DownloadListener listener = this.listener;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onProgress(progress);
			}
		});
	}

	/**
	 * Report notification of start on UI thread.
	 */
	private void reportStarted() {
		final DownloadListener listener = this.listener;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.downloadStarted();
			}
		});
	}

	/**
	 * Starts the download.
	 */
	public void start() {
		// The download runs on a new minimum-priority thread. Every listener callback is posted to
		// the UI thread through the activity.
		final Thread thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Cancels the download.
	 */
	public void cancel() {
		// The field is volatile, so the download thread sees this write.
		cancelled = true;
	}

	@Override
	public void run() {
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		// Every download uses this one temporary file and deletes it first, so the file handed to
		// onComplete is replaced by the next download.
		final File outputFile = SandboxFiles.getInstance().getFile("application", "temp.data");
		outputFile.delete();
		try {
			reportStarted();
			final URL u = new URL(url);
			final URI aURI = new URI(url);

			final ProxySelector defaultProxySelector = ProxySelector.getDefault();
			// The first proxy returned by the system selector is used. An empty list means a
			// direct connection.
			final List<Proxy> proxyList = defaultProxySelector.select(aURI);

			HttpURLConnection conn = null;
			if (proxyList.isEmpty()) {
				conn = (HttpURLConnection) u.openConnection();
			} else {
				conn = (HttpURLConnection) u.openConnection(proxyList.get(0));
			}
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);


			// The display size in pixels is sent as WIDTHxHEIGHT, along with the density in dpi.
			StringBuffer xPxoScreenSize = new StringBuffer().append(metrics.widthPixels)
					.append("x").append(Integer.toString(metrics.heightPixels));
			conn.addRequestProperty("X-PXO-SCREENSIZE", xPxoScreenSize.toString());
			conn.addRequestProperty("X-PXO-DENSITY", Integer.toString(metrics.densityDpi));

			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.connect();

			final String contentType = conn.getContentType();
			int length = conn.getContentLength();
			final int code = conn.getResponseCode();
			// When the server sends no length, 1000000 bytes is assumed so progress still
			// advances. A larger body then reports more than 100, for example 150 for 1500000
			// bytes.
			if (length < 0) {
				length = 1000000;
			}
			// HttpURLConnection throws here for error status codes, so those responses end in
			// onError rather than onComplete.
			inputStream = conn.getInputStream();
			outputStream = new FileOutputStream(outputFile);

			byte[] buffer = new byte[1024];
			int done = 0;
			// Cancellation is checked only between 1024-byte reads, so a read that is blocked is
			// not interrupted.
			while (!cancelled) {
				final int count = inputStream.read(buffer);
				if (count <= 0) {
					break;
				}
				// A declared length of 0 skips progress reports, which avoids dividing by zero.
				if (length > 0) {
					done += count;
					final double progress = done * 100d / length;
					reportProgress(progress);
				}
				outputStream.write(buffer, 0, count);
			}
			// A cancelled download reports neither completion nor error. Errors raised after
			// cancel() are also kept from the listener.
			if (cancelled) {
				Log.e(TAG, "Download stopped by the user");
			} else {
				reportComplete(code, contentType, outputFile);
			}
		} catch (final Exception e) {
			Log.e(TAG, "Failed to download the content", e);
			if (!cancelled) {
				reportError(e);
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (final IOException e) {
					Log.e(TAG, "Failed to close the network stream", e);
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (final IOException e) {
					Log.e(TAG, "Failed to close the temporary file", e);
				}
			}
		}
	}

}
