/*
 * Binds EventTracker and AnalyticsTracker to their stub implementations as singletons, so any
 * scope installing this module hands out one shared stub of each.
 */
package com.fenvevo.merchant;

import android.content.Context;

import com.fenvevo.merchant.tracking.AnalyticsTracker;
import com.fenvevo.merchant.tracking.AnalyticsTrackerStubImpl;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.tracking.EventTrackerStubImpl;

import toothpick.config.Module;

/**
 * The {@link Module} that binds the app's tracker implementations.
 */
public class ToothpickAppModule extends Module {

    public ToothpickAppModule(Context context) {
        bind(EventTracker.class).to(EventTrackerStubImpl.class).singleton();

        bind(AnalyticsTracker.class).to(AnalyticsTrackerStubImpl.class).singleton();
    }
}
