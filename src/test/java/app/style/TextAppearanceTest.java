/*
 * Tests TextAppearance built from the LibsTextAppearance style. That style's font cannot be
 * loaded, so the family named in the style is used with bold italic, and the result is cached. An
 * asynchronous load applies the same fallback to the paint at once, then reports failure through
 * the callback once the main looper runs. updateDrawState copies size, colour and shadow onto a
 * TextPaint. ResourceHelper must give back the TypedArray's own answer for attributes the style
 * lacks.
 */
package app.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.TextPaint;

import androidx.core.provider.FontsContractCompat;

import com.syvotia.mobile.R;

import fonts.FontLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextAppearanceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what the font loader reports. */
    static class Recorder implements FontLoader.FontCallback {
        final List<Object> events = new ArrayList<>();

        @Override
        public void onFontRetrieved(Typeface typeface) {
            events.add(typeface);
        }

        @Override
        public void onFontRequestFailed(int reason) {
            events.add(reason);
        }
    }

    @Test
    public void unloadableFontFallsBackToTheFamilyByNameAndIsCached() {
        TextAppearance appearance = new TextAppearance(context, R.style.LibsTextAppearance);

        Typeface typeface = appearance.getFont(context);

        assertEquals(Typeface.BOLD_ITALIC, typeface.getStyle());
        // The second call returns the same object, so the fallback is resolved once and kept.
        assertSame(typeface, appearance.getFont(context));
    }

    @Test
    public void asyncLoadReportsFailureThroughTheCallback() {
        TextAppearance appearance = new TextAppearance(context, R.style.LibsTextAppearance);
        TextPaint paint = new TextPaint();
        Recorder recorder = new Recorder();

        appearance.applyFont(context, paint, recorder);
        // The fallback is applied while the load is pending.
        assertEquals(Typeface.BOLD_ITALIC, paint.getTypeface().getStyle());
        // The recorder is read only after idling the main looper, so callbacks queued by the load
        // have run.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one event arrives: the load-error code. No typeface follows the fallback.
        assertEquals(List.of(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR), recorder.events);
    }

    @Test
    public void updateDrawStateAppliesSizeColourAndShadow() {
        TextAppearance appearance = new TextAppearance(context, R.style.LibsTextAppearance);
        TextPaint paint = new TextPaint();

        // A fresh recorder, since this call is judged only by what it sets on the paint.
        appearance.updateDrawState(context, paint, new Recorder());

        // Zero delta means the style's values must arrive exactly, with no rounding.
        assertEquals(20f, paint.getTextSize(), 0f);
        assertEquals(0xff112233, paint.getColor());
        assertEquals(3f, shadowOf(paint).getShadowRadius(), 0f);
        assertEquals(1.5f, shadowOf(paint).getShadowDx(), 0f);
        assertEquals(2.5f, shadowOf(paint).getShadowDy(), 0f);
        assertEquals(0xff445566, shadowOf(paint).getShadowColor());

        // Italic that the typeface lacks is faked by skewing.
        appearance.applyTypeface(paint, Typeface.DEFAULT);
        assertEquals(-0.25f, paint.getTextSkewX(), 0f);
    }

    @Test
    public void resourceHelperFallsBackToTheArraysOwnValues() {
        // The indexes used below are positions in appcompat's TextAppearance styleable that this
        // array was obtained for.
        TypedArray array = context.obtainStyledAttributes(R.style.LibsTextAppearance, androidx.appcompat.R.styleable.TextAppearance);

        // Absent attributes give what the array gives: nothing.
        int absent = androidx.appcompat.R.styleable.TextAppearance_textLocale;
        assertNull(ResourceHelper.resolveColorStateList(context, array, absent));
        assertNull(ResourceHelper.resolveDrawable(context, array, absent));
        assertNull(ResourceHelper.getTextAppearance(context, array, absent));
        // With the first index absent, selectAttribute falls through to the second index.
        assertEquals(androidx.appcompat.R.styleable.TextAppearance_android_fontFamily, ResourceHelper.selectAttribute(
                array, absent, androidx.appcompat.R.styleable.TextAppearance_android_fontFamily));
        // The array is returned to the pool here and must not be read afterwards.
        array.recycle();
    }
}
