// Stand-in for the TomTom navigation app client library (com.tomtom.navapp): a trip planned by the navigation app.
package com.tomtom.navapp;

public final class Trip {

    public enum PlanResult {
        PLAN_OK,
        PLAN_FAILED
    }

    public interface PlanListener {
        void onTripPlanResult(Trip trip, PlanResult planResult);
    }

    Trip() {
    }
}
