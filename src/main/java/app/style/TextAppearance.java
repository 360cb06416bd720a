/*
 * Captures a text appearance style as final fields read once from a TypedArray, then applies size,
 * color, shadow and typeface to a TextPaint. The typeface is resolved lazily and cached. getFont
 * loads the style's font resource synchronously, while getFontAsync applies a platform fallback at
 * once and swaps in the loaded font when the loader calls back. fontResolved stops later calls
 * from loading again. applyFont uses FontLoadingState to pick between the two paths, and
 * updateDrawState layers the state-dependent colors and shadow on top.
 */
package app.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import androidx.appcompat.R;

import fonts.FontLoader;

public class TextAppearance {
    public final boolean allCaps;
    /**
     * Set once a font load has finished, whether it succeeded or failed, or was skipped for a
     * restricted context. After that, resolvedTypeface is returned as is.
     */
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
        TypedArray attributes = context.obtainStyledAttributes(textAppearanceId, R.styleable.TextAppearance);
        this.textSize = attributes.getDimension(R.styleable.TextAppearance_android_textSize, 0.0f);
        this.textColor = ResourceHelper.resolveColorStateList(context, attributes, R.styleable.TextAppearance_android_textColor);
        this.textColorHint = ResourceHelper.resolveColorStateList(context, attributes, R.styleable.TextAppearance_android_textColorHint);
        this.textColorLink = ResourceHelper.resolveColorStateList(context, attributes, R.styleable.TextAppearance_android_textColorLink);
        this.textStyle = attributes.getInt(R.styleable.TextAppearance_android_textStyle, 0);
        // Defaults to 1, so with no typeface attribute the fallback is sans serif.
        this.typefaceIndex = attributes.getInt(R.styleable.TextAppearance_android_typeface, 1);
        // The AppCompat fontFamily attribute wins over the android one when both are present. The
        // resource id and the string are both read from the chosen attribute.
        int fontFamilyAttribute = ResourceHelper.selectAttribute(attributes, R.styleable.TextAppearance_fontFamily, R.styleable.TextAppearance_android_fontFamily);
        this.fontFamilyResId = attributes.getResourceId(fontFamilyAttribute, 0);
        this.fontFamily = attributes.getString(fontFamilyAttribute);
        this.allCaps = attributes.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        this.shadowColor = ResourceHelper.resolveColorStateList(context, attributes, R.styleable.TextAppearance_android_shadowColor);
        this.shadowDx = attributes.getFloat(R.styleable.TextAppearance_android_shadowDx, 0.0f);
        this.shadowDy = attributes.getFloat(R.styleable.TextAppearance_android_shadowDy, 0.0f);
        this.shadowRadius = attributes.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0.0f);
        // The TypedArray must be recycled after all reads, which is why every value is copied into
        // fields first.
        attributes.recycle();
    }

    private void resolveTypeface() {
        // A named family takes precedence. Without one, typefaceIndex chooses a platform family:
        // 1 sans serif, 2 serif, 3 monospace, anything else default.
        if (this.resolvedTypeface == null && this.fontFamily != null) {
            this.resolvedTypeface = Typeface.create(this.fontFamily, this.textStyle);
        }
        // A typeface already built from the family name or from an earlier load stops here and
        // keeps its existing style.
        if (this.resolvedTypeface != null) {
            return;
        }
        if (this.typefaceIndex == 1) {
            this.resolvedTypeface = Typeface.SANS_SERIF;
        } else if (this.typefaceIndex == 2) {
            this.resolvedTypeface = Typeface.SERIF;
        } else if (this.typefaceIndex != 3) {
            this.resolvedTypeface = Typeface.DEFAULT;
        } else {
            this.resolvedTypeface = Typeface.MONOSPACE;
        }
        if (this.resolvedTypeface != null) {
            // Applies textStyle to the platform family, so bold in textStyle yields the bold
            // variant.
            this.resolvedTypeface = Typeface.create(this.resolvedTypeface, this.textStyle);
        }
    }

    public Typeface getFont(Context context) {
        if (this.fontResolved) {
            return this.resolvedTypeface;
        }
        // A restricted context skips loading entirely and relies on resolveTypeface.
        if (!context.isRestricted()) {
            try {
                Typeface font = FontLoader.loadFont(context, this.fontFamilyResId);
                this.resolvedTypeface = font;
                if (font != null) {
                    this.resolvedTypeface = Typeface.create(font, this.textStyle);
                }
            } catch (UnsupportedOperationException | Resources.NotFoundException ignored) {
            } catch (Exception e) {
                // Only unexpected failures are logged; unsupported or missing font resources are
                // ignored. In every case, resolveTypeface below supplies a fallback if nothing was
                // loaded.
                Log.d("TextAppearance", "Error loading font " + this.fontFamily, e);
            }
        }
        resolveTypeface();
        this.fontResolved = true;
        return this.resolvedTypeface;
    }

    public void getFontAsync(Context context, final TextPaint textPaint, final FontLoader.FontCallback fontCallback) {
        if (this.fontResolved) {
            applyTypeface(textPaint, this.resolvedTypeface);
            return;
        }
        // Resolving first gives the paint a usable fallback while the asynchronous load is
        // pending.
        resolveTypeface();
        if (context.isRestricted()) {
            this.fontResolved = true;
            applyTypeface(textPaint, this.resolvedTypeface);
            return;
        }
        try {
            FontLoader.loadFontAsync(context, this.fontFamilyResId, new FontLoader.FontCallback() {
                @Override
                public void onFontRetrieved(Typeface typeface) {
                    // The cached typeface carries textStyle. The paint, by contrast, receives the
                    // loader's typeface unchanged, and applyTypeface simulates any missing style
                    // on it.
                    TextAppearance.this.resolvedTypeface = Typeface.create(typeface, TextAppearance.this.textStyle);
                    TextAppearance.this.applyTypeface(textPaint, typeface);
                    TextAppearance.this.fontResolved = true;
                    fontCallback.onFontRetrieved(typeface);
                }

                @Override
                public void onFontRequestFailed(int reason) {
                    // On failure the cache keeps the fallback resolved before loading, and the
                    // paint is not touched here.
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

    public void updateDrawState(Context context, TextPaint textPaint, FontLoader.FontCallback fontCallback) {
        int shadowColorValue;
        applyFont(context, textPaint, fontCallback);
        // Falls back to opaque black when no text color is set
        textPaint.setColor(this.textColor != null ? this.textColor.getColorForState(textPaint.drawableState, this.textColor.getDefaultColor()) : 0xFF000000);
        if (this.shadowColor != null) {
            shadowColorValue = this.shadowColor.getColorForState(textPaint.drawableState, this.shadowColor.getDefaultColor());
        } else {
            // A shadow color of 0 is fully transparent, so with no shadowColor the shadow layer
            // draws nothing.
            shadowColorValue = 0;
        }
        textPaint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, shadowColorValue);
    }

    public void applyFont(Context context, TextPaint textPaint, FontLoader.FontCallback fontCallback) {
        // While the flag is set, the font is loaded synchronously and applied at once instead of
        // waiting for a callback.
        if (FontLoadingState.getInProgress()) {
            applyTypeface(textPaint, getFont(context));
            return;
        }
        getFontAsync(context, textPaint, fontCallback);
        // If the font was already resolved, getFontAsync has applied it. Otherwise the fallback is
        // applied until onFontRetrieved replaces it.
        if (this.fontResolved) {
            return;
        }
        applyTypeface(textPaint, this.resolvedTypeface);
    }

    public void applyTypeface(TextPaint textPaint, Typeface typeface) {
        textPaint.setTypeface(typeface);
        // Styles requested but not provided by the typeface are simulated
        int missingStyle = this.textStyle & (~typeface.getStyle());
        textPaint.setFakeBoldText((missingStyle & Typeface.BOLD) != 0);
        textPaint.setTextSkewX((missingStyle & Typeface.ITALIC) != 0 ? -0.25f : 0.0f);
        textPaint.setTextSize(this.textSize);
    }
}
