/*
 * Reads styled attributes from a TypedArray, preferring to resolve resource references through
 * AppCompatResources and falling back to the array's own values. getTextAppearance turns a style
 * reference into a TextAppearance.
 */
package app.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public class ResourceHelper {
    /**
     * Prefers loading the referenced resource through AppCompatResources. Falls back to the array's
     * own value when the attribute is absent, holds no resource id, or the loader returns null.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return array.getColorStateList(index);
    }

    /**
     * Same order as resolveColorStateList: a nonzero resource id loaded through AppCompatResources
     * wins. Otherwise, or when that load yields null, the array's own drawable is returned.
     */
    public static Drawable resolveDrawable(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return array.getDrawable(index);
    }

    /**
     * Returns an index, not a value: the first attribute when the array holds a value for it, else
     * the fallback, even if the fallback is unset too.
     */
    static int selectAttribute(TypedArray array, int attribute, int fallbackAttribute) {
        return array.hasValue(attribute) ? attribute : fallbackAttribute;
    }

    /**
     * Returns null when the attribute is missing or is not a resource reference (id 0). Otherwise
     * the TextAppearance constructor reads the style at once.
     */
    public static TextAppearance getTextAppearance(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                return new TextAppearance(context, resourceId);
            }
        }
        return null;
    }
}
