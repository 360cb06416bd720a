/*
 * Location fixes arrive on the main looper and are stored as tracking points, and each one may
 * start at most one batch upload at a time. The sending flag and a fresh BatchCallback for every
 * batch tie each upload to a single answer, which is applied back on the main thread, so both
 * flags are only ever touched there. Callers bind, call startLocationUpdates, and later call
 * stopLocationUpdates to end the foreground work and stop the service.
 */
package com.syvotia.mobile.extensions.modules.tracking;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.syvotia.mobile.R;

import tracking.SenderCallback;
import tracking.SenderTask;
import tracking.TrackingPoint;
import tracking.TrackingPrefs;

/**
 * Bound service that follows the device while tracking is active. Each fix is cached by
 * TrackingPrefs, and the cached points go to the tracking URL as one JSON array once there are
 * enough of them or the forced interval has passed since the last submission.
 */
public class LocationUpdatesService extends Service implements LocationListener {

    private static final String TAG = LocationUpdatesService.class.getSimpleName();
    private static final String CHANNEL_ID = "syvotia";
    private static final int NOTIFICATION_ID = 9071437;

    private final IBinder binder = new LocalBinder();
    /**
     * A main-thread handler that brings batch answers back to the thread that handles fixes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    // The first fix after a start is sent with event 1, the others with event 0
    private boolean firstFix;
    // A batch is on its way; the next one is drained only after its answer
    private boolean sending;

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Run in the foreground and ask for a fix every tracking interval (seconds) and distance (metres)
     */
    public void startLocationUpdates() {
        Log.i(TAG, "startLocationUpdates");
        // Started as well as bound, so that tracking goes on when the activity unbinds
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        startForeground(NOTIFICATION_ID, buildNotification());
        firstFix = true;
        // Uses GPS when it is enabled and the network provider otherwise; the choice is made once
        // per start and is not revisited if GPS is switched on later.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // The interval setting is in seconds, and multiplying by 1000L gives milliseconds in long
        // arithmetic, so large settings cannot overflow an int. Passing the main looper makes
        // onLocationChanged run on the main thread.
        locationManager.requestLocationUpdates(provider,
                TrackingPrefs.getIntervalUpdate(this) * 1000L,
                TrackingPrefs.getDistance(this).floatValue(),
                this, Looper.getMainLooper());
    }

    public void stopLocationUpdates() {
        Log.i(TAG, "stopLocationUpdates");
        // Fixes stop first, then the notification goes, then stopSelf ends the service once no
        // client is still bound.
        locationManager.removeUpdates(this);
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tracking_notification_text))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        int event = firstFix ? 1 : 0;
        firstFix = false;
        TrackingPrefs.addPoint(this, TrackingPoint.fromLocation(TrackingPrefs.getTechId(this), event, location));

        // Milliseconds since the last successful upload, while the forced interval is in seconds.
        // For example, with a minimal size of 10 and only 4 cached points, a forced interval of
        // 300 and 320000 ms since the last success gives 320000 >= 300000, so a batch is sent
        // anyway.
        long sinceSubmission = System.currentTimeMillis() - TrackingPrefs.getLastSubmissionDate(this);
        if (!sending && (TrackingPrefs.getCachedCount(this) >= TrackingPrefs.getMinimalSize(this)
                || sinceSubmission >= TrackingPrefs.getForcedInterval(this) * 1000L)) {
            // Set before draining, so fixes that arrive during the upload are cached and wait for
            // its answer.
            sending = true;
            String batch = TrackingPrefs.drainCurrentBatch(this);
            new SenderTask(TrackingPrefs.getUrl(this), new BatchCallback()).execute(batch);
        }
    }

    /**
     * The answer to one batch, handled on the main thread. Only the first answer counts: SenderTask
     * may report a failure after a success when reading the reply fails.
     */
    private class BatchCallback implements SenderCallback {
        /**
         * Kept per batch, since every upload gets a new callback; it lets the first answer through
         * and discards any later one.
         */
        private boolean answered;

        private void answer(boolean success) {
            // Posted to the main handler so the flags and the TrackingPrefs calls run on the same
            // thread as onLocationChanged.
            handler.post(() -> {
                if (answered) {
                    return;
                }
                answered = true;
                sending = false;
                // On failure the submission time is left as it was, so an upload forced by the
                // interval is attempted again on the next fix.
                if (success) {
                    TrackingPrefs.clearPreviousBatch(LocationUpdatesService.this);
                    TrackingPrefs.setLastSubmissionDate(LocationUpdatesService.this, System.currentTimeMillis());
                } else {
                    TrackingPrefs.mergePreviousBatch(LocationUpdatesService.this);
                }
            });
        }

        @Override
        public void onSuccess() {
            answer(true);
        }

        @Override
        public void onServerError() {
            answer(false);
        }

        @Override
        public void onUnexpectedResponse() {
            answer(false);
        }

        @Override
        public void onFailure() {
            answer(false);
        }
    }
}
