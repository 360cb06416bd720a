/*
 * Takes the same arguments as Activity.onActivityResult, so results pass through unchanged.
 */
package core;

import android.content.Intent;

/**
 * Receives the results of the activities started for result by MainActivity.
 */
public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
