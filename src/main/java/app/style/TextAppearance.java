package app.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import fonts.FontLoader;

import styles.R;

/**
 * Text styling read once from a text appearance style. The typeface is resolved lazily and cached,
 * and once fontResolved is set no further loading is attempted.
 */
public class TextAppearance {
    public final boolean allCaps;
    private boolean fontResolved = false;
    private final int fontFamilyResId;
    public final String fontFamily;
    private Typeface resolvedTypeface;
    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    public final ColorStateList textColor;
    public final ColorStateList textColorHint;
    public final ColorStateList textColorLink;
    public final float textSize;
    public final int textStyle;
    public final int typefaceIndex;

    public TextAppearance(Context context, int textAppearanceId) {
        // The array is recycled at the end of the constructor, so every attribute must be read
        // before that.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(textAppearanceId, R.TextAppearance);
        this.textSize = obtainStyledAttributes.getDimension(R.TextAppearance_android_textSize, 0.0f);
        this.textColor = ResourceHelper.resolveColorStateList(context, obtainStyledAttributes, R.TextAppearance_android_textColor);
        this.textColorHint = ResourceHelper.resolveColorStateList(context, obtainStyledAttributes, R.TextAppearance_android_textColorHint);
        this.textColorLink = ResourceHelper.resolveColorStateList(context, obtainStyledAttributes, R.TextAppearance_android_textColorLink);
        this.textStyle = obtainStyledAttributes.getInt(R.TextAppearance_android_textStyle, 0);
        // Defaults to 1, which resolveTypeface maps to sans serif.
        this.typefaceIndex = obtainStyledAttributes.getInt(R.TextAppearance_android_typeface, 1);
        // The app-namespace fontFamily wins over the android one when both are set.
        int selectAttribute = ResourceHelper.selectAttribute(obtainStyledAttributes, R.TextAppearance_fontFamily, R.TextAppearance_android_fontFamily);
        this.fontFamilyResId = obtainStyledAttributes.getResourceId(selectAttribute, 0);
        this.fontFamily = obtainStyledAttributes.getString(selectAttribute);
        this.allCaps = obtainStyledAttributes.getBoolean(R.TextAppearance_textAllCaps, false);
        this.shadowColor = ResourceHelper.resolveColorStateList(context, obtainStyledAttributes, R.TextAppearance_android_shadowColor);
        this.shadowDx = obtainStyledAttributes.getFloat(R.TextAppearance_android_shadowDx, 0.0f);
        this.shadowDy = obtainStyledAttributes.getFloat(R.TextAppearance_android_shadowDy, 0.0f);
        this.shadowRadius = obtainStyledAttributes.getFloat(R.TextAppearance_android_shadowRadius, 0.0f);
        obtainStyledAttributes.recycle();
    }

    private void resolveTypeface() {
        // A named family takes precedence. Without one, typefaceIndex chooses a platform family:
        // 1 sans serif, 2 serif, 3 monospace, anything else default.
        if (this.resolvedTypeface == null && this.fontFamily != null) {
            this.resolvedTypeface = Typeface.create(this.fontFamily, this.textStyle);
        }
        if (this.resolvedTypeface != null) {
            return;
        }
        int index = this.typefaceIndex;
        if (index == 1) {
            this.resolvedTypeface = Typeface.SANS_SERIF;
        } else if (index == 2) {
            this.resolvedTypeface = Typeface.SERIF;
        } else if (index != 3) {
            this.resolvedTypeface = Typeface.DEFAULT;
        } else {
            this.resolvedTypeface = Typeface.MONOSPACE;
        }
        // The chosen platform family is re-created with textStyle applied.
        Typeface typeface = this.resolvedTypeface;
        if (typeface != null) {
            this.resolvedTypeface = Typeface.create(typeface, this.textStyle);
        }
    }

    /**
     * Synchronous lookup whose result is cached after the first call, even when loading failed, so
     * later calls never retry. Restricted contexts skip the resource font.
     */
    public Typeface getFont(Context context) {
        if (this.fontResolved) {
            return this.resolvedTypeface;
        }
        if (!context.isRestricted()) {
            try {
                Typeface loadFont = FontLoader.loadFont(context, this.fontFamilyResId);
                this.resolvedTypeface = loadFont;
                if (loadFont != null) {
                    this.resolvedTypeface = Typeface.create(loadFont, this.textStyle);
                }
            } catch (UnsupportedOperationException | Resources.NotFoundException ignored) {
            } catch (Exception e) {
                Log.d("TextAppearance", "Error loading font " + this.fontFamily, e);
            }
        }
        // Leaves a successfully loaded typeface as it is and only fills in a fallback when
        // resolvedTypeface is still null.
        resolveTypeface();
        this.fontResolved = true;
        return this.resolvedTypeface;
    }

