package com.fenvevo.merchant;

import android.content.Context;

import com.fenvevo.merchant.tracking.AnalyticsTracker;
import com.fenvevo.merchant.tracking.AnalyticsTrackerStubImpl;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.tracking.EventTrackerStubImpl;

import modules.ToothpickModule;

/**
 * The {@link ToothpickModule} that binds the app's tracker implementations.
 */
public class ToothpickAppModule extends ToothpickModule {

    public ToothpickAppModule(Context context) {
        bind(EventTracker.class).implementedBy(EventTrackerStubImpl.class).singleton();

        bind(AnalyticsTracker.class).implementedBy(AnalyticsTrackerStubImpl.class).singleton();
    }
}
