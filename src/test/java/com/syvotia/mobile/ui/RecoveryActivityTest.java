package com.syvotia.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.download.SandboxFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import core.AppConfig;
import core.Bootstrapper;
import core.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class RecoveryActivityTest {

    private static RecoveryActivity start(String sku) {
        Context context = RuntimeEnvironment.getApplication();
        Bootstrapper.init(context);
        Intent intent = new Intent(context, RecoveryActivity.class).putExtra("sku", sku);
        return Robolectric.buildActivity(RecoveryActivity.class, intent).setup().get();
    }

    private static void write(String dir, String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(new File(context.getDir(dir, Context.MODE_PRIVATE), name))) {
            out.write(name.getBytes());
        }
    }

    @Test
    public void copiesTheCacheFilesOfTheRangeAndReportsProgress() throws Exception {
        write("webview", "w0");
        write("application", "a1");
        write("media", "m2");
        write("media", "m3");
        RecoveryActivity a = start(AppConfig.getInstance().getString("sku.code"));
        // an earlier run's file is cleared first
        File recovery = SandboxFiles.getInstance().getRecoveryDir();
        new File(recovery, "old").createNewFile();

        final List<String> shown = new ArrayList<>();
        TextView status = a.findViewById(ViewIds.status_text);
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        ((EditText) a.findViewById(ViewIds.start_id_field)).setText("1");
        ((EditText) a.findViewById(ViewIds.end_id_field)).setText("3");
        a.findViewById(ViewIds.action_button).performClick();
        for (int i = 0; i < 500 && !shown.contains("FINISHED"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Arrays.asList("STARTED", "COPY 1/4", "COPY 2/4", "FINISHED"), shown);
        List<String> copied = new ArrayList<>(Arrays.asList(recovery.list()));
        copied.sort(null);
        // index 1 and 2 of w0, a1 and the media files in listing order; "old" is gone
        assertEquals(2, copied.size());
        assertEquals("a1", copied.get(0));
        assertTrue(copied.get(1).startsWith("m"));
    }

    @Test
    public void anotherSkuLeavesTheButtonDisabled() {
        assertFalse(start("not-the-sku").findViewById(ViewIds.action_button).isEnabled());
    }
}
