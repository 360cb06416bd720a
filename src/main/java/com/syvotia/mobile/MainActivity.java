/*
 * Hosts the app's web content in a WebView and exposes native features to its scripts through a
 * bridge registry. It also routes activity results, back presses, new intents and preference
 * changes to those bridges. onCreate configures the WebView, registers every bridge (most also as
 * activity result listeners) and asks for notification permission. When the downloaded
 * application's index.html is absent, onCreate starts a download activity, and that activity's
 * result later loads the file. onStart and onStop bind and unbind a location service that tracking
 * preferences start and stop, and onResume clears an opened notification and notifies the deep
 * link bridge.
 */
package com.syvotia.mobile;

import app.download.SandboxFiles;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvotia.mobile.extensions.modules.tracking.LocationUpdatesService;
import com.syvotia.mobile.ui.DownloadActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import web.PxoWebChromeClient;
import web.PxoWebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import core.ActivityResultListener;
import core.Bootstrapper;

import bridge.BridgeRegistry;
import bridge.CoreBridge;

import app.bridge.ApplicationPlugin;
import app.bridge.BarcodePlugin;
import app.bridge.CalendarPlugin;
import app.bridge.DeepLinkHandler;
import app.bridge.DevicePlugin;
import app.bridge.FilePickerPlugin;
import app.bridge.GeolocationPlugin;
import app.bridge.MediaPlugin;
import app.bridge.NfcPlugin;
import app.bridge.PaymentPlugin;
import app.bridge.PhotoPlugin;
import app.bridge.RestProcessBridge;
import app.bridge.SignatureBridge;
import app.bridge.ThirdPartyPlugin;
import app.bridge.TokenPlugin;
import app.bridge.WearBridge;
import app.bridge.WebSqlBridge;
import app.bridge.WebViewPlugin;

/**
 * Implements the preference listener so that onSharedPreferenceChanged can drive location
 * tracking; the listener is registered only between onStart and onStop.
 */
