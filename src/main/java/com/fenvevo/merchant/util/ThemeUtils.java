package com.fenvevo.merchant.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Activities.MainActivity;
import com.fenvevo.merchant.ui.Activities.SendSmsActivity;
import com.fenvevo.merchant.ui.Activities.TransactionStateActivity;

import android.view.ContextThemeWrapper;

/**
 * Resolves theme attributes and applies activity themes. Which theme is used follows the feature
 * flags.
 */
public class ThemeUtils {
    private static final int RESOURCE_NOT_FOUND = -1;

    /**
     * Get a color by theme attribute from the SumUp theme
     *
     * @param resourceId Theme attribute Id for the color to be fetched
     * @return the resolved color value.
     */
    public static int getColorFromThemeAttribute(int resourceId, Context context) {
        // The attribute is resolved against the flag-selected theme, not the context's own theme.
        int theme = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.style.SumUpTheme : R.style.SumUpThemeLegacy;
        ContextThemeWrapper baseActivityHandler = new ContextThemeWrapper(context, theme);

        TypedArray ta = baseActivityHandler.obtainStyledAttributes(new int[]{resourceId});
        // -1 is the fallback when the attribute does not resolve to a color.
        int color = ta.getColor(0, RESOURCE_NOT_FOUND);

        // a white color also equals RESOURCE_NOT_FOUND, so only fail when the attribute is missing
        if (color == RESOURCE_NOT_FOUND && !ta.hasValue(0)) {
            throw new IllegalStateException("Unable to selected color in current theme");
        }

        // Recycling releases the TypedArray back to the system, so it must not be read after this.
        ta.recycle();
        return color;
    }

    /**
     * Get a drawable by theme attribute from the SumUp theme
     *
     * @param resourceId Theme attribute Id for the drawable to be fetched
     * @return the resolved drawable.
     */
    public static Drawable getDrawableFromThemeAttribute(int resourceId, Context context) {
        int theme = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.style.SumUpTheme : R.style.SumUpThemeLegacy;
        ContextThemeWrapper baseActivityHandler = new ContextThemeWrapper(context, theme);
        TypedArray ta = baseActivityHandler.obtainStyledAttributes(new int[]{resourceId});

        // Stays -1 when the attribute is missing or is not a resource reference.
        int drawableResId = ta.getResourceId(0, RESOURCE_NOT_FOUND);
        Drawable drawable;
        if (drawableResId == RESOURCE_NOT_FOUND) {
            throw new IllegalStateException("Unable to resolve drawable in current theme");
        }
        drawable = ContextCompat.getDrawable(context, drawableResId);

        ta.recycle();
        return drawable;
    }

    /**
     * Sets a SumUp 2.0 theme based on the activity context
     *
     * @param activity activity for which the sumup theme will be selected
     */
    public static void setSumUp20Theme(@NonNull AppCompatActivity activity) {

        // Must run before the activity inflates views, or the theme won't apply. The first
        // matching instanceof branch wins, and each branch picks its Debug variant when that flag
        // is on.
        if (activity instanceof TransactionStateActivity) {
            if (FeatureUtils.isFeatureEnabled("sumup_debug_theme")) {
                activity.setTheme(R.style.SumUpTheme_Debug_Transparent);
            } else {
                activity.setTheme(R.style.SumUpTheme_Transparent);
            }
        } else if (activity instanceof MainActivity) {
            if (FeatureUtils.isFeatureEnabled("sumup_debug_theme")) {
                activity.setTheme(R.style.SumUpTheme_Debug_NoActionBar);
            } else {
                activity.setTheme(R.style.SumUpTheme_NoActionBar);
            }
        } else if (activity instanceof LoginActivity) {
            if (FeatureUtils.isFeatureEnabled("sumup_debug_theme")) {
                activity.setTheme(R.style.SumUpTheme_Debug_ActionBarNoShadow);
            } else {
                activity.setTheme(R.style.SumUpTheme_ActionBarNoShadow);
            }
        } else if (activity instanceof CheckoutAPIDrivenPageActivity) {
            if (FeatureUtils.isFeatureEnabled("sumup_debug_theme")) {
                activity.setTheme(R.style.SumUpTheme_Debug_NoActionBar);
            } else {
                activity.setTheme(R.style.SumUpTheme_NoActionBar);
            }
        } else if (activity instanceof SendSmsActivity) {
            if (FeatureUtils.isFeatureEnabled("sumup_debug_theme")) {
                activity.setTheme(R.style.SumUpTheme_Debug_NoActionBar);
            } else {
                activity.setTheme(R.style.SumUpTheme_NoActionBar);
            }
        } else {
            if (FeatureUtils.isFeatureEnabled("sumup_debug_theme")) {
                activity.setTheme(R.style.SumUpTheme_Debug);
            } else {
                activity.setTheme(R.style.SumUpTheme);
            }
        }
    }
}
