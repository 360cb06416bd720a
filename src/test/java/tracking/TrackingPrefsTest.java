/*
 * Tests TrackingPrefs, which keeps tracking points in two alternating batches: drainCurrentBatch
 * returns the current one as JSON text and sends new points to the other. After that,
 * clearPreviousBatch removes the drained batch and mergePreviousBatch puts it back.
 */
package tracking;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingPrefsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Only latitude and event vary between points; the fixed values are checked by key in the
     * drained JSON.
     */
    private void add(double latitude, int event) {
        TrackingPrefs.addPoint(ctx, new TrackingPoint(latitude, 2.5, 7.5f, 1000L, "T1", event));
    }

    @Test
    public void drainSwitchesToTheOtherBatchAndClearDropsTheDrainedOne() throws Exception {
        add(1.0, 1);
        add(2.0, 0);
        assertEquals(2, TrackingPrefs.getCachedCount(ctx));

        JSONArray sent = new JSONArray(TrackingPrefs.drainCurrentBatch(ctx));
        assertEquals(2, sent.length());
        assertEquals("T1", sent.getJSONObject(0).getString("assetId"));
        assertEquals(7.5, sent.getJSONObject(0).getDouble("precision"), 0.0);
        assertEquals(1000L, sent.getJSONObject(0).getLong("geolocDate"));
        assertEquals(1, sent.getJSONObject(0).getInt("event"));
        // new points go to the other batch
        assertEquals(0, TrackingPrefs.getCachedCount(ctx));
        add(3.0, 0);
        assertEquals(1, TrackingPrefs.getCachedCount(ctx));

        // Points 1 and 2 went to the first batch and point 3 to the second; clearing empties the
        // first, so the next drain returns only 3 and switches back to an empty batch.
        TrackingPrefs.clearPreviousBatch(ctx);
        JSONArray next = new JSONArray(TrackingPrefs.drainCurrentBatch(ctx));
        assertEquals(1, next.length());
        assertEquals(3.0, next.getJSONObject(0).getDouble("latitude"), 0.0);
        // the batch drained first was removed: after the switch back its key is empty
        assertEquals(0, TrackingPrefs.getCachedCount(ctx));
    }

    @Test
    public void mergePutsTheDrainedPointsBackBeforeTheNewOnes() throws Exception {
        add(1.0, 1);
        add(2.0, 0);
        TrackingPrefs.drainCurrentBatch(ctx);
        add(3.0, 0);

        // The drained points 1 and 2 are expected ahead of the newer 3, so the latitudes read 1,
        // 2, 3 in order.
        TrackingPrefs.mergePreviousBatch(ctx);

        assertEquals(3, TrackingPrefs.getCachedCount(ctx));
        JSONArray all = new JSONArray(TrackingPrefs.drainCurrentBatch(ctx));
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1.0, all.getJSONObject(i).getDouble("latitude"), 0.0);
        }
    }
}
