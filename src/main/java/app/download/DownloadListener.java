package app.download;

import java.io.File;

/**
 * The listener called after a file download completes.
 */
public interface DownloadListener {
	 /**
	 * Callback called when the download is started.
	 */
	void downloadStarted();
	
	/**
	 * Callback called when the download completes successfully.
	 * @param responseCode the response code
	 * @param contentType the type of the content
	 * @param file the downloaded file
	 */
	void onComplete(int responseCode, String contentType, File file);

	/**
	 * Callback called when the download fails.
	 * @param ex the exception
	 */
	void onError(Exception ex);

	/**
	 * Callback called to report the download progression.
	 * @param progress the progression (from 0 to 100)
	 */
	void onProgress(double progress);

	/**
	 * Callback called to report the response.
	 * @param responseCode the HTTP response code.
	 * @param contentType the content type.
	 */
	void onResponse(int responseCode, String contentType);
}
