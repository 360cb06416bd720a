/*
 * Opens DisplayWebViewActivity with the page's "U" URL and "S" function name passed as extras,
 * then finishes immediately, so the page receives no result from that screen.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;

import com.syvotia.mobile.PxoActivity;
import com.syvotia.mobile.ui.DisplayWebViewActivity;

import plugin.ActionPlugin;

public class WebViewPlugin extends ActionPlugin {
    public WebViewPlugin(PxoActivity a) {
        super(a);

        registerAction("/Display", "displayWebView");
    }

    public void displayWebView() {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, DisplayWebViewActivity.class);

        String thirdPartyUrl = getParams().getString("U", null);
        String function = getParams().getString("S", null);

        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("THIRD_PARTY_URL", thirdPartyUrl);
        intent.putExtra("FUNCTION", function);

        activity.startActivity(intent);
        finish();
    }
}
