package com.fenvevo.merchant.tracking;

/**
 * Bound in the graph by ToothpickAppModule; this build has one implementation, EventTrackerStubImpl.
 */
public interface EventTracker {
}
