/*
 * Loads AppConfig with the application context, and has no effect on it once loaded; SandboxFiles
 * receives the context exactly as it was passed.
 */
package core;

import android.content.Context;

import app.download.SandboxFiles;

/**
 * Start of every entry activity: loads the settings once and gives the files their context.
 */
public class Bootstrapper {

    private Bootstrapper() {
    }

    public static void init(Context context) {
        AppConfig.getInstance().load(context.getApplicationContext());
        SandboxFiles.getInstance().setContext(context);
    }
}
