/*
 * Initialises the shared CoreState when the process starts, before any activity is created.
 */
package com.fenvevo.merchant;

import android.app.Application;

/**
 * The merchant app's start: sets up {@link CoreState} once the process has its application.
 */
public class MerchantApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // CoreState.init receives the application itself, which lives as long as the process.
        CoreState.init(this);
    }
}
