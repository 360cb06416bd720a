/*
 * Reads the accuracy, timeout and mandatory extras, starts a timeout, and connects a
 * GoogleApiClient for the fused location API between onStart and onStop. Once connected, it either
 * returns the last known location, if that is under a minute old, or requests updates and returns
 * the first one. Success puts latitude, longitude and accuracy in the intent with RESULT_OK. The
 * timeout and the abort button finish with RESULT_CANCELED and a userCode extra of -2 or -4.
 */
package com.syvotia.mobile.ui;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import com.syvotia.mobile.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import core.Bootstrapper;

/**
 * Obtains a device location through Google Play services and returns it in the result intent.
 */
public class LocationActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String logTag = LocationActivity.class.getSimpleName();

    protected GoogleApiClient apiClient;

    protected LocationRequest locationRequest;

    // The current location.
    protected Location lastLocation;
    protected String lastUpdateTime;
    protected String accuracyLevel;
    protected Button abortButton;

    /**
     * TRUE until onConnected finds a usable cached fix, and onResume requests updates only while
     * it is TRUE. It is set in onCreate, so it is never null when read.
     */
    protected Boolean needsFreshLocation;

    protected Handler handler = new Handler();
    /**
     * Fires after the timeout extra, 60000 ms by default, unless returnLocation or onDestroy
     * removes it first.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            finishWithCode(-2);
        }
    };

    protected GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

    /**
     * Updates are removed only on a connected client. The timeout callback stays posted here and
     * is removed in onDestroy.
     */
    private void finishWithCode(int code) {
        if (apiClient.isConnected()) {
            removeLocationUpdates();
        }
        getIntent().putExtra("userCode", code);
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * Stops updates and the timeout first, so neither a later update nor the timeout acts after
     * the first location. Latitude and longitude go in as doubles and accuracy as a float.
     */
    private void returnLocation(Location location) {
        removeLocationUpdates();
        handler.removeCallbacks(timeoutTask);
        getIntent().putExtra("latitude", location.getLatitude());
        getIntent().putExtra("longitude", location.getLongitude());
        getIntent().putExtra("accuracy", location.getAccuracy());
        setResult(RESULT_OK, getIntent());
        finish();
    }

    protected synchronized void buildApiClient() {
        Log.i(logTag, "Building GoogleApiClient");
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        configureRequest();
    }

    /**
     * Polls every 10 s and at most every 5 s. An accuracy extra of "H", "A" or "L" selects the
     * priority; any other value, including a missing extra, leaves the request's default priority.
     */
    protected void configureRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        if ("H".equals(accuracyLevel)) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else if ("A".equals(accuracyLevel)) {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        } else if ("L".equals(accuracyLevel)) {
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }
    }

    protected void requestLocationUpdates() {
        Log.i(logTag, "Updating location");
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    protected void removeLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(logTag, "Connected to GoogleApiClient");

        // Only the first connection reads the last known location, which may be null. After a
        // suspend and reconnect, the stored value is reused.
        if (lastLocation == null) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        }

        // Age of the fix in ms. A fix taken 30000 ms ago is returned at once. No fix keeps age at
        // 0, and a fix time ahead of the clock makes it negative; both force fresh updates.
        long age = 0;
        if (lastLocation != null) {
            Calendar cal = Calendar.getInstance();
            long now = cal.getTimeInMillis();
            age = now - lastLocation.getTime();
        }
        // A cached location older than one minute is not reused
        needsFreshLocation = age <= 0 || age > 60000L;
        if (needsFreshLocation) {
            requestLocationUpdates();
        } else {
            Log.i(logTag, "Returning cached location");
            returnLocation(lastLocation);
            finish();
        }
    }

    /**
     * Callback that fires when the location changes.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i(logTag, "Location update received");
        lastLocation = location;
        lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        // The first update ends the activity.
        returnLocation(location);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(logTag, "Connection failed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());
        // Shows the Play services error dialog for the current availability status; the activity
        // stays open until the timeout or an abort.
        apiAvailability.getErrorDialog(this,
                apiAvailability.isGooglePlayServicesAvailable(apiClient.getContext()),
                9071436).show();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(logTag, "Connection suspended");
        // Reconnecting calls onConnected again, which re-checks the age of the cached fix.
        apiClient.connect();
    }

    @Override
    public void onCreate(Bundle bundle) {
        Log.d(logTag, "onCreate");
        super.onCreate(bundle);
        setContentView(R.layout.location);
        Bootstrapper.init(this);
        accuracyLevel = getIntent().getStringExtra("accuracy");
        // Timeout defaults to 60000 ms. A nonzero mandatory value hides the abort button while
        // keeping its space in the layout.
        long timeout = getIntent().getLongExtra("timeout", 60000L);
        int mandatory = getIntent().getIntExtra("mandatory", 0);
        handler.postDelayed(timeoutTask, timeout);
        abortButton = (Button) findViewById(R.id.cancel_button);
        if (mandatory == 0) {
            abortButton.setVisibility(View.VISIBLE);
        } else {
            abortButton.setVisibility(View.INVISIBLE);
        }
        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(logTag, "Aborting location by the user");
                finishWithCode(-4);
            }
        });

        // Set defaults.
        needsFreshLocation = Boolean.TRUE;
        lastUpdateTime = "";
        // Must follow reading accuracyLevel, because configureRequest reads it when building the
        // request.
        buildApiClient();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop while paused and are requested again on resume only while a fresh fix is
        // still needed; the timeout keeps running in the meantime.
        if (apiClient.isConnected()) {
            removeLocationUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (apiClient.isConnected() && needsFreshLocation) {
            requestLocationUpdates();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    /**
     * Called when the Activity is no longer visible at all.
     * Disconnect the connection to Google Play services.
     */
    @Override
    protected void onStop() {
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
        super.onStop();
    }

}
