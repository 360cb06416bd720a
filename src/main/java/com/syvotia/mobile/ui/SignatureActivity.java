/*
 * Shows a SignatureView either for drawing or read-only, preloading strokes from the "points"
 * extra. Save puts the view's serialized points into "points" and returns RESULT_OK; cancel and
 * close return RESULT_CANCELED; all return the launching intent.
 */
package com.syvotia.mobile.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.syvotia.mobile.R;

public class SignatureActivity extends Activity
{
    private static final String TAG = SignatureActivity.class.getSimpleName();

    private SignatureView signatureView;
    private Button clearButton;
    private Button saveButton;
    private Button cancelButton;
    private Button closeButton;

    private void finishWithResult(int resultCode)
    {
        setResult(resultCode, getIntent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_signature);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // initialize internal views
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // toPointString simplifies each stroke in place before serializing it, so the
                // saved string can hold fewer points than were drawn.
                getIntent().putExtra("points", signatureView.toPointString());
                finishWithResult(Activity.RESULT_OK);
            }
        });
        clearButton = (Button) findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signatureView.clearStrokes();
            }
        });
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });
        closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });
        // get internal view for signature drawing
        signatureView = (SignatureView)findViewById(R.id.signature_view);
        String points = getIntent().getStringExtra("points");
        if(points != null)
            signatureView.setPoints(points);
        // show value of 'readonly' field
        boolean readonly = getIntent().getBooleanExtra("readonly", true);
        signatureView.setReadOnly(readonly);
        // Editable mode shows clear, cancel and save; read-only mode shows only close.
        clearButton.setVisibility(readonly ? View.GONE : View.VISIBLE);
        closeButton.setVisibility(readonly ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(readonly ? View.GONE : View.VISIBLE);
        saveButton.setVisibility(readonly ? View.GONE : View.VISIBLE);
    }
}
