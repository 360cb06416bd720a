package com.syvotia.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import app.download.FileItem;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import core.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class FileSelectorActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    @Before
    public void storage() throws Exception {
        root = tmp.newFolder("sd");
        new File(root, "docs").mkdir();
        new File(root, "docs/report.pdf").createNewFile();
        new File(root, "docs/sheet.xlsx").createNewFile();
        new File(root, "photo.png").createNewFile();
        new File(root, "notes.txt").createNewFile();
        new File(root, ".hidden").createNewFile();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Path.of(root.getPath()));
    }

    private static List<String> names(FileSelectorActivity a) {
        ListView list = a.findViewById(ViewIds.FILE_LIST);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void click(FileSelectorActivity a, String name) {
        ListView list = a.findViewById(ViewIds.FILE_LIST);
        int position = names(a).indexOf(name);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsFolderWalksInAndBackAndReturnsPickedFile() {
        FileSelectorActivity a = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        // dot files hidden, folders before files
        assertEquals(List.of("docs", "notes.txt", "photo.png"), names(a));

        click(a, "docs");
        assertEquals(List.of("report.pdf", "sheet.xlsx"), names(a));
        a.onBackPressed();
        assertEquals(List.of("docs", "notes.txt", "photo.png"), names(a));

        click(a, "docs");
        click(a, "report.pdf");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(new File(root, "docs/report.pdf").getPath(),
                shadowOf(a).getResultIntent().getStringExtra("filename"));
    }

    @Test
    public void nameAndTypeFiltersNarrowTheList() {
        FileSelectorActivity a = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        ((EditText) a.findViewById(ViewIds.FILE_NAME_INPUT)).setText("E");
        a.findViewById(ViewIds.CONFIRM_BUTTON).performClick();
        // case-insensitive substring of the name
        assertEquals(List.of("notes.txt"), names(a));
        ((EditText) a.findViewById(ViewIds.FILE_NAME_INPUT)).setText("");

        // the image type keeps folders and image files
        ((Spinner) a.findViewById(ViewIds.TYPE_SPINNER)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("docs", "photo.png"), names(a));
        click(a, "docs");
        assertEquals(List.of(), names(a));

        ((Spinner) a.findViewById(ViewIds.TYPE_SPINNER)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("report.pdf", "sheet.xlsx"), names(a));
    }

    @Test
    public void cancelAndBackAtTheStartGiveCanceled() {
        FileSelectorActivity a = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        a.findViewById(ViewIds.CANCEL_BUTTON).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(true, a.isFinishing());

        FileSelectorActivity b = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        b.onBackPressed();
        assertEquals(true, b.isFinishing());
    }
}
