/*
 * Reads or writes an equipment NFC tag through foreground dispatch and returns the outcome as the
 * activity result. onCreate checks NFC through NfcManager and builds a PendingIntent that routes
 * tag intents back to this same activity. It also builds two filter sets: one matching a single
 * NDEF external type for reading, one matching any tag for writing. onResume enables dispatch with
 * the set chosen by writeMode and onPause disables it. onNewIntent then reads name and type into
 * result extras, or writes one record carrying equipId, and finishes.
 */
package com.syvotia.mobile.ui;

import app.download.NdefHelper;
import app.download.NfcManager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.syvotia.mobile.R;

import java.io.UnsupportedEncodingException;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class NfcActivity extends Activity
{
    private static final String TAG = NfcActivity.class.getSimpleName();
    // empty record content
    public static final byte[] EMPTY = new byte[0];

    private PendingIntent pendingIntent;
    private IntentFilter[] ndefFilters;
    private IntentFilter[] tagFilters;
    private boolean writeMode;
    private String equipId;
    private Button cancelButton;

    private void finishWithResult(int resultCode)
    {
        setResult(resultCode, getIntent());
        finish();
    }

    /**
     * Result codes: -5 when no "name" value is found, RESULT_OK otherwise; the values are put on
     * the launching intent, which finishWithResult returns.
     */
    private void readTag(Intent intent)
    {
        Log.i(TAG, "read");
        // parse NDEF content
        NdefMessage[] messages = NdefHelper.toNdefMessages(intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES));
        // 'name' is required
        String name = NdefHelper.getPayloadValue(messages, "name");
        if(name != null)
            getIntent().putExtra("equipName", name);
        if(name == null)
        {
            finishWithResult(-5);
        }
        else
        {
            // 'type' is optional
            String type = NdefHelper.getPayloadValue(messages, "type");
            if(type != null)
                getIntent().putExtra("equipType", type);
            finishWithResult(RESULT_OK);
        }
    }

    private void writeTag(Intent intent)
    {
        Log.i(TAG, "write");
        // The int returned by NdefHelper.writeTag is passed through unchanged as the activity
        // result code.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NdefMessage message = buildNdefMessage(equipId);
        int result = NdefHelper.writeTag(tag, message);
        finishWithResult(result);
    }

    // Build an NDEF message containing a single external type record
    // with an empty identifier and the equipId as payload.
    private NdefMessage buildNdefMessage(String equipId)
    {
        try
        {
            byte[] idPayload = EMPTY;
            // A null equipId writes an empty payload instead of failing.
            if(equipId != null)
                idPayload = equipId.getBytes("UTF-8");
            // This type string matches the data path of the read filter built in onCreate, so a
            // tag written here is picked up again in read mode.
            NdefRecord record = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE,
                    "fieldapp.example:equipment".getBytes("UTF-8"), EMPTY, idPayload);
            return new NdefMessage(new NdefRecord[]{ record });
        }
        catch(UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; it returns null.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration pNewConfiguration)
    {
        super.onConfigurationChanged(pNewConfiguration);
        Log.d(TAG, "onConfigurationChanged");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        NfcManager manager = NfcManager.getInstance(this);
        // Result code -2 means no NFC hardware, -3 means NFC is switched off.
        if(manager.isSupported())
        {
            if(! manager.isEnabled())
            {
                Log.i(TAG, "NFC is disabled");
                finishWithResult(-3);
            }
        }
        else
        {
            Log.i(TAG, "No NFC available");
            finishWithResult(-2);
        }
        // create the default UI containing only the 'cancel' button
        setContentView(R.layout.activity_nfc);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finishWithResult(RESULT_CANCELED);
            }
        });
        // construct the pending intent used by the foreground dispatch system
        int pendingFlags = 0;
        // The system fills tag extras into this intent when it fires, which needs a mutable
        // PendingIntent on newer releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingFlags = PendingIntent.FLAG_MUTABLE;
        // FLAG_ACTIVITY_SINGLE_TOP delivers each dispatched tag to onNewIntent of this running
        // instance instead of starting a new one.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), pendingFlags);
        // setup an intent filter for the equipment external type Ndef tag
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ndef.addDataScheme("vnd.android.nfc");
        ndef.addDataAuthority("ext", null);
        ndef.addDataPath("/fieldapp.example:equipment", PatternMatcher.PATTERN_LITERAL);
        ndefFilters = new IntentFilter[] { ndef };
        // setup an intent filter for writers
        tagFilters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED) };
        // get 'writeMode' from intent parameters
        writeMode = getIntent().getBooleanExtra("writeMode", false);
        equipId = getIntent().getStringExtra("equipId");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        Log.i(TAG, "newIntent");
        // The mode is fixed in onCreate from the "writeMode" extra, which defaults to reading.
        if(writeMode)
            writeTag(intent);
        else
            readTag(intent);
        finish();
    }

    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause");
        // Pairs with enableForeground in onResume, so tag dispatch goes to this activity only
        // while it is in the foreground.
        NfcManager.getInstance(this).disableForeground(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(TAG, "onResume");
        NfcManager manager = NfcManager.getInstance(this);
        // The tech list applies only in read mode; write mode passes null and lets the filter
        // alone decide.
        String[][] techList = new String[][] { new String[] { Ndef.class.getName() } };
        if(writeMode)
            manager.enableForeground(this, pendingIntent, tagFilters, null);
        else
            manager.enableForeground(this, pendingIntent, ndefFilters, techList);
    }
}
