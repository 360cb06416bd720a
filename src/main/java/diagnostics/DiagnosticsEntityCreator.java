/*
 * Rebuilds a FavaDiagnosticsEntity from a safe-parcel stream. createFromParcel reads the object
 * header to learn where the object ends, then reads fields by id until that position and passes
 * the collected values to the entity constructor. newArray supplies typed arrays for the
 * Parcelable.Creator contract.
 */
package diagnostics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Blueprint for a parcelable FavaDiagnosticsEntity
 */
public final class DiagnosticsEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int versionCode = 0;
        String text = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int value = 0;
        // Fields may come in any order. A field that is absent keeps its zero or null starting
        // value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    text = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    value = SafeParcelReader.readInt(parcel, header);
                    break;
                // Unknown field ids are skipped, so a parcel carrying extra fields still decodes.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Confirms that reading stopped exactly at the end position taken from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FavaDiagnosticsEntity(versionCode, text, value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FavaDiagnosticsEntity[size];
    }
}
