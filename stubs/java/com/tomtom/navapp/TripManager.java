// Stand-in for the TomTom navigation app client library (com.tomtom.navapp): plans trips in the navigation app.
package com.tomtom.navapp;

import android.os.Handler;
import android.os.Looper;

public class TripManager {
    private final Handler handler = new Handler(Looper.getMainLooper());

    TripManager() {
    }

    /**
     * The result comes later on the main thread: PLAN_OK with the trip to the destination, or
     * PLAN_FAILED without a trip when the destination is not a place on Earth.
     */
    public void planTrip(Routeable destination, Trip.PlanListener listener) {
        handler.post(() -> {
            if (destination.isOnEarth()) {
                listener.onTripPlanResult(new Trip(), Trip.PlanResult.PLAN_OK);
            } else {
                listener.onTripPlanResult(null, Trip.PlanResult.PLAN_FAILED);
            }
        });
    }
}
