// Stand-in for Google Play services' com.google.android.gms.common.server.FavaDiagnosticsEntity (not served in any version here).
package com.google.android.gms.common.server;

/**
 * One diagnostics record: format version, text and value.
 */
public class FavaDiagnosticsEntity {
    /**
     * Unlike the Play services class, this stub is not Parcelable.
     */
    public final int versionCode;
    public final String text;
    public final int value;

    public FavaDiagnosticsEntity(int versionCode, String text, int value) {
        this.versionCode = versionCode;
        this.text = text;
        this.value = value;
    }
}
