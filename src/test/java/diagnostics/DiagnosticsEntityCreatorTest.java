package diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsEntityCreatorTest {

    @Test
    public void readsFieldsInAnyOrderAndSkipsUnknownOnes() {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 3, 42);
        SafeParcelWriter.writeString(parcel, 7, "unknown field", false);
        SafeParcelWriter.writeString(parcel, 2, "latency", false);
        SafeParcelWriter.writeInt(parcel, 1, 5);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);

        FavaDiagnosticsEntity entity =
                (FavaDiagnosticsEntity) new DiagnosticsEntityCreator().createFromParcel(parcel);

        assertEquals(5, entity.versionCode);
        assertEquals("latency", entity.text);
        assertEquals(42, entity.value);
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
    }

    @Test
    public void missingFieldsKeepTheirDefaults() {
        Parcel parcel = Parcel.obtain();
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
        parcel.setDataPosition(0);

        FavaDiagnosticsEntity entity =
                (FavaDiagnosticsEntity) new DiagnosticsEntityCreator().createFromParcel(parcel);

        assertEquals(0, entity.versionCode);
        assertNull(entity.text);
        assertEquals(0, entity.value);
        parcel.recycle();
    }
}
