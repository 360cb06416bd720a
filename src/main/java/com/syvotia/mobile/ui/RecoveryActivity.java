/*
 * Copies recovery data for a range of numeric ids on a background thread. One button both starts
 * and stops the run. A RecoveryCopyTask reports back through a Handler on the main looper, whose
 * message codes update the status text and button label and clear copyTask when a run ends. The
 * button is enabled only when the "sku" extra equals the configured "sku.code" value.
 */
package com.syvotia.mobile.ui;

import app.download.SandboxFiles;
import app.download.RecoveryCopyTask;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvotia.mobile.R;

import core.AppConfig;
import core.Bootstrapper;

public class RecoveryActivity extends Activity
{
    private TextView pathText;
    private EditText startField;
    private EditText endField;
    private Button actionButton;
    private TextView statusText;
    private RecoveryCopyTask copyTask;
    private Handler handler;
    /**
     * Stays false when the intent has no extras, which leaves the action button disabled.
     */
    private boolean skuMatches;

    /**
     * A non-null copyTask marks a run in progress, so the same click stops it or starts a new one.
     */
    private void toggleCopy()
    {
        if(copyTask != null)
        {
            copyTask.stop();
            // Cleared at once rather than on the abort message, so the next click starts a fresh
            // run.
            copyTask = null;
        }
        else
        {
            int startId;
            int endId;
            try
            {
                startId = Integer.parseInt(startField.getText().toString());
                endId = Integer.parseInt(endField.getText().toString());
            }
            catch(NumberFormatException e)
            {
                // Empty or non-numeric fields start nothing.
                return;
            }
            // The handler is passed so the task can post status to the UI thread; the two ids go
            // through unchecked, so their order is left to the task.
            copyTask = new RecoveryCopyTask(handler, startId, endId);
            new Thread(copyTask).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before AppConfig is read on the next lines.
        Bootstrapper.init(this);
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            String sku = extras.getString("sku");
            // A missing "sku" extra gives null, and equals(null) is false, so the button stays
            // disabled.
            skuMatches = AppConfig.getInstance().getString("sku.code", "").equals(sku);
        }
        setContentView(R.layout.activity_recovery);
        SandboxFiles.getInstance().setContext(this);
        pathText = (TextView) findViewById(R.id.path_text);
        startField = (EditText) findViewById(R.id.start_id_field);
        endField = (EditText) findViewById(R.id.end_id_field);
        actionButton = (Button) findViewById(R.id.action_button);
        statusText = (TextView) findViewById(R.id.status_text);
        // getRecoveryDir is null while shared storage is unavailable
        pathText.setText(String.valueOf(SandboxFiles.getInstance().getRecoveryDir()));
        actionButton.setText("Start");
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleCopy();
            }
        });
        actionButton.setEnabled(skuMatches);
        // 'handler' intercepts messages from 'copyTask' and updates the UI
        handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Codes 2, 3 and 5 end a run (label back to Start, copyTask cleared), 1 marks a
                // start, and 4 carries progress, e.g. arg1 3 and arg2 10 show "COPY 3/10".
                switch(msg.what)
                {
                    // started
                    case 1:
                        statusText.setText("STARTED");
                        actionButton.setText("Stop");
                        break;
                    // aborted
                    case 3:
                        statusText.setText("ABORTED");
                        actionButton.setText("Start");
                        copyTask = null;
                        break;
                    // finished
                    case 2:
                        statusText.setText("FINISHED");
                        actionButton.setText("Start");
                        copyTask = null;
                        break;
                    // report carried in 'obj'
                    case 5:
                        statusText.setText(msg.obj.toString());
                        actionButton.setText("Start");
                        copyTask = null;
                        break;
                    // progress: copied / total
                    case 4:
                        statusText.setText("COPY " + msg.arg1 + "/" + msg.arg2);
                        break;
                    default:
                        statusText.setText("N/A");
                        break;
                }
            }
        };
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A run in progress does not outlive the screen.
        if(copyTask != null)
            copyTask.stop();
    }
}
