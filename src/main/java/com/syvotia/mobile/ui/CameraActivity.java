/*
 * Opens the camera in onResume and releases it in onPause, so a picture can be taken only while
 * the activity is in front. The shutter writes the JPEG bytes to the requested path, then starts
 * the confirmation screen for a result. Its answer decides whether this activity finishes or stays
 * for another shot. A failure to open the camera or to write the file ends the activity with
 * RESULT_FIRST_USER.
 */
package com.syvotia.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.syvotia.mobile.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.download.ScreenSizeResolver;

/**
 * The in-app camera. The "size" (WIDTHxHEIGHT) and "quality" (H, N or L) extras choose the
 * picture size among the camera's; the shutter writes the JPEG to the "file" path and
 * PictureConfirmActivity shows it. Confirm returns RESULT_OK, cancel takes another picture,
 * back returns RESULT_CANCELED. A camera that cannot be opened returns RESULT_FIRST_USER.
 */
public class CameraActivity extends Activity
{
    private static final String TAG = CameraActivity.class.getSimpleName();
    private static final int CONFIRM_REQUEST_CODE = 1;

    private Camera camera;
    private CameraPreview preview;
    private String fileName;

    /**
     * Runs once the JPEG is ready; opening the stream truncates the file, so a retake replaces the
     * earlier picture.
     */
    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            try (FileOutputStream output = new FileOutputStream(fileName))
            {
                output.write(data);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Cannot write the picture", e);
                finishWithResult(Activity.RESULT_FIRST_USER);
                // Returning here keeps the confirmation screen from showing a picture that was not
                // saved.
                return;
            }
            Intent intent = new Intent(CameraActivity.this, PictureConfirmActivity.class);
            // Passes the same path under the key "image", not the picture bytes.
            intent.putExtra("image", fileName);
            startActivityForResult(intent, CONFIRM_REQUEST_CODE);
        }
    };

    private void finishWithResult(int resultCode)
    {
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        fileName = getIntent().getStringExtra("file");
        preview = (CameraPreview) findViewById(R.id.camera_preview);
        findViewById(R.id.shutter_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Covers the gap after onPause has released the camera or after opening it failed.
                if(camera != null)
                    camera.takePicture(null, null, jpegCallback);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Camera.open() returns null when there is no back-facing camera and throws
            // RuntimeException when the camera is busy or unavailable; both cases reach the finish
            // below.
            camera = Camera.open();
        }
        catch (RuntimeException e)
        {
            Log.e(TAG, "Cannot open the camera", e);
        }
        if(camera == null)
        {
            finishWithResult(Activity.RESULT_FIRST_USER);
            return;
        }
        // The supported picture size closest to the requested one
        Camera.Parameters parameters = camera.getParameters();
        List<ScreenSizeResolver.Size> sizes = new ArrayList<ScreenSizeResolver.Size>();
        for(Camera.Size size : parameters.getSupportedPictureSizes())
            sizes.add(new ScreenSizeResolver.Size(size.width, size.height));
        // "1024x768" is the default size string handed to the resolver along with the size and
        // quality extras.
        ScreenSizeResolver.Size size = ScreenSizeResolver.resolveSize(getIntent().getStringExtra("size"),
                getIntent().getStringExtra("quality"), "1024x768", sizes);
        parameters.setPictureSize(size.width, size.height);
        camera.setParameters(parameters);
        // Giving the camera to the view starts the preview at once if its surface exists, and
        // otherwise in surfaceCreated.
        preview.setCamera(camera);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(camera != null)
        {
            // The preview stops before release, because a camera can no longer be used once it is
            // released.
            preview.setCamera(null);
            camera.release();
            // Nulling the field disables the shutter until onResume opens the camera again.
            camera = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel the camera opened again in onResume previews for another picture
        if(requestCode == CONFIRM_REQUEST_CODE && resultCode == Activity.RESULT_OK)
            finishWithResult(Activity.RESULT_OK);
    }
}
