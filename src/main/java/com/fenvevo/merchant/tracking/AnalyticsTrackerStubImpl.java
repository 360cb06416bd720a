package com.fenvevo.merchant.tracking;

import toothpick.InjectConstructor;

/**
 * The AnalyticsTracker of this build: it sends nothing anywhere.
 */
@InjectConstructor
public class AnalyticsTrackerStubImpl implements AnalyticsTracker {
}
