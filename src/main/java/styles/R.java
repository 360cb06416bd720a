package styles;

/**
 * Text appearance attributes, as declared by appcompat's resources.
 */
public final class R {

    public static final int[] TextAppearance = androidx.appcompat.R.styleable.TextAppearance;
    public static final int TextAppearance_android_textSize = androidx.appcompat.R.styleable.TextAppearance_android_textSize;
    public static final int TextAppearance_android_textColor = androidx.appcompat.R.styleable.TextAppearance_android_textColor;
    public static final int TextAppearance_android_textColorHint = androidx.appcompat.R.styleable.TextAppearance_android_textColorHint;
    public static final int TextAppearance_android_textColorLink = androidx.appcompat.R.styleable.TextAppearance_android_textColorLink;
    public static final int TextAppearance_android_textStyle = androidx.appcompat.R.styleable.TextAppearance_android_textStyle;
    public static final int TextAppearance_android_typeface = androidx.appcompat.R.styleable.TextAppearance_android_typeface;
    public static final int TextAppearance_fontFamily = androidx.appcompat.R.styleable.TextAppearance_fontFamily;
    public static final int TextAppearance_android_fontFamily = androidx.appcompat.R.styleable.TextAppearance_android_fontFamily;
    public static final int TextAppearance_textAllCaps = androidx.appcompat.R.styleable.TextAppearance_textAllCaps;
    public static final int TextAppearance_android_shadowColor = androidx.appcompat.R.styleable.TextAppearance_android_shadowColor;
    public static final int TextAppearance_android_shadowDx = androidx.appcompat.R.styleable.TextAppearance_android_shadowDx;
    public static final int TextAppearance_android_shadowDy = androidx.appcompat.R.styleable.TextAppearance_android_shadowDy;
    public static final int TextAppearance_android_shadowRadius = androidx.appcompat.R.styleable.TextAppearance_android_shadowRadius;

    private R() {
    }
}
