/*
 * Gives the web page application-level actions: it can empty the sandboxed "application" folder,
 * open the download screen, and report the installed version together with a configured code. The
 * constructor pairs each action path with a method name. Most actions answer at once through
 * sendStatus or sendResult and then call finish. download() is the exception: it answers later, in
 * onActivityResult. The same object is also attached to the WebView, so the page can register the
 * name of a back-handler function that invokeBackHandler later calls.
 */
package app.bridge;

import app.download.SandboxFiles;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syvotia.mobile.PxoActivity;
import com.syvotia.mobile.ui.DownloadActivity;

import org.json.JSONObject;

import core.ActivityResultListener;
import core.AppConfig;
import plugin.ActionPlugin;

public class ApplicationPlugin extends ActionPlugin implements ActivityResultListener {
  private static final String TAG = ApplicationPlugin.class.getSimpleName();
  /**
   * Passed to startActivityForResult in download(). onActivityResult reacts only to this value, so
   * the two must stay equal.
   */
  public static final int DOWNLOAD_APP_DATA_REQUEST_CODE = 8018732;
  private WebView webView;
  /**
   * Name of a page function, or null when none is registered. setBackHandler writes it from page
   * script and invokeBackHandler reads it.
   */
  private String backHandler;

  public ApplicationPlugin(final PxoActivity activity, final WebView webView) {
    super(activity);
    this.webView = webView;
    this.backHandler = null;
    // Page scripts see only the @JavascriptInterface methods (here setBackHandler), under the
    // global name ApplicationExtensions.
    webView.addJavascriptInterface(this, "ApplicationExtensions");
    registerAction("/Clear", "clear");
    registerAction("/Download", "download");
    registerAction("/Info", "getInfo");
    registerAction("/Version", "getVersion");
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    Log.i(TAG, "onActivityResult " + resultCode);
    // Any other request code falls through and does nothing.
    switch (requestCode) {
      case DOWNLOAD_APP_DATA_REQUEST_CODE:
        // RESULT_OK sends 1, and canceled or RESULT_FIRST_USER sends -1. Any other result code
        // sends no status, but finish still runs.
        if (resultCode == Activity.RESULT_OK)
          sendStatus(1);
        else if (resultCode == Activity.RESULT_FIRST_USER || resultCode == Activity.RESULT_CANCELED)
          sendStatus(-1);

        finish();
        break;
    }
  }

  public void clear() {
    Log.i(TAG, "clear");
    // The outcome of the delete is not checked, so status 1 is sent every time.
    SandboxFiles.getInstance().deleteDir("application");
    sendStatus(1);
    finish();
  }

  public void download() {
    Log.i(TAG, "download");
    // The "U" parameter is optional. Without it the download screen receives no "url" extra.
    final String urlTemplate = getParams().getString("U", null);
    final Intent intent = new Intent(getActivity(), DownloadActivity.class);
    intent.setAction(Intent.ACTION_GET_CONTENT);
    if (urlTemplate != null)
      intent.putExtra("url", urlTemplate + "&native=true");
    intent.putExtra("CLOSE_ON_END", true);
    Log.i(TAG, "Starting activity");
    // Nothing is sent here. The reply and the finish come from onActivityResult when the download
    // screen returns.
    getActivity().startActivityForResult(intent, DOWNLOAD_APP_DATA_REQUEST_CODE);
  }

  public void getInfo() {
    Log.i(TAG, "getInfo");
    // Falls back to "PXO" when "sku.code" is not configured. The value is returned as "I".
    final String packageCode = AppConfig.getInstance().getString("sku.code", "PXO");
    final PackageManager manager = getActivity().getPackageManager();
    PackageInfo info = null;
    try {
      info = manager.getPackageInfo(getActivity().getPackageName(), 0);
    }
    catch (final PackageManager.NameNotFoundException ex) {
      Log.e(TAG, "Error while retrieving version", ex);
    }

    final JSONObject res = new JSONObject();
    // On success the result holds C=1 plus platform, code and version. If the package lookup
    // failed, it holds only C=-1.
    if (info != null) {
      putValue(res, "C", 1);
      putValue(res, "P", "ANDROID");
      putValue(res, "I", packageCode);
      putValue(res, "V", info.versionName);
    }
    else
      putValue(res, "C", -1);

    sendResult(res);
    finish();
  }

  /**
   * Uses the same lookup as getInfo, but the reply carries only C and V.
   */
  public void getVersion() {
    Log.i(TAG, "getVersion");
    final PackageManager manager = getActivity().getPackageManager();
    PackageInfo info = null;
    try {
      info = manager.getPackageInfo(getActivity().getPackageName(), 0);
    }
    catch (final PackageManager.NameNotFoundException ex) {
      Log.e(TAG, "Error while retrieving version", ex);
    }

    final JSONObject res = new JSONObject();
    if (info != null) {
      putValue(res, "C", 1);
      putValue(res, "V", info.versionName);
    }
    else
      putValue(res, "C", -1);

    sendResult(res);
    finish();
  }

  @JavascriptInterface public void setBackHandler(final String functionName) {
    Log.i(TAG, "setBackHandler '" + functionName + "'");
    // An empty string clears the handler, and null also leaves none set.
    this.backHandler = "".equals(functionName) ? null : functionName;
  }

  /** Calls the page's registered back handler, if any; returns whether one was called. */
  public boolean invokeBackHandler() {
    if (this.backHandler != null) {
      final String url = "javascript:" + backHandler + "();";
      // Loading a "javascript:" URL runs the call in the current page, e.g. "onBack" becomes
      // "javascript:onBack();". True is returned whatever the function itself does.
      this.webView.loadUrl(url);
      return true;
    }
    return false;
  }
}
