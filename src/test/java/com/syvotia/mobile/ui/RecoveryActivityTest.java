/*
 * Covers RecoveryActivity started cold with AppConfig emptied. The button is enabled only for the
 * configured SKU. The chosen index range of files from the webview, application and media folders
 * is copied into the recovery folder, with each step shown as status text. Bad range input starts
 * nothing, and missing shared storage is reported.
 */
package com.syvotia.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.download.SandboxFiles;

import com.syvotia.mobile.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import core.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class RecoveryActivityTest {

    /** Opened from outside as the first screen of a fresh process: no settings loaded yet. */
    private static RecoveryActivity start(String sku) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the loaded flag and properties, so the activity must load the configuration
        // itself as a fresh process would.
        ReflectionHelpers.setField(AppConfig.getInstance(), "loaded", false);
        ((Properties) ReflectionHelpers.getField(AppConfig.getInstance(), "properties")).clear();
        Properties config = new Properties();
        // The same asset is read here only to learn the configured SKU for the default intent.
        try (InputStream in = context.getAssets().open("config.properties")) {
            config.load(in);
        }
        Intent intent = new Intent(context, RecoveryActivity.class).putExtra("sku", sku == null ? config.getProperty("sku.code") : sku);
        return Robolectric.buildActivity(RecoveryActivity.class, intent).setup().get();
    }

    @Test
    public void copiesTheCacheFilesOfTheRangeAndReportsProgress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String f : new String[] {"webview/w0", "application/a1", "media/m2", "media/m3"}) {
            // Puts one file in each of webview and application and two in media, four in all.
            new File(context.getDir(f.split("/")[0], 0), f.split("/")[1]).createNewFile();
        }
        RecoveryActivity a = start(null);
        File recovery = SandboxFiles.getInstance().getRecoveryDir();
        // A file left from an earlier run, which the copy is expected to remove.
        new File(recovery, "old").createNewFile();

        List<String> shown = new ArrayList<>();
        TextView status = a.findViewById(R.id.status_text);
        ((EditText) a.findViewById(R.id.start_id_field)).setText("1");
        ((EditText) a.findViewById(R.id.end_id_field)).setText("3");
        a.findViewById(R.id.action_button).performClick();
        // Allows up to 500 rounds of 10 ms, about five seconds, for the copy to finish.
        for (int i = 0; i < 500 && !shown.contains("FINISHED"); i++) {
            Thread.sleep(10);
            // one message at a time, so every status shown is seen
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                shown.add(status.getText().toString());
            }
        }

        // Start 1 and end 3 give exactly two copies, each counted against all four files.
        assertEquals(Arrays.asList("STARTED", "COPY 1/4", "COPY 2/4", "FINISHED"), shown);
        // index 1 and 2: a1 and the first media file listed; an earlier run's file is gone
        String[] copied = recovery.list();
        // Listing order is not fixed, so the names are sorted before checking.
        Arrays.sort(copied);
        assertEquals(2, copied.length);
        assertEquals("a1", copied[0]);
        // Either media file may come first in the listing, so only the prefix is checked.
        assertTrue(copied[1].startsWith("m"));
    }

    @Test
    public void onlyTheConfiguredSkuEnablesTheButton() throws IOException {
        assertTrue(start(null).findViewById(R.id.action_button).isEnabled());
        // Any other SKU leaves the button disabled.
        assertFalse(start("other").findViewById(R.id.action_button).isEnabled());
    }

    @Test
    public void emptyOrNonNumericFieldsStartNothing() throws IOException {
        RecoveryActivity a = start(null);
        TextView status = a.findViewById(R.id.status_text);
        String before = status.getText().toString();
        ((EditText) a.findViewById(R.id.start_id_field)).setText("1");
        ((EditText) a.findViewById(R.id.end_id_field)).setText("x");
        // A non-numeric end field makes the click do nothing, so the status text is unchanged
        // after the looper runs.
        a.findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, status.getText().toString());
    }

    @Test
    public void withoutSharedStorageTheCopyReportsIt() throws Exception {
        // Any state other than mounted makes shared storage unavailable for the copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        RecoveryActivity a = start(null);
        ((EditText) a.findViewById(R.id.start_id_field)).setText("0");
        ((EditText) a.findViewById(R.id.end_id_field)).setText("9");
        a.findViewById(R.id.action_button).performClick();
        TextView status = a.findViewById(R.id.status_text);
        // The pattern matches an empty status or STARTED, so the loop waits until a different
        // status appears, for up to about five seconds.
        for (int i = 0; i < 500 && status.getText().toString().matches("|STARTED"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Shared storage unavailable", status.getText().toString());
    }
}
