/*
 * Holds the fallback distance that TrackingPrefs.getDistance returns when none is stored.
 */
package tracking;

public abstract class TrackingDefaults {

    public static final Double defaultDistance = 300.0;

}
