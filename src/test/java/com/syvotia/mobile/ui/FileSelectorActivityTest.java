/*
 * Checks FileSelectorActivity over a temporary tree set up as mounted external storage. The
 * listing hides dot files and puts folders first. Clicking a folder walks into it, back walks out,
 * and clicking a file returns its path as the "filename" extra. The name filter and the type
 * spinner narrow the listing, and folders survive the type filter.
 */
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

import com.syvotia.mobile.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileSelectorActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileSelectorActivity a;

    private FileSelectorActivity start() throws Exception {
        File root = tmp.getRoot();
        // Builds docs with two files, two files at the root, and a dot file that must stay hidden.
        for (String name : new String[] {"docs/report.pdf", "docs/sheet.xlsx", "photo.png", "notes.txt", ".hidden"}) {
            new File(root, name).getParentFile().mkdirs();
            new File(root, name).createNewFile();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Points external storage at the temp root so the activity lists it.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        return a = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
    }

    private List<String> names() {
        ListView list = a.findViewById(R.id.file_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Reads names from the adapter's FileItem objects, in displayed order.
            names.add(((FileItem) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private void click(String name) {
        int position = names().indexOf(name);
        ((ListView) a.findViewById(R.id.file_list)).performItemClick(null, position, position);
    }

    private void select(int type) {
        // a real spinner hands the selected view to the listener, which reads it
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((Spinner) a.findViewById(R.id.type_spinner)).setSelection(type);
        // Selection is delivered through a posted callback, so the looper runs briefly before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void listsWalksInAndBackAndReturnsThePickedFile() throws Exception {
        start();
        // dot files hidden, folders first
        assertEquals(List.of("docs", "notes.txt", "photo.png"), names());
        click("docs");
        assertEquals(List.of("report.pdf", "sheet.xlsx"), names());
        // Back from a subfolder returns to its parent listing rather than closing the activity.
        a.onBackPressed();
        assertEquals(List.of("docs", "notes.txt", "photo.png"), names());
        click("docs");
        click("report.pdf");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(tmp.getRoot() + "/docs/report.pdf", shadowOf(a).getResultIntent().getStringExtra("filename"));
    }

    @Test
    public void nameAndTypeFilters() throws Exception {
        start();
        ((EditText) a.findViewById(R.id.file_name_input)).setText("E");
        // "E" matches only notes.txt, so the filter ignores case and also hides the folder docs.
        a.findViewById(R.id.confirm_button).performClick();
        assertEquals(List.of("notes.txt"), names());
        ((EditText) a.findViewById(R.id.file_name_input)).setText("");
        select(1);
        // Type 1 keeps the folder and photo.png and drops notes.txt.
        assertEquals(List.of("docs", "photo.png"), names());
        click("docs");
        assertEquals(List.of(), names());
        new File(tmp.getRoot(), "docs/minutes.v2.docx").createNewFile(); // the last dot starts the extension
        select(2);
        // The file created after entering docs shows on the next refresh, and type 2 lists it with
        // the other two documents, sorted by name.
        assertEquals(List.of("minutes.v2.docx", "report.pdf", "sheet.xlsx"), names());
    }
}
