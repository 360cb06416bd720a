// Stand-in for the HockeyApp update service (its in-app "new version available" check).
package com.fenvevo.merchant.Reporting;

import android.app.Activity;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;

public final class HockeyUtil {

    private HockeyUtil() {
    }

    /**
     * Does nothing while CoreState.isHockeyUpdates() is false. No update service is reachable from
     * here, so with updates on there is never a newer build to offer either; that is logged.
     */
    public static void showHockeyAppUpdateNofiticationIfApplicable(Activity activity) {
        if (!CoreState.isHockeyUpdates()) {
            return;
        }
        Log.i("No update service here: no newer build for " + activity.getPackageName());
    }
}
