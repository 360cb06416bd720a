package core;

import com.syvotia.mobile.R;

/**
 * View ids looked up by the app's screens.
 */
public final class ViewIds {
    public static final int webview = R.id.webview;
    public static final int PREFIX_INPUT = R.id.prefix_input;
    public static final int SUFFIX_INPUT = R.id.suffix_input;
    public static final int SUBMIT_BUTTON = R.id.submit_button;
    public static final int FILE_NAME_INPUT = R.id.file_name_input;
    public static final int CONFIRM_BUTTON = R.id.confirm_button;
    public static final int PATH_VIEW = R.id.path_view;
    public static final int PATH_SCROLL = R.id.path_scroll;
    public static final int CANCEL_BUTTON = R.id.cancel_button;
    public static final int TYPE_SPINNER = R.id.type_spinner;
    public static final int FILE_LIST = R.id.file_list;
    public static final int file_icon = R.id.file_icon;
    public static final int file_name = R.id.file_name;
    public static final int play_button = R.id.play_button;
    public static final int stop_button = R.id.stop_button;
    public static final int position = R.id.position;
    public static final int duration = R.id.duration;
    public static final int seek_bar = R.id.seek_bar;
    public static final int camera_preview = R.id.camera_preview;
    public static final int shutter_button = R.id.shutter_button;
    public static final int rotate_button = R.id.rotate_button;
    public static final int save_button = R.id.save_button;
    public static final int clear_button = R.id.clear_button;
    public static final int cancel_button = R.id.cancel_button;
    public static final int close_button = R.id.close_button;
    public static final int signature_view = R.id.signature_view;
    public static final int path_text = R.id.path_text;
    public static final int start_id_field = R.id.start_id_field;
    public static final int end_id_field = R.id.end_id_field;
    public static final int action_button = R.id.action_button;
    public static final int status_text = R.id.status_text;
    public static final int confirm_button = R.id.confirm_button;
    public static final int picture_cancel_button = R.id.picture_cancel_button;
    public static final int picture_preview = R.id.picture_preview;

    private ViewIds() {
    }
}
