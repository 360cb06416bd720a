/*
 * Lets subclasses request runtime permissions with a pair of callbacks instead of handling results
 * by request code. requestPermissionsWithCallbacks stores the granted and refused runnables under
 * the request code, then starts the system request. onRequestPermissionsResult later looks the
 * pair up by that code and runs one of them, or none if the code is unknown or the chosen runnable
 * is null.
 */
package com.syvotia.mobile;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.concurrent.atomic.AtomicInteger;

public class PxoActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static, so codes are unique across all instances of every subclass; MainActivity takes a
     * fresh code with incrementAndGet for each request, starting at 1.
     */
    public static AtomicInteger requestCodeCounter = new AtomicInteger(0);

    /**
     * Default for request codes with no stored pair, so the lookup below can index it without a
     * null check and then runs nothing.
     */
    private static final Runnable[] NO_CALLBACKS = { null, null };

    /**
     * Maps a request code to {granted, refused}; storing under a code already in use replaces the
     * earlier pair.
     */
    private SparseArray<Runnable[]> permissionCallbacks = new SparseArray<Runnable[]>();
    public void requestPermissionsWithCallbacks(
        int requestCode,
        String[] permissions,
        Runnable grantedCallback,
        Runnable refusedCallback)
    {
        /* Associe à 'requestCode' les Runnables 'grantedCallback' et 'refusedCallback'
         * (qui seront respectivement appelées si les permissions sont / ne sont pas accordées).
         */
        permissionCallbacks.put(requestCode, new Runnable[] { grantedCallback, refusedCallback });
        // Demande les permissions en spécifiant 'requestCode'.
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        /* Cette méthode est appelée / déclenchée peu importe la façon dont l'action a été acceptée ou refusée :
         * - s'il y a eu une interaction avec le système (via popup)
         * - si cela s'est résolu automatiquement car l'utilisateur avait déjà accepté au préalable
         */

        // La même méthode de la classe parente doit être appelée dans la méthode d'override.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Regarde si les permissions ont toutes été accordées par l'utilisateur.
        boolean granted = grantResults.length > 0 && grantResults.length == permissions.length;
        // The result counts as granted only when there is one result per permission and every
        // result is PERMISSION_GRANTED; an empty result array counts as refused. For example, two
        // permissions with results {GRANTED, DENIED} give false, and the refused callback runs.
        for (int result : grantResults)
            granted &= (result == PackageManager.PERMISSION_GRANTED);

        // Appelle la Runnable appropriée, associée à 'requestCode'.
        Runnable runnable = granted
            ? permissionCallbacks.get(requestCode, NO_CALLBACKS)[0]
            : permissionCallbacks.get(requestCode, NO_CALLBACKS)[1];
        if (runnable != null)
            runnable.run();
    };

}
