package core;

import com.syvotia.mobile.R;

/**
 * Layout ids of the app's screens.
 */
public final class ActivityLayout {
    public static final int main = R.layout.main;
    public static final int DOWNLOAD = R.layout.download;
    public static final int FILE_SELECTOR = R.layout.file_selector;
    public static final int FILE_ITEM = R.layout.file_item;
    public static final int LOCATION = R.layout.location;
    public static final int activity_play = R.layout.activity_play;
    public static final int activity_nfc = R.layout.activity_nfc;
    public static final int activity_picture_confirm = R.layout.activity_picture_confirm;
    public static final int activity_recovery = R.layout.activity_recovery;
    public static final int activity_signature = R.layout.activity_signature;
    public static final int activity_camera = R.layout.activity_camera;

    private ActivityLayout() {
    }
}
