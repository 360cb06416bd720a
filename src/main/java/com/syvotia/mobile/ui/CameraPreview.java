/*
 * Starts a camera preview or attaches a player's display only while the surface exists, which
 * surfaceReady tracks, so setCamera and setPlayer may be called before or after the surface is
 * created. The surface callbacks start, restart and stop the preview to follow the surface's life.
 */
package com.syvotia.mobile.ui;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * A surface that shows either a camera preview or a media player's video.
 * setCamera(null) stops the preview of the current camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String TAG = CameraPreview.class.getSimpleName();

    private Camera camera;
    private MediaPlayer player;
    private boolean surfaceReady;

    public CameraPreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera)
    {
        // Stops the earlier camera's preview only when a different camera, or null, replaces it.
        if(this.camera != null && this.camera != camera)
            this.camera.stopPreview();
        this.camera = camera;
        if(surfaceReady)
            startPreview();
    }

    public void setPlayer(MediaPlayer player)
    {
        this.player = player;
        if(surfaceReady && player != null)
            player.setDisplay(getHolder());
    }

    private void startPreview()
    {
        // A null camera means there is nothing to show; surfaceCreated and surfaceChanged may run
        // with no camera set.
        if(camera == null)
            return;
        try
        {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Camera preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        surfaceReady = true;
        startPreview();
        if(player != null)
            player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // The preview is restarted on the new surface
        if(camera != null)
        {
            // Stops the preview before setPreviewDisplay is called again on the changed surface.
            camera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Cleared first, so later setCamera or setPlayer calls wait for the next surfaceCreated
        // instead of drawing on a surface that is gone.
        surfaceReady = false;
        if(camera != null)
            camera.stopPreview();
        if(player != null)
            player.setDisplay(null);
    }
}
