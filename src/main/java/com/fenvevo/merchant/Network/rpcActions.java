/*
 * Defines the JSON shape of backend actions: each subclass passes its action name to the
 * constructor and supplies its own parameters, and toJson wraps both for rpcManager.
 */
package com.fenvevo.merchant.Network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The actions rpcManager posts to the backend, each sent as {"action": name, "params": {...}}.
 */
public final class rpcActions {

    private rpcActions() {
    }

    public abstract static class rpcAction {
        private final String mName;

        protected rpcAction(String name) {
            mName = name;
        }

        protected abstract JSONObject getParams() throws JSONException;

        /**
         * Package-private, so only the Network package builds the envelope; new rpcActionLog("hi")
         * becomes {"action":"log","params":{"message":"hi"}}.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("action", mName).put("params", getParams());
        }
    }

    /**
     * A line for the backend's log.
     */
    public static class rpcActionLog extends rpcAction {
        private final String mMessage;

        public rpcActionLog(String message) {
            super("log");
            mMessage = message;
        }

        @Override
        protected JSONObject getParams() throws JSONException {
            // org.json drops a key that is put with a null value, so a null message gives empty
            // params.
            return new JSONObject().put("message", mMessage);
        }
    }
}
