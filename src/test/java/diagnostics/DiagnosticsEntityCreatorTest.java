/*
 * Checks that DiagnosticsEntityCreator rebuilds a FavaDiagnosticsEntity from a safe-parcel object
 * whose fields come out of id order, with an unknown id among them and no version field at all.
 */
package diagnostics;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsEntityCreatorTest {

    @Test
    public void readsFieldsInAnyOrderSkipsUnknownOnesAndKeepsDefaultsForMissingOnes() {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 3, 42);
        // Id 7 matches no entity field, so the creator has to skip it by its length to reach id 2.
        SafeParcelWriter.writeString(parcel, 7, "unknown field", false);
        SafeParcelWriter.writeString(parcel, 2, "latency", false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        // Rewinds so that reading starts at the object header.
        parcel.setDataPosition(0);

        FavaDiagnosticsEntity entity =
                (FavaDiagnosticsEntity) new DiagnosticsEntityCreator().createFromParcel(parcel);

        assertEquals(0, entity.versionCode);
        assertEquals("latency", entity.text);
        assertEquals(42, entity.value);
        // Skipping must consume exactly the object's bytes, or the read position stops short of
        // the end.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
    }
}
