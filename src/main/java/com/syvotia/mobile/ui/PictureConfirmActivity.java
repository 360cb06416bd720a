/*
 * Shows the picture named by the "image" extra in landscape and returns RESULT_OK or
 * RESULT_CANCELED, with the launching intent as result data.
 */
package com.syvotia.mobile.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.syvotia.mobile.R;

public class PictureConfirmActivity extends Activity
{
    private Button confirmButton;
    private Button cancelButton;
    private ImageView pictureView;

    private void finishWithResult(int resultCode)
    {
        setResult(resultCode, getIntent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String fileName = getIntent().getStringExtra("image");
        setContentView(R.layout.activity_picture_confirm);
        // Landscape is requested after the layout is set, which can recreate the activity while
        // the device is held in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finishWithResult(Activity.RESULT_OK);
            }
        });
        cancelButton = (Button) findViewById(R.id.picture_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });
        pictureView = (ImageView) findViewById(R.id.picture_preview);
        // Without an "image" extra the preview stays empty; decodeFile returns null for a file it
        // cannot read, which leaves the view blank.
        if(fileName != null)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(fileName);
            pictureView.setImageBitmap(bitmap);
        }
    }
}
