/*
 * Carries one location sample: coordinates, accuracy, a millisecond timestamp, an asset id and an
 * event code. It is built directly or from an Android Location, and TrackingPrefs reads it through
 * the getters when it stores the point as JSON.
 */
package tracking;

import android.location.Location;

/**
 * Model object for a Location point
 */
public class TrackingPoint {
    private Double latitude;
    private Double longitude;
    private float accuracy;
    private long time;
    private String assetId;
    private int event;

    public TrackingPoint(Double latitude, Double longitude, float accuracy, long time, String assetId, int event) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
        this.assetId = assetId;
        this.event = event;
    }

    /**
     * The timestamp is the wall-clock time of this call, not the fix time held by the Location.
     * idTech becomes the asset id.
     */
    public static TrackingPoint fromLocation(String idTech, int event, Location location) {
        return new TrackingPoint(location.getLatitude(),
                location.getLongitude(),
                location.getAccuracy(),
                System.currentTimeMillis(),
                idTech,
                event);
    }

    public String getAssetId() {
        return this.assetId;
    }
    public int getEvent() { return  this.event; }
    public long getTime() {
        return this.time;
    }
    public Double getLatitude() {
        return this.latitude;
    }
    public Double getLongitude() {
        return this.longitude;
    }
    public float getAccuracy() {
        return this.accuracy;
    }
}
