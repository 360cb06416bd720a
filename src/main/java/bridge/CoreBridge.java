/*
 * Registered under "", it also receives the calls for hosts BridgeRegistry does not know.
 */
package bridge;

import com.syvotia.mobile.PxoActivity;

import plugin.ActionPlugin;

/**
 * The bridge registered under no name: it has no action of its own, so every call it gets is
 * answered with status -1.
 */
public class CoreBridge extends ActionPlugin {

    public CoreBridge(PxoActivity activity) {
        super(activity);
    }
}
