/*
 * Relays data from the page to a paired wearable, and lets page script register a JavaScript
 * handler. The actions registered in the constructor map request paths to methods. Each of these
 * reads the request parameters, joins them with "::" into one string, sends it to a fixed message
 * path through WearMessenger and then finishes the call. Methods marked @JavascriptInterface are
 * instead called directly by page script through the WearExtensions object, and finish no call.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import wear.WearMessenger;

import com.syvotia.mobile.PxoActivity;
import com.syvotia.mobile.R;

import core.ActivityResultListener;
import plugin.ActionPlugin;

public class WearBridge extends ActionPlugin implements ActivityResultListener
{
    private static final String TAG = WearBridge.class.getSimpleName();
    private WebView webView;
    /**
     * Name of a page function run by invokeHandler; null means none is set.
     */
    private String fWearHandler;
    
    public WearBridge(final PxoActivity pxoActivity, final WebView webView) {
        super(pxoActivity);
        this.webView = webView;
        // Exposes the @JavascriptInterface methods to page script under the name WearExtensions.
        webView.addJavascriptInterface(this, "WearExtensions");
        this.registerAction("/SendWO", "sendWorkOrdersList");
        this.registerAction("/NextAct", "sendNextActivities");
        this.registerAction("/Alert", "showAlert");
        this.registerAction("/Confirm", "showConfirm");
        this.registerAction("/OpenPhone", "showOpenPhone");
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Log.i(WearBridge.TAG, "onActivityResult " + resultCode);
        // Only this request code is answered: OK maps to 1, cancel to 0, any other result code to
        // -1. Other request codes are ignored and the call is not finished.
        if (requestCode == 1769036) {
            if (resultCode == Activity.RESULT_OK) {
                this.sendStatus(1);
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                this.sendStatus(0);
            }
            else {
                this.sendStatus(-1);
            }
            this.finish();
        }
    }
    
    @JavascriptInterface
    public void errorChangeAct() {
        final String title = this.getActivity().getResources().getString(R.string.error_act_changing_title);
        final String content = this.getActivity().getResources().getString(R.string.error_act_changing_content);
        // Title and content come from app resources and are joined with "::", like the other
        // messages.
        WearMessenger.sendMessage(this.getActivity().getApplicationContext(), "/ErrorChangingActivity", title + "::" + content);
    }
    
    public void invokeHandler() {
        if (this.fWearHandler != null) {
            // Calls the stored function with no arguments in the page; nothing happens until
            // setWearHandler has stored a non-empty name.
            this.webView.loadUrl("javascript:" + this.fWearHandler + "();");
        }
    }
    
    @JavascriptInterface
    public boolean isNative() {
        Log.i(WearBridge.TAG, "isNative");
        return true;
    }
    
    public void sendNextActivities() {
        final String title = this.getParams().getString("T", null);
        // Absent numbers use the -1 default, and null strings are sent as the text "null" by
        // string concatenation.
        final int number = this.getParams().getInt("N", -1);
        final int index = this.getParams().getInt("I", -1);
        final String data = this.getParams().getString("D", null);
        final Context applicationContext = this.getActivity().getApplicationContext();
        Log.i(WearBridge.TAG, "Sending the next activities to the wearable : " + title);
        WearMessenger.sendMessage(applicationContext, "/ResponseActivities", title + "::" + number + "::" + index + "::" + data);
        this.finish();
    }
    
    public void sendWorkOrdersList() {
        final String workOrders = this.getParams().getString("D", null);
        Log.i(WearBridge.TAG, "Sending the Work Order list to the wearable : " + workOrders);
        // Unlike the other senders, nothing is sent when D is absent, but the call still finishes.
        if (workOrders != null) {
            WearMessenger.sendMessage(this.getActivity().getApplicationContext(), "/ResponseWorkOrderList", workOrders);
        }
        this.finish();
    }
    
    @JavascriptInterface
    public void setWearHandler(final String fWearHandler) {
        // An empty name clears the handler, so invokeHandler stops calling anything.
        this.fWearHandler = ("".equals(fWearHandler) ? null : fWearHandler);
        Log.i(WearBridge.TAG, "fWearHandler : " + this.fWearHandler);
    }
    
    public void showAlert() {
        final String title = this.getParams().getString("T", null);
        final String message = this.getParams().getString("M", null);
        final int code = this.getParams().getInt("C", -1);
        final Context applicationContext = this.getActivity().getApplicationContext();
        // For example T="Stop", M="Done", C=2 reaches the wearable as "Stop::Done::2".
        WearMessenger.sendMessage(applicationContext, "/ShowAlert", title + "::" + message + "::" + code);
        this.finish();
    }
    
    public void showConfirm() {
        final int number = this.getParams().getInt("N", -1);
        final String message = this.getParams().getString("M", null);
        final Context applicationContext = this.getActivity().getApplicationContext();
        // Only N and M are sent, for example "3::Change?".
        WearMessenger.sendMessage(applicationContext, "/ConfirmChangingActivity", number + "::" + message);
        this.finish();
    }
    
    public void showOpenPhone() {
        final String message = this.getParams().getString("M", null);
        // The message text is sent as is, with no "::" framing.
        WearMessenger.sendMessage(this.getActivity().getApplicationContext(), "/ConfirmOpenPhone", message);
        this.finish();
    }
}