public class MainActivity
        extends PxoActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener
{

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Schemes whose incoming intents onNewIntent treats as callbacks and hands to the activity
     * result listeners; any other scheme, or an intent with no data, is treated as an ordinary new
     * launch intent.
     */
    private static final List<String> ALLOWED_SCHEMES = Collections.singletonList("sampleapp+vendor");
    private WebView webView;
    private BridgeRegistry bridgeRegistry;
    /**
     * Filled during registerBridges; onActivityResult calls every entry, in insertion order, for
     * every result.
     */
    private List<ActivityResultListener> activityResultListeners = new ArrayList<>();
    /**
     * Registered in onCreate and unregistered in onDestroy for local broadcasts with action
     * wear-intent. Only a url extra starting with javascript: is run in the WebView; anything
     * else, including a missing extra, is ignored.
     */
    private BroadcastReceiver wearReceiver = new BroadcastReceiver() { // Hand back intent to webview
        @Override
        public void onReceive(Context context, Intent i) {
            String url = i.getStringExtra("url");
            if (url != null && url.startsWith("javascript:")) {
                Log.i("WearHandler", url);
                runJavascript(url);
            }
        }
    };
    /**
     * Set when the binding connects and cleared on disconnect, so every use must check for null
     * first, as startLocationTracking and the stop branch of onSharedPreferenceChanged do.
     */
    private LocationUpdatesService locationService = null;
    /**
     * Holds the return value of bindService from onStart and decides in onStop whether
     * unbindService is called.
     */
    private boolean serviceBound = false;
    private final ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's LocalBinder so the service instance can be
            // reached and called directly.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            locationService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until unbindService; the service may connect again
            locationService = null;
        }
    };

    /**
     * Register Bridges
     *
     * @param bridgeRegistry the registry to fill with the bridges
     */
    private void registerBridges(BridgeRegistry bridgeRegistry) {
        bridgeRegistry.register("", new CoreBridge(this));

        // Must run after webView is assigned in onCreate, because this constructor and those of
        // SignatureBridge and WearBridge take the WebView. Each bridge added as a listener
        // receives every activity result; Device, Push, WebView and Calendar are only registered,
        // so they get no results through onActivityResult.
        ApplicationPlugin applicationBridge = new ApplicationPlugin(this, webView);
        addActivityResultListener(applicationBridge);

        // The names passed to register are the keys later used with get: onKeyDown looks up App
        // and dispatchBackwardDeepLink looks up DeepLink, so renaming either breaks those casts
        // and lookups.
        bridgeRegistry.register("App", applicationBridge);
        BarcodePlugin barcodeBridge = new BarcodePlugin(this);
        addActivityResultListener(barcodeBridge);
        bridgeRegistry.register("Barcode", barcodeBridge);

        PhotoPlugin cameraBridge = new PhotoPlugin(this);
        addActivityResultListener(cameraBridge);
        bridgeRegistry.register("Camera", cameraBridge);

        bridgeRegistry.register("Device", new DevicePlugin(this));

        GeolocationPlugin geolocationBridge = new GeolocationPlugin(this);
        addActivityResultListener(geolocationBridge);
        bridgeRegistry.register("Map", geolocationBridge);

        PaymentPlugin paymentBridge = new PaymentPlugin(this);
        addActivityResultListener(paymentBridge);
        bridgeRegistry.register("Payment", paymentBridge);

        SignatureBridge signatureBridge = new SignatureBridge(this, webView);
        addActivityResultListener(signatureBridge);
        bridgeRegistry.register("Signature", signatureBridge);

        NfcPlugin nfcBridge = new NfcPlugin(this);
        addActivityResultListener(nfcBridge);
        bridgeRegistry.register("Nfc", nfcBridge);

        MediaPlugin mediaBridge = new MediaPlugin(this);
        addActivityResultListener(mediaBridge);
        bridgeRegistry.register("Media", mediaBridge);

        FilePickerPlugin fileSelectorBridge = new FilePickerPlugin(this);
        addActivityResultListener(fileSelectorBridge);
        bridgeRegistry.register("FileSelector", fileSelectorBridge);

        ThirdPartyPlugin thirdPartyApp = new ThirdPartyPlugin(this);
        addActivityResultListener(thirdPartyApp);
        bridgeRegistry.register("ThirdParty", thirdPartyApp);

        WearBridge wearBridge = new WearBridge(this, webView);
        addActivityResultListener(wearBridge);
        bridgeRegistry.register("Wear", wearBridge);

        TokenPlugin pushBridge = new TokenPlugin(this);
        bridgeRegistry.register("Push", pushBridge);

        WebViewPlugin webviewBridge = new WebViewPlugin(this);
        bridgeRegistry.register("WebView", webviewBridge);

        CalendarPlugin calendarPlugin = new CalendarPlugin(this);
        bridgeRegistry.register("Calendar", calendarPlugin);

        DeepLinkHandler deepLinkHandler = new DeepLinkHandler(this);
        addActivityResultListener(deepLinkHandler);
        bridgeRegistry.register("DeepLink", deepLinkHandler);

        RestProcessBridge restPlugin = new RestProcessBridge(this);
        addActivityResultListener(restPlugin);
        bridgeRegistry.register("RestRequest", restPlugin);
    }

    private void createNotificationChannel() {
        // Notification channels only exist from Android 8.0 (API 26), so older versions need
        // nothing and return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Log.i(TAG, "Create notification channel");
        String channelName = getString(R.string.channel_name);
        String channelDescription = getString(R.string.channel_description);
        String CHANNEL_ID = "syvotia";
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channelDescription);

        NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        // The channel is created only when notifications are enabled for the app; otherwise
        // nothing is created and a later call, such as the one after a grant, tries again.
        if (notificationManager != null && notificationManager.areNotificationsEnabled()) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void requestNotificationPermission() {
        // Android 13 (API 33) introduced the runtime POST_NOTIFICATIONS permission; earlier
        // versions need no request, so the channel is created directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // When the system says a rationale should be shown, the user first sees a
            // non-cancelable dialog. OK continues to the permission request through
            // onRationaleAccepted, and Cancel just closes the dialog without asking.
            if (this.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                Log.i(TAG, "Permission Rationale requested");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(this.getString(R.string.content_notification_disclaimer))
                    .setCancelable(false)
                    .setTitle(this.getString(R.string.title_notification_disclaimer))
                    .setPositiveButton(this.getString(R.string.button_ok), (dialog, id) -> this.onRationaleAccepted(dialog, id))
                    .setNegativeButton(this.getString(R.string.button_cancel), (dialog, id) -> dismissDialog(dialog, id));
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // Each request takes a fresh code from the shared counter, so its callbacks stored
                // in PxoActivity do not replace those of another pending request.
                this.requestPermissionsWithCallbacks(
                    requestCodeCounter.incrementAndGet(),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    this.permissionGrantedCallback,
                    this.permissionRefusedCallback);
            }
        } else {
            createNotificationChannel();
        }
    }

    /**
     * Both callbacks are kept in fields so every request for this permission passes the same pair;
     * a grant leads to channel creation, while a refusal only logs.
     */
    private final Runnable permissionGrantedCallback = () -> MainActivity.this.onPermissionGranted();

    private final Runnable permissionRefusedCallback = () -> MainActivity.onPermissionRefused();

    private void onRationaleAccepted(DialogInterface dialog, int id) {
        this.requestPermissionsWithCallbacks(
            requestCodeCounter.incrementAndGet(),
            new String[]{Manifest.permission.POST_NOTIFICATIONS},
            this.permissionGrantedCallback,
            this.permissionRefusedCallback);
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void onPermissionGranted() {
        Log.i(TAG, "Permission granted");
        createNotificationChannel();
    }

    private static void onPermissionRefused() {
        Log.w(TAG, "PERMISSION REFUSED");
    }

    /**
     * Does nothing until the location service has connected; onSharedPreferenceChanged posts it
     * with a delay.
     */
    private void startLocationTracking() {
        if (locationService != null) {
            locationService.startLocationUpdates();
        }
    }

    /**
     * Passing a javascript: URL to loadUrl makes the WebView evaluate that script in the current
     * page.
     */
    private void runJavascript(String jsCommand) {
        this.webView.loadUrl(jsCommand);
    }

    /**
     * When the app is resumed dispatch back event through the deep link bridge
     */
    private void dispatchBackwardDeepLink() {
        // onCreate registers this bridge before any onResume can run, so the lookup happens only
        // after registration.
        DeepLinkHandler deepLinkBridge = (DeepLinkHandler)bridgeRegistry.get("DeepLink");
        deepLinkBridge.handleBackwardButton();
    }

    /**
     * If the notification has been opened, cancel it in notif center
     */
    private void cancelNotificationFromIntent() {
        Bundle intentBundleExtras = this.getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so an id of 0 counts as no notification. The
        // extra is removed afterwards so the next onResume with the same intent does not cancel it
        // again, for example after onNewIntent has already done so.
        if (intentBundleExtras != null && !intentBundleExtras.isEmpty() && intentBundleExtras.getInt("notifId") != 0) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(intentBundleExtras.getInt("notifId"));
            getIntent().removeExtra("notifId");
        }
    }

    /**
     * Add an activity result listener.
     * The listener will receive the results from the activity (see onActivityResult)
     *
     * @param listener the listener to add
     */
    public void addActivityResultListener(ActivityResultListener listener) {
        this.activityResultListeners.add(listener);
    }

    /**
     * Upon receiving result from other activity
     *
     * @param requestCode request code from intent
     * @param resultCode  result code for activity
     * @param data        intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult, requestCode:" + requestCode + ", resultCode:" + resultCode + ", intent:" + data);

        //Check all listeners
        for (ActivityResultListener listener : this.activityResultListeners) {
            // Every listener receives every result, whatever its request code, before the download
            // case below is handled.
            listener.onActivityResult(requestCode, resultCode, data);
        }

        // Case download activity
        if (requestCode == ApplicationPlugin.DOWNLOAD_APP_DATA_REQUEST_CODE) {
            // Result of the DownloadActivity started in onCreate. RESULT_FIRST_USER leaves the
            // loading page as it is, RESULT_OK loads the downloaded app, and cancel or any other
            // code closes the activity.
            switch (resultCode) {
                case RESULT_FIRST_USER:
                    break;
                case Activity.RESULT_CANCELED:
                    this.finish();
                    break;
                case Activity.RESULT_OK:
                    // injectWebSqlPolyfill is given the file before loadUrl, so whatever it
                    // changes is already in place for the first load of the page.
                    File indexFile = SandboxFiles.getInstance().getFile("application", "index.html");
                    WebSqlBridge.injectWebSqlPolyfill(indexFile);
                    this.webView.loadUrl("file://" + indexFile.getAbsolutePath());
                    break;
                default:
                    this.finish();
                    break;
            }
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "SetWorldReadable", "SetWorldWritable"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set progress bar visibility
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        // Get loading view
        this.setContentView(R.layout.main);

        Bootstrapper.init(this);
        // Progress visibility can only be set for a feature requested earlier, and requestFeature
        // has to come before setContentView because window features cannot be requested once
        // content is added.
        this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        this.webView = this.findViewById(R.id.webview);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The sandbox needs the context before the getFile lookup at the end of onCreate and the
        // one in onActivityResult.
        SandboxFiles.getInstance().setContext(this);

        // The registry is created and filled before the WebView client below receives it.
        this.bridgeRegistry = new BridgeRegistry();
        this.registerBridges(this.bridgeRegistry);

        // Pages loaded from now on can reach this object under the global name DatabaseModule.
        this.webView.addJavascriptInterface(new WebSqlBridge(this, this.webView), "DatabaseModule");

        Log.i(TAG, "Set up WebView");
        WebSettings webSettings = this.webView.getSettings();
        // With no cache, every load fetches content again; the database path set below points at
        // the app's private database directory.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabasePath(this.getApplicationContext().getDir("database", MODE_PRIVATE).getPath());
        // File access is needed because both the loading page and the downloaded app are loaded
        // through file URLs.
        webSettings.setAllowFileAccess(true);

        // Called through reflection so that file URLs may not access other origins
        try {
            // Any failure, such as the method not being found, is only logged, and setup continues
            // with the WebView's default value.
            Method m = webSettings.getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
            m.invoke(webSettings, false);
        } catch (Exception eLog) {
            Log.i(TAG, eLog.getMessage());
        }

        PxoWebViewClient webViewClient= new PxoWebViewClient(this.bridgeRegistry, this);
        this.webView.setWebViewClient(webViewClient);

        PxoWebChromeClient client = new PxoWebChromeClient(this);
        this.webView.setWebChromeClient(client);

        ActionBar bar = this.getActionBar();
        if (bar != null) {
            bar.hide();
        }

        this.requestNotificationPermission();

        // Register wear intent handler
        LocalBroadcastManager.getInstance(this).registerReceiver(wearReceiver, new IntentFilter("wear-intent"));

        // The bundled loading page is shown first; onActivityResult replaces it with the
        // downloaded index.html once the download succeeds.
        this.webView.loadUrl("file:///android_asset/www/loading.html");
        boolean appDownloaded = SandboxFiles.getInstance().getFile("application", "index.html").exists();

        // Without a downloaded index.html the download activity is started, and its result arrives
        // in onActivityResult under this same request code.
        if (!appDownloaded) {
            Intent intent = new Intent(this, DownloadActivity.class);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            Log.i(TAG, "Starting activity");
            this.startActivityForResult(intent, ApplicationPlugin.DOWNLOAD_APP_DATA_REQUEST_CODE);
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister wear intent handler
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wearReceiver);
        // Stores false for page_finish_loaded_prefs in the default preferences, so a reader of
        // that flag does not see a loaded page from this destroyed activity.
        PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).edit().putBoolean("page_finish_loaded_prefs", false).apply();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Get back event from hardware button
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Log.i(TAG, "Back Key pressed");

            //If application bridge is visible, we dispatch the event and remove the detail view
            ApplicationPlugin app = (ApplicationPlugin)this.bridgeRegistry.get("App");
            // The App bridge gets the first chance at the back key; when its handler reports that
            // it handled the press, the event is consumed and nothing else happens.
            if(app != null && app.invokeBackHandler()) {
                Log.i(TAG, "Dispatching back to views");
                return true;
            }

            // Otherwise the user confirms leaving: Yes finishes the activity and No only closes
            // the dialog. The key is consumed either way, so the system's default back action
            // never runs.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_business_exit);
            builder.setMessage(R.string.label_business_exit);

            builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    MainActivity.this.finish();
                }
            });
            builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }

        // All other keys keep the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent, intent:" + intent);

        // Call back through the app's own URI scheme
        if (intent.getData() != null && MainActivity.ALLOWED_SCHEMES.contains(intent.getData().getScheme())) {
            // A callback through the app's scheme is handed to every result listener as a
            // successful result carrying this intent, and the activity's current intent is left
            // unchanged.
            this.onActivityResult(7232367, Activity.RESULT_OK, intent);
        } else {
            // Any other intent replaces the current one, so getIntent, used by
            // cancelNotificationFromIntent here and again in onResume, reads the new intent's
            // extras.
            this.setIntent(intent);
            this.cancelNotificationFromIntent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Clears the notification that opened or resumed the app, then tells the deep link bridge
        // that the app came back.
        this.cancelNotificationFromIntent();
        this.dispatchBackwardDeepLink();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pxo_tracking_active_since".equalsIgnoreCase(key)) {
            // Starting is posted 2000 ms later on the current thread's looper; if the service is
            // still not connected by then, startLocationTracking does nothing.
            new Handler().postDelayed(this::startLocationTracking, 2000);
        }
        // Stopping happens at once and is skipped when the service is not connected.
        if ("pxo_tracking_stop_since".equalsIgnoreCase(key) && locationService != null) {
            locationService.stopLocationUpdates();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind location service
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // BIND_AUTO_CREATE creates the service if needed; the return value records whether binding
        // started, and onStop uses it to decide on unbinding.
        serviceBound = bindService(new Intent(this, LocationUpdatesService.class), locationConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Unbind location service
        if (serviceBound) {
            // serviceBound is reset so a second stop without a start in between does not unbind
            // again.
            unbindService(locationConnection);
            serviceBound = false;
        }
        // Unregister shared pref
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        // super.onStop runs last, after the service binding and the preference listener are
        // released.
        super.onStop();
    }
}
