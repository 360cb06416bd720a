/*
 * Checks, under Robolectric with the app's own Application class, that ThemeUtils reads colours
 * and drawables from theme attributes and picks a theme for each kind of activity. The first test
 * reads colorPrimary, switches a feature flag off and expects a different colour, then expects
 * IllegalStateException for an attribute that is neither a colour nor a drawable. The second test
 * builds activities of several classes, applies the theme and reads back the resource id, then
 * repeats with a debug flag on.
 */
package com.fenvevo.merchant.util;

import static org.junit.Assert.*;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvevo.merchant.MerchantApp;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Activities.SendSmsActivity;
import com.fenvevo.merchant.ui.Activities.TransactionStateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MerchantApp.class)
public class ThemeUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only get() is called on the controller, so the activity is constructed without going through
     * its lifecycle; the theme id read back is the one ThemeUtils set on it.
     */
    private static int themeSetFor(Class<? extends AppCompatActivity> kind) {
        final AppCompatActivity activity = Robolectric.buildActivity(kind).get();
        ThemeUtils.setSumUp20Theme(activity);
        return activity.getThemeResId();
    }

    @Test
    public void colourAndDrawableComeFromTheFlagsTheme() {
        assertEquals(0xFF1A73E8, ThemeUtils.getColorFromThemeAttribute(R.attr.colorPrimary, app));
        assertNotNull(ThemeUtils.getDrawableFromThemeAttribute(R.attr.homeAsUpIndicator, app));
        // With this flag off, the same attribute resolves to another colour, so the lookup follows
        // the theme the flag selects at the time of the call.
        FeatureUtils.setFeature("sumup_feature_sumup_2_0", false);
        assertEquals(0xFF2E7D32, ThemeUtils.getColorFromThemeAttribute(R.attr.colorPrimary, app));
        // layout_width holds neither a colour nor a drawable, and both getters must throw rather
        // than fall back to a default.
        assertThrows(IllegalStateException.class,
                () -> ThemeUtils.getColorFromThemeAttribute(android.R.attr.layout_width, app));
        assertThrows(IllegalStateException.class,
                () -> ThemeUtils.getDrawableFromThemeAttribute(android.R.attr.layout_width, app));
    }

    @Test
    public void eachActivityKindGetsItsThemeAndDebugVariant() {
        assertEquals(R.style.SumUpTheme_Transparent, themeSetFor(TransactionStateActivity.class));
        assertEquals(R.style.SumUpTheme_ActionBarNoShadow, themeSetFor(LoginActivity.class));
        assertEquals(R.style.SumUpTheme_NoActionBar, themeSetFor(SendSmsActivity.class));
        // A plain AppCompatActivity matches none of the special activity classes and gets the base
        // style.
        assertEquals(R.style.SumUpTheme, themeSetFor(AppCompatActivity.class));
        FeatureUtils.setFeature("sumup_debug_theme", true);
        try {
            assertEquals(R.style.SumUpTheme_Debug_Transparent, themeSetFor(TransactionStateActivity.class));
            assertEquals(R.style.SumUpTheme_Debug, themeSetFor(AppCompatActivity.class));
        } finally {
            // Runs even when an assertion fails, so the debug flag is always switched back off.
            FeatureUtils.setFeature("sumup_debug_theme", false);
        }
    }
}
