package com.fenvevo.merchant.tracking;

import toothpick.InjectConstructor;

/**
 * The EventTracker of this build: it sends nothing anywhere.
 */
@InjectConstructor
public class EventTrackerStubImpl implements EventTracker {
}
