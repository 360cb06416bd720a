/*
 * Opens an external app through an intent when a page asks for it, and reports the outcome back to
 * that page. openDeepLink reads the request, lets validateRequest turn it into a status, and
 * either replies at once with that code or launches the intent in one of three modes. Mode "0"
 * waits for onActivityResult. Mode "1" sets a pending flag that handleBackwardButton answers with
 * a cancel reply. Mode "2" replies success right after launch. The request is kept in a field, so
 * the later callbacks reply to it and read its "E" and "OUT" values again.
 */
package app.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.syvotia.mobile.PxoActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.ActivityResultListener;
import plugin.PageContext;
import intents.IntentUtils;

public class DeepLinkHandler extends BundlePlugin implements ActivityResultListener {
    protected static final String logTag = BundlePlugin.class.getSimpleName();
    /**
     * Any "M" value outside these strings yields -3 before the URL is looked at.
     */
    private static final List<String> VALID_MODES = Collections.unmodifiableList(Arrays.asList("0", "1", "2"));
    
    /**
     * Set by openDeepLink and read again by onActivityResult and handleBackwardButton, which both
     * reply to this same request.
     */
    private PageContext request;
    /**
     * True only while a mode "1" launch waits for the user to come back; handleBackwardButton
     * replies only while it is set.
     */
    private boolean pendingDeepLink;

    public DeepLinkHandler(final PxoActivity pxoActivity) {
        super(pxoActivity);
        this.pendingDeepLink = false;
        this.registerAction("/Process", "openDeepLink");
    }

    /**
     * Returns 1 when the request may be launched, otherwise the negative code of the first failed
     * check, in order: mode, URL, then for modes "0" and "1" the "E" type id, its support in
     * IntentUtils, and the "OUT" array. For example M="2" with a non-empty U gives 1 without
     * checking E, M="0" without E gives -5, and M="9" gives -3.
     */
    private int validateRequest(final PageContext pageContext) {
        final String mode = pageContext.getString("M", "0");
        final String url = pageContext.getString("U", null);
        int status;
        if (!DeepLinkHandler.VALID_MODES.contains(mode) || this.isNotNumeric(mode)) {
            status = -3;
        }
        else if (url != null && !url.isEmpty()) {
            if (!mode.equals("0") && !mode.equals("1")) {
                status = 1;
            }
            else {
                final String typeId = pageContext.getString("E", "-1");
                final String outputs = pageContext.getString("OUT", null);
                if (typeId.equals("-1") || this.isNotNumeric(typeId)) {
                    status = -5;
                }
                else if (!IntentUtils.isSupported(Integer.parseInt(typeId))) {
                    status = -8;
                }
                else {
                    // Starts as -6, so a missing or empty OUT, unparsable OUT, or outputs the
                    // contract rejects all give -6; only acceptance by the contract raises it to
                    // 1.
                    status = -6;
                    if (outputs != null && !outputs.isEmpty()) {
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(outputs);
                        }
                        catch (JSONException ex) {
                            Log.d(DeepLinkHandler.logTag, ex.toString());
                            return -6;
                        }
                        if (IntentUtils.getContract(Integer.parseInt(typeId)).acceptsOutputs(jsonArray)) {
                            status = 1;
                        }
                    }
                }
            }
        }
        else {
            status = -4;
        }
        return status;
    }
    
    /**
     * Null and any string Integer.parseInt rejects, such as "" or "1.5", count as not numeric.
     */
    private boolean isNotNumeric(final String s) {
        try {
            Integer.parseInt(s);
            return false;
        }
        catch (NullPointerException | NumberFormatException ex) {
            return true;
        }
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Log.d(DeepLinkHandler.logTag, "onActivityResult: " + resultCode + ", intent: " + intent);
        // Results for other request codes end the call without replying to the page.
        if (requestCode != 7232367) {
            this.finish();
            return;
        }
        this.pendingDeepLink = false;
        // Stays -1 if reading or converting the result throws; the reply then carries C=-1 with an
        // empty outputs array.
        int code = -1;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            JSONArray outputs = new JSONArray();
            try {
                // The contract picked by the request's type id decodes the returned intent into a
                // bundle.
                final Bundle bundle = IntentUtils.getContract(Integer.parseInt(this.request.getString("E", "-1"))).readResult(intent);
                if (bundle.isEmpty()) {
                    this.replyStatus(this.request, -9);
                    this.finish();
                    return;
                }
                // The OUT array from the request guides bundleToJson in building the outputs sent
                // back.
                outputs = this.bundleToJson(bundle, new JSONArray(this.request.getString("OUT", null)));
                code = 1;
            }
            catch (Exception ex) {
                Log.d(DeepLinkHandler.logTag, ex.toString());
            }
            final JSONObject jsonObject = new JSONObject();
            this.putValue(jsonObject, "C", code);
            this.putValue(jsonObject, "R", outputs);
            this.replyResult(this.request, jsonObject);
            this.finish();
            return;
        }
        // A cancelled launch, any other result code, or a missing intent is reported as status 0.
        this.replyStatus(this.request, 0);
        this.finish();
    }
    
    public void handleBackwardButton() {
        Log.d(DeepLinkHandler.logTag, "handleBackwardButton");
        // Only a mode "1" launch sets this flag, so the back press is taken as the end of that
        // launch.
        if (this.pendingDeepLink) {
            Log.d(DeepLinkHandler.logTag, "Cancel deep link.");
            this.pendingDeepLink = false;
            this.replyStatus(this.request, 0);
            this.finish();
        }
    }
    
    public void openDeepLink() {
        Log.d(DeepLinkHandler.logTag, "openDeepLink");
        this.request = this.getParams();
        final int status = this.validateRequest(this.request);
        if (status != 1) {
            this.sendStatus(status);
            this.finish();
        }
        else {
            final Uri uri = Uri.parse(this.request.getString("U", null));
            String action;
            // An empty or absent "A" falls back to ACTION_VIEW on the URI.
            if ((action = this.request.getString("A", "")).isEmpty()) {
                action = Intent.ACTION_VIEW;
            }
            final Intent intent = new Intent(action, uri);
            try {
                final String mode = this.request.getString("M", "0");
                switch (mode) {
                    case "0": {
                        this.pendingDeepLink = false;
                        // The reply is deferred to onActivityResult, which matches this request
                        // code.
                        this.getActivity().startActivityForResult(intent, 7232367);
                        break;
                    }
                    case "1": {
                        // startActivity returns no result, so the reply waits for
                        // handleBackwardButton.
                        this.pendingDeepLink = true;
                        this.getActivity().startActivity(intent);
                        break;
                    }
                    default: {
                        this.pendingDeepLink = false;
                        this.getActivity().startActivity(intent);
                        this.sendStatus(1);
                        this.finish();
                        break;
                    }
                }
            }
            catch (ActivityNotFoundException ex) {
                Log.e(DeepLinkHandler.logTag, "No activity found for action='" + intent.getAction() + "', category='"
                        + intent.getCategories() + "', type='" + intent.getType() + "'", ex);
                // No installed app can handle the intent.
                this.sendStatus(-7);
                this.finish();
            }
        }
    }
}
