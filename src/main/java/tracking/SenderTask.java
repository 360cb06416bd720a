/*
 * Posts one JSON string to a fixed URL on an AsyncTask background thread and reports the outcome
 * through a SenderCallback. doInBackground opens an HttpURLConnection, writes the first argument
 * as UTF-8 and reads the status code, which it maps to a callback method. Any exception is logged
 * and reported through onFailure, and the connection is disconnected on every path.
 */
package tracking;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class responsible for send data to server
 */
public class SenderTask extends AsyncTask<String, Integer, String> {

    private static final String tag = SenderTask.class.getSimpleName();
    private final String url;
    private final SenderCallback callback;

    public SenderTask(String url, SenderCallback callback) {
        this.callback = callback;
        this.url = url;
    }

    /**
     * The callbacks are invoked from doInBackground, so they run on the worker thread, not the UI
     * thread.
     */
    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        BufferedWriter bufferedWriter;
        OutputStream outputStream;
        int responseCode;
        String line;

        try {
            URL urlCast = new URL(this.url);

            // A URL that is not http or https fails this cast. The ClassCastException is caught by
            // the generic catch and reported through onFailure.
            urlConnection = (HttpURLConnection) urlCast.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");

            urlConnection.connect();

            outputStream = urlConnection.getOutputStream();
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

            // Only params[0] is sent. Calling with no arguments throws
            // ArrayIndexOutOfBoundsException, which also ends in onFailure.
            bufferedWriter.write(params[0]);
            // Closing the writer flushes the body before the response code is requested.
            bufferedWriter.close();
            outputStream.close();

            responseCode = urlConnection.getResponseCode();

            Log.d(SenderTask.tag, "SenderTask received a HTTP code: " + responseCode);
            // A 400 also counts as success. onSuccess runs before the body is read, so an error
            // while reading afterwards also triggers onFailure.
            if (responseCode == 200 || responseCode == 400) {
                this.callback.onSuccess();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    Log.d(SenderTask.tag, line);
                }
                br.close();
            } else if (responseCode == 500) {
                this.callback.onServerError();
            } else {
                this.callback.onUnexpectedResponse();
            }
        } catch (MalformedURLException e) {
            Log.e(SenderTask.tag, "MalformedURLException ", e);
            this.callback.onFailure();
        } catch (IOException e) {
            Log.e(SenderTask.tag, "IOException ", e);
            this.callback.onFailure();
        } catch (Exception e) {
            Log.e(SenderTask.tag, "Exception ", e);
            this.callback.onFailure();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Always returns "0", whatever happened; the outcome reaches callers only through the
        // callback.
        return String.valueOf(0);
    }
}