    /**
     * A fallback is resolved first so resolvedTypeface is usable while the load is pending.
     * fontResolved is set only in the callbacks or for a restricted context, so an exception while
     * starting the load leaves it false.
     */
    public void getFontAsync(Context context, final TextPaint textPaint, final FontLoader.FontCallback fontCallback) {
        if (this.fontResolved) {
            applyTypeface(textPaint, this.resolvedTypeface);
            return;
        }
        resolveTypeface();
        if (context.isRestricted()) {
            this.fontResolved = true;
            applyTypeface(textPaint, this.resolvedTypeface);
            return;
        }
        try {
            FontLoader.loadFontAsync(context, this.fontFamilyResId, new FontLoader.FontCallback() {
                @Override // fonts.FontLoader.FontCallback
                public void onFontRetrieved(Typeface typeface) {
                    TextAppearance textAppearance = TextAppearance.this;
                    textAppearance.resolvedTypeface = Typeface.create(typeface, textAppearance.textStyle);
                    // Passes the unstyled typeface, and applyTypeface fakes whatever bold or
                    // italic it lacks.
                    TextAppearance.this.applyTypeface(textPaint, typeface);
                    TextAppearance.this.fontResolved = true;
                    fontCallback.onFontRetrieved(typeface);
                }

                @Override // fonts.FontLoader.FontCallback
                public void onFontRequestFailed(int reason) {
                    TextAppearance.this.resolveTypeface();
                    TextAppearance.this.fontResolved = true;
                    fontCallback.onFontRequestFailed(reason);
                }
            }, null);
        } catch (UnsupportedOperationException | Resources.NotFoundException ignored) {
        } catch (Exception e) {
            Log.d("TextAppearance", "Error loading font " + this.fontFamily, e);
        }
    }

    /**
     * Applies font, text color and shadow for the paint's current drawableState. A missing shadow
     * color gives color 0, a transparent shadow.
     */
    public void updateDrawState(Context context, TextPaint textPaint, FontLoader.FontCallback fontCallback) {
        int shadowColorValue;
        applyFont(context, textPaint, fontCallback);
        ColorStateList colorStateList = this.textColor;
        // Falls back to opaque black when no text color is set
        textPaint.setColor(colorStateList != null ? colorStateList.getColorForState(textPaint.drawableState, colorStateList.getDefaultColor()) : 0xFF000000);
        float radius = this.shadowRadius;
        float dx = this.shadowDx;
        float dy = this.shadowDy;
        ColorStateList colorStateList2 = this.shadowColor;
        if (colorStateList2 != null) {
            int colorForState = colorStateList2.getColorForState(textPaint.drawableState, colorStateList2.getDefaultColor());
            shadowColorValue = colorForState;
        } else {
            shadowColorValue = 0;
        }
        textPaint.setShadowLayer(radius, dx, dy, shadowColorValue);
    }

    /**
     * An in-progress state forces a synchronous load. Otherwise an async load starts, and if it
     * has not resolved yet the fallback is applied now and replaced when the callback fires.
     */
    public void applyFont(Context context, TextPaint textPaint, FontLoader.FontCallback fontCallback) {
        if (FontLoadingState.getInProgress()) {
            applyTypeface(textPaint, getFont(context));
            return;
        }
        getFontAsync(context, textPaint, fontCallback);
        if (this.fontResolved) {
            return;
        }
        applyTypeface(textPaint, this.resolvedTypeface);
    }

    public void applyTypeface(TextPaint textPaint, Typeface typeface) {
        textPaint.setTypeface(typeface);
        // Styles requested but not provided by the typeface are simulated
        int missingStyle = this.textStyle & (~typeface.getStyle());
        textPaint.setFakeBoldText((missingStyle & 1) != 0);
        textPaint.setTextSkewX((missingStyle & 2) != 0 ? -0.25f : 0.0f);
        textPaint.setTextSize(this.textSize);
    }
}
