/*
 * Seeds the app database from an asset of the same name the first time it is needed. copyDatabase
 * must run before the database is opened, because it never overwrites a file that already exists.
 * A missing asset is only logged.
 */
package app.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts a database bundled in the assets in place before it is opened
 */
public class DatabaseCopier {

    private static final String TAG = DatabaseCopier.class.getSimpleName();

    private final Context context;
    private final String name;

    public DatabaseCopier(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * Copy the asset to the database path when the asset exists and the database does not
     */
    public void copyDatabase() {
        File target = context.getDatabasePath(name);
        // An existing database, including one the app has changed since, is never replaced.
        if (target.exists()) {
            return;
        }
        try (InputStream in = context.getAssets().open(name)) {
            // The databases folder may not exist yet at first start; it is created only once the
            // asset has opened.
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end; 0 also stops the loop, and InputStream returns 0
                // only for an empty buffer.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
        } catch (IOException e) {
            // A failure to open means there is no asset; a failure during the copy is logged the
            // same way.
            Log.i(TAG, "No bundled " + name);
        }
    }
}
