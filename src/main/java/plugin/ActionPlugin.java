/*
 * Dispatches a page request to a public no-argument method, found by reflection from the name
 * registered for its path. The request is held in one shared field while that method runs. The
 * method reads parameters through getParams, answers with sendResult or sendStatus, and calls
 * finish. The permission helpers can delay the answer until the user grants or refuses. Every
 * answer becomes a JavaScript call of the request's callback, loaded into its WebView on the UI
 * thread.
 */
package plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.syvotia.mobile.PxoActivity;
import com.syvotia.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the bridges: runs the method registered for an action path and answers the page's
 * callback.
 */
public abstract class ActionPlugin {
    private static final String TAG = ActionPlugin.class.getSimpleName();
    private final PxoActivity activity;
    /**
     * Maps an action path to a method name; registering the same path again replaces the earlier
     * name.
     */
    private final Map<String, String> actions = new HashMap<>();
    /**
     * Holds the single pending request. handle overwrites it, so a second request that arrives
     * before finish takes the place of the first.
     */
    private PageContext request;

    public ActionPlugin(PxoActivity activity) {
        this.activity = activity;
    }

    /**
     * Register the public method without arguments that runs for an action path
     *
     * @param path       the action path, e.g. "/Info"
     * @param methodName the method to run
     */
    public void registerAction(String path, String methodName) {
        this.actions.put(path, methodName);
    }

    /**
     * Run the action of a page request; an unknown path is answered with status -1
     */
    public void handle(String path, PageContext pageContext) {
        String methodName = this.actions.get(path);
        // An unknown path is answered without touching the pending request.
        if (methodName == null) {
            Log.w(TAG, "No action " + path + " in " + getClass().getSimpleName());
            replyStatus(pageContext, -1);
            return;
        }
        this.request = pageContext;
        try {
            // getMethod finds only public methods with no parameters, inherited ones included. A
            // missing method, or an exception thrown inside the action and wrapped by invoke,
            // lands in the catch, which answers -1 and clears the request.
            getClass().getMethod(methodName).invoke(this);
        } catch (Exception e) {
            Log.e(TAG, "Action " + path + " failed", e);
            replyStatus(pageContext, -1);
            finish();
        }
    }

    public PxoActivity getActivity() {
        return this.activity;
    }

    /**
     * @return the current request, or null once it is finished
     */
    public PageContext getParams() {
        return this.request;
    }

    public void setPendingRequest(PageContext pageContext) {
        this.request = pageContext;
    }

    /**
     * End the current request
     */
    public void finish() {
        this.request = null;
    }

    public void sendResult(JSONObject result) {
        replyResult(this.request, result);
    }

    public void sendStatus(int code) {
        replyStatus(this.request, code);
    }

    public void replyStatus(PageContext pageContext, int code) {
        JSONObject result = new JSONObject();
        putValue(result, "C", code);
        replyResult(pageContext, result);
    }

    /**
     * Call the page's callback of the given request with the result, on the UI thread
     */
    public void replyResult(PageContext pageContext, JSONObject result) {
        // A finished request (null) or one with no callback name is logged and dropped, so
        // sendResult after finish sends nothing.
        if (pageContext == null || pageContext.getCallback() == null) {
            Log.w(TAG, "No request to answer with " + result);
            return;
        }
        // The JSON text is fixed here, before posting; for example callback cb and status 1 give
        // javascript:cb({"C":1});.
        final String script = "javascript:" + pageContext.getCallback() + "(" + result + ");";
        this.activity.runOnUiThread(() -> pageContext.getWebView().loadUrl(script));
    }

    public void putValue(JSONObject json, String key, Object value) {
        try {
            // JSONObject.put throws for non-finite numbers such as NaN; the failure is logged and
            // the key is simply left out.
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot put " + key, e);
        }
    }

    public boolean hasPermissions(String[] permissions) {
        // An empty array runs no check, so it counts as granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Run granted once the permissions are held, refused otherwise
     */
    public void runWithPermissions(String[] permissions, Runnable granted, Runnable refused) {
        if (hasPermissions(permissions)) {
            granted.run();
            return;
        }
        // Each request takes a fresh code from the shared counter, so two requests get different
        // codes.
        this.activity.requestPermissionsWithCallbacks(
            PxoActivity.requestCodeCounter.incrementAndGet(), permissions, granted, refused);
    }

    /**
     * Show a disclaimer whose button asks the system for the permissions; cancel runs refused
     */
    public void askPermissions(String[] permissions, String title, String message, String button,
                               Runnable granted, Runnable refused) {
        // The dialog is not cancelable, so it closes only through its buttons. The positive button
        // checks again before asking, in case the permissions were granted in the meantime.
        new AlertDialog.Builder(this.activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(button, (dialog, which) -> runWithPermissions(permissions, granted, refused))
            .setNegativeButton(this.activity.getString(R.string.button_cancel), (dialog, which) -> refused.run())
            .create()
            .show();
    }

    /**
     * @return what runs when permissions are refused: status -6 to the current request, which ends
     */
    public Runnable getPermissionCallback() {
        // The request is captured now, so the -6 reply goes to this request even if this.request
        // has changed by the time the refusal runs.
        final PageContext pageContext = this.request;
        return () -> {
            replyStatus(pageContext, -6);
            finish();
        };
    }

    public static boolean isActivityReady(Activity activity) {
        // Returns false for null, and also for an activity that is finishing or destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
