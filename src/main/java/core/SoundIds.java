package core;

import com.syvotia.mobile.R;

/**
 * Raw sound resources played by the device bridge.
 */
public final class SoundIds {
    public static final int chimes = R.raw.chimes;
    public static final int chord = R.raw.chord;
    public static final int ding = R.raw.ding;
    public static final int notify = R.raw.notify;
    public static final int tada = R.raw.tada;

    private SoundIds() {
    }
}
