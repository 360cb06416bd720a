/*
 * Runs WebSQL-style statements and transactions from page script against a Database, and patches
 * HTML files so they load the matching script. executeSql queues each statement on a single SQL
 * thread. transaction runs on its own thread: it starts the database transaction and the page
 * callback on the SQL thread, waits through TransactionTracker until every queued statement has
 * run, then ends the transaction and calls the success or error callback. Page callbacks run on
 * the UI thread. The waiting worker blocks on resultSignal until WebView returns their value. The
 * shared ok flag records whether the current transaction has failed and selects the callbacks and
 * the end state.
 */
package app.bridge;

import app.download.Database;
import app.download.QueryResult;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSqlBridge {
    private static final String TAG = WebSqlBridge.class.getSimpleName();
    /**
     * Sent to the success callback when the database returns no result.
     */
    private static final String DEFAULT_RESULT = QueryResult.EMPTY.toJson().toString();
    private final Database database;
    private final Activity activity;
    private final WebView webView;
    /**
     * Reset to true at the start of each transaction, cleared by a failing statement or by an
     * error callback that returns true, and passed to endTransaction.
     */
    private boolean ok = true;
    /**
     * Both executors are single-threaded. Transactions run one after another, and statements,
     * transaction starts and ends run one at a time in queue order on the SQL thread.
     */
    private final ExecutorService transactionExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService sqlExecutor = Executors.newSingleThreadExecutor();
    /**
     * Starts with no permits; each page callback's return and finishTransaction release one
     * permit, which the waiting worker takes before its next step.
     */
    private final Semaphore resultSignal = new Semaphore(0);
    private final ValueCallback<String> releaseCallback = value -> WebSqlBridge.this.onResult(value);
    private final ValueCallback<String> statusCallback = value -> WebSqlBridge.this.onFlagResult(value);
    private final TransactionTracker tracker = new TransactionTracker();
    /**
     * Process-wide switch set from script by enableSqlite and read through isSqliteEnabled.
     */
    private static boolean sqliteEnabled = false;

    public WebSqlBridge(final Activity activity, final WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.database = new Database(activity.getApplicationContext());
    }

    private void executeStatement(final String jsonParams) {
        try {
            // Once a statement in the transaction has failed, later statements are skipped but
            // still counted down.
            if (this.ok) {
                final JSONObject json = new JSONObject(jsonParams);
                final String sqlStatement = json.getString("statement");
                final JSONArray queryParams = json.getJSONArray("arguments");
                final String callback = json.getString("callback");
                final String errorCallback = json.getString("errorCallback");
                final List<Object> params = new ArrayList<Object>();
                for (int i = 0; i < queryParams.length(); ++i) {
                    params.add(queryParams.get(i));
                }
                QueryResult queryResult = null;
                try {
                    queryResult = this.database.execute(sqlStatement, params);
                }
                catch (Exception e) {
                    this.ok = false;
                }
                // The text "null" means no callback was given. The SQL thread waits until the
                // success callback has run before taking the next statement.
                if (!callback.equals("null") && this.ok) {
                    this.evaluateOnUi(callback + "(" + (queryResult != null ? queryResult.toJson().toString() : DEFAULT_RESULT) + ");", false);
                    this.resultSignal.acquire();
                }
                if (!errorCallback.equals("null") && !this.ok) {
                    // The error callback's return value decides the outcome: onFlagResult leaves
                    // ok false only when the callback returns true. Returning false or nothing
                    // sets ok to true, so later statements run and endTransaction receives true.
                    this.evaluateOnUi(errorCallback + "();", true);
                    this.resultSignal.acquire();
                }
            }
            // Drops the pending count taken in executeSql; the last decrement lets awaitIdle
            // return.
            this.tracker.decrementCount();
        }
        catch (Exception e) {
            Log.e(WebSqlBridge.TAG, "An exception occured", e);
        }
    }

    private void onResult(final String value) {
        this.resultSignal.release();
    }

    private void onFlagResult(final String value) {
        // evaluateJavascript hands back the script's value as JSON text, so only a true result,
        // "true", parses as true.
        this.ok = !Boolean.parseBoolean(value);
        this.resultSignal.release();
    }

    private void evaluateScript(final String script, final ValueCallback valueCallback) {
        this.webView.evaluateJavascript("javascript:" + script, valueCallback);
    }

    /**
     * Runs on the SQL thread, so statements the page callback queues with executeSql wait behind
     * it until the callback has returned.
     */
    private void startTransaction(final boolean readWrite, final String callback) {
        this.database.beginTransaction(readWrite);
        this.evaluateOnUi(callback + "();", false);
        this.resultSignal.acquireUninterruptibly();
    }

    private void finishTransaction() {
        // Ends the database transaction with ok as its outcome, then releases the permit
        // runTransaction waits for.
        this.database.endTransaction(this.ok);
        this.resultSignal.release();
    }

    private void runTransaction(final String jsonParams) {
        try {
            this.ok = true;
            final JSONObject json = new JSONObject(jsonParams);
            final String callback = json.getString("callback");
            final String successCallback = json.getString("successCallback");
            final String errorCallback = json.getString("errorCallback");
            final boolean isReadWrite = json.getBoolean("isReadWrite");
            // Blocks until the transaction has begun and its callback has returned, so statements
            // that callback queued directly are already counted before awaitIdle checks.
            this.sqlExecutor.submit(() -> this.startTransaction(isReadWrite, callback)).get();
            // wait until every pending statement of the transaction has run
            this.tracker.awaitIdle();
            // Queued rather than run here, so the end comes after every statement on the same SQL
            // thread.
            this.sqlExecutor.execute(this::finishTransaction);
            this.resultSignal.acquire();
            if (!successCallback.equals("null") && this.ok) {
                this.evaluateOnUi(successCallback + "();", false);
                this.resultSignal.acquire();
            }
            if (!errorCallback.equals("null") && !this.ok) {
                this.evaluateOnUi(errorCallback + "();", false);
                this.resultSignal.acquire();
            }
        }
        catch (Exception e) {
            Log.e(WebSqlBridge.TAG, "An exception occured", e);
        }
    }

    private void evaluateOnUi(final String script, final boolean readsFlag) {
        ValueCallback callback;
        if (readsFlag) {
            callback = this.statusCallback;
        }
        else {
            callback = this.releaseCallback;
        }
        // WebView scripts are evaluated on the UI thread; the chosen callback later releases
        // resultSignal.
        this.activity.runOnUiThread(() -> this.evaluateScript(script, callback));
    }

    @JavascriptInterface
    public static void enableSqlite() {
        WebSqlBridge.sqliteEnabled = true;
    }

    public static boolean isSqliteEnabled() {
        return WebSqlBridge.sqliteEnabled;
    }

    @JavascriptInterface
    public void executeSql(final String jsonParams) {
        try {
            // Counted before queueing, so a transaction in awaitIdle cannot see zero while this
            // statement is still ahead of it.
            this.tracker.incrementCount();
        }
        catch (Exception e) {
            Log.e(WebSqlBridge.TAG, "An exception occurred", e);
            return;
        }
        this.sqlExecutor.execute(() -> this.executeStatement(jsonParams));
    }

    @JavascriptInterface
    public void transaction(final String jsonParams) {
        // Returns at once; all waiting for the transaction happens on the transaction thread.
        this.transactionExecutor.execute(() -> this.runTransaction(jsonParams));
    }

    /**
     * Adds the WebSQL polyfill script right after the head tag of the given HTML file,
     * unless it is already there.
     */
    public static void injectWebSqlPolyfill(final File file) {
        // This exact tag is also the marker searched for, so a file that already has it is left
        // untouched.
        final String polyfillScript = "<script type=\"text/javascript\" src=\"file:///android_asset/www/websql.js\"></script>";
        try {
            Log.i(WebSqlBridge.TAG, "Checking for WebSQL polyfill...");
            final StringBuilder sb = new StringBuilder();
            try (final InputStream in = new FileInputStream(file);
                 final Reader inputStreamReader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                final char[] cbuf = new char[1024];
                int read;
                // Reads the whole file as UTF-8, 1024 chars at a time.
                while ((read = inputStreamReader.read(cbuf)) > 0) {
                    sb.append(cbuf, 0, read);
                }
            }
            final String html = sb.toString();
            if (html.contains(polyfillScript)) {
                Log.i(WebSqlBridge.TAG, "WebSQL polyfill already injected");
                return;
            }
            // String.replace adds the tag after every exact lowercase "<head>"; a file without one
            // is written back unchanged.
            final String withPolyfill = html.replace("<head>", "<head>" + polyfillScript);
            try (final OutputStream out = new FileOutputStream(file);
                 final Writer outputStreamWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                outputStreamWriter.write(withPolyfill);
            }
            Log.i(WebSqlBridge.TAG, "WebSQL polyfill injected");
        }
        catch (IOException ex) {
            Log.e(WebSqlBridge.TAG, "An exception occured", ex);
        }
    }

    /**
     * Holds a single permit while statements are pending, so a transaction can wait for them.
     */
    private static class TransactionTracker
    {
        /**
         * Statements queued but not yet finished.
         */
        private int count;
        private final Semaphore lock;

        private TransactionTracker() {
            // One permit, held from the first increment until the count is back at zero.
            this.lock = new Semaphore(1);
            this.count = 0;
        }

        public void awaitIdle() throws InterruptedException {
            // Blocks while statements are pending, then hands the permit straight back. For
            // example, two executeSql calls raise the count to 2 and the first one takes the
            // permit. Once both decrements have run the permit is free again and this returns.
            this.lock.acquire();
            this.lock.release();
        }

        public synchronized int decrementCount() {
            if (--this.count == 0) {
                this.lock.release();
            }
            return this.count;
        }

        public synchronized int incrementCount() throws InterruptedException {
            if (this.count == 0) {
                this.lock.acquire();
            }
            return ++this.count;
        }
    }
}
