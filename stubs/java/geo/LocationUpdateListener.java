// Stand-in for Google Play services' location listener (play-services-location): receives the fixes.
package geo;

import android.location.Location;

public interface LocationUpdateListener {
    void onLocationChanged(Location location);
}
