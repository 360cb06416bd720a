/*
 * Loads config.properties from the assets into one shared Properties object on the first
 * successful load. The getters then read keys from it, returning null or the given default for a
 * missing key, and for every key before loading.
 */
package core;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read from the bundled asset config.properties.
 */
public class AppConfig {
    private static final String TAG = AppConfig.class.getSimpleName();
    private static final AppConfig INSTANCE = new AppConfig();
    private final Properties properties = new Properties();
    private boolean loaded;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    synchronized void load(Context context) {
        if (this.loaded) {
            return;
        }
        try (InputStream in = context.getAssets().open("config.properties")) {
            this.properties.load(in);
            // Set only after a complete read, so a failed read is tried again on the next load
            // call.
            this.loaded = true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot read config.properties", e);
        }
    }

    public String getString(String key) {
        return this.properties.getProperty(key);
    }

    public String getString(String key, String defaultValue) {
        return this.properties.getProperty(key, defaultValue);
    }
}
