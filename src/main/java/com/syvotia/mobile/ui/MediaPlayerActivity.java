/*
 * Plays the media file whose path arrives in the "file" extra and shows its position, its duration
 * and a seek bar, in audio mode or in video mode (where the camera preview view receives the
 * player). onResume builds an idle player. A play click calls startPlayback, which sets the data
 * source, prepares the player, starts it and schedules progressTask every 100 ms through a
 * handler. Completion or the stop button stops the updates, releases the player and finishes with
 * RESULT_OK. A player error or an I/O failure finishes with RESULT_CANCELED. onPause releases the
 * player.
 */
package com.syvotia.mobile.ui;

import app.download.TimeFormatter;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvotia.mobile.R;

import java.io.FileInputStream;
import java.io.IOException;

public class MediaPlayerActivity extends Activity
{
    public static final String TAG = MediaPlayerActivity.class.getSimpleName();

    private MediaPlayer mediaPlayer = null;
    private Button playButton;
    private Button stopButton;
    private TextView positionText;
    private TextView durationText;
    private SeekBar seekBar;
    private CameraPreview cameraPreview;
    private Handler handler;
    private boolean videoMode;

    /**
     * Sends back the launching intent itself as result data, so every extra the caller supplied is
     * returned with the result code.
     */
    private void finishWithResult(int resultCode)
    {
        setResult(resultCode, getIntent());
        finish();
    }

    private void setupPlayer()
    {
        // Leaves the player idle with listeners attached but no data source; startPlayback
        // supplies the source and prepares it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer player)
            {
                Log.i(TAG, "player is prepared");
            }
        });
        // the MediaPlayer is a state machine which may react on asynchronous
        // runtime errors by sending an 'onError' event
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra)
            {
                // releasePlayer also removes progressTask before nulling the player, so no later
                // tick reads from the released instance.
                releasePlayer();
                finishWithResult(RESULT_CANCELED);
                return true;
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
        {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
            {
                Log.i(TAG, "Video size : " + width + "x" + height);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer player)
            {
                Log.i(TAG, "completed");
                // stopProgressUpdates also releases the player, so the activity finishes holding
                // no player.
                stopProgressUpdates();
                finishWithResult(RESULT_OK);
            }
        });
    }

    /**
     * Can run more than once: after the first call mediaPlayer is null and only the callback
     * removal repeats.
     */
    private void releasePlayer()
    {
        if(handler != null)
            handler.removeCallbacks(progressTask);
        if(mediaPlayer != null)
        {
            // An idle, prepared or failed player has nothing to stop.
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void startPlayback()
    {
        try
        {
            // create a media player
            if(mediaPlayer == null)
                setupPlayer();
            // The path is opened here and handed over as a file descriptor rather than as a path
            // string.
            String fileName = getIntent().getStringExtra("file");
            if(fileName != null)
            {
                FileInputStream fis = new FileInputStream(fileName);
                try
                {
                    mediaPlayer.setDataSource(fis.getFD());
                }
                finally
                {
                    // The stream is closed once setDataSource has taken its descriptor, or failed.
                    fis.close();
                }
            }
            else
            {
                Log.e(TAG, "No file to read");
                // No data source was set, so the player is released directly and the screen closes
                // as cancelled.
                mediaPlayer.release();
                mediaPlayer = null;
                finishWithResult(RESULT_CANCELED);
                return;
            }
            // Done before prepare(), so in video mode the preview holds the player before it is
            // prepared and started.
            if(videoMode)
                cameraPreview.setPlayer(mediaPlayer);
            // enter the 'prepared' state
            mediaPlayer.prepare();
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            // create a handler which will update playback position
            handler = new Handler()
            {
            };
            positionText.setText(TimeFormatter.format(mediaPlayer.getCurrentPosition()));
            int duration = mediaPlayer.getDuration();
            durationText.setText(TimeFormatter.format(duration));
            // set player position duration in ms
            seekBar.setMax(duration);
            // start the player
            mediaPlayer.start();
            // start the progress bar
            startProgressUpdates();
        }
        catch (IOException e)
        {
            Log.e(TAG, "prepare failed.");
            e.printStackTrace();
            releasePlayer();
            finishWithResult(RESULT_CANCELED);
        }
    }

    private void stopAndFinish()
    {
        stopProgressUpdates();
        finishWithResult(RESULT_OK);
    }

    /**
     * Besides cancelling the ticks this releases the player, so mediaPlayer is null afterwards.
     */
    private void stopProgressUpdates()
    {
        handler.removeCallbacks(progressTask);
        releasePlayer();
    }

    /**
     * Called on the UI thread by progressTask every 100 ms while playback runs.
     */
    public void updateProgress()
    {
        int ms = mediaPlayer.getCurrentPosition();
        positionText.setText(TimeFormatter.format(ms));
        seekBar.setProgress(ms);
    }

    public void startProgressUpdates()
    {
        handler.postDelayed(progressTask, 100);
    }

    /**
     * Reposts itself after each update, giving a tick about every 100 ms until removeCallbacks
     * cancels it.
     */
    private Runnable progressTask = new Runnable()
    {
        public void run()
        {
            updateProgress();
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_play);
        playButton = (Button) findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startPlayback();
            }
        });
        stopButton = (Button) findViewById(R.id.stop_button);
        stopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                stopAndFinish();
            }
        });
        // Only play shows at first; startPlayback hides it and shows stop.
        stopButton.setVisibility(View.GONE);
        positionText = (TextView) findViewById(R.id.position);
        durationText = (TextView) findViewById(R.id.duration);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        cameraPreview = (CameraPreview) findViewById(R.id.camera_preview);
        playButton.setVisibility(View.VISIBLE);
        // Video mode is chosen only when the "extraMode" extra equals "videoMode"; any other value
        // hides the preview and plays as audio.
        videoMode = getIntent().getStringExtra("extraMode").equals("videoMode");
        if(!videoMode)
            cameraPreview.setVisibility(View.GONE);
        Button rotateButton = (Button) findViewById(R.id.rotate_button);
        rotateButton.setVisibility(View.VISIBLE);
        rotateButton.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause");
        // The camera is detached and the player released; onResume then builds a fresh idle player
        // with no data source.
        cameraPreview.setCamera(null);
        releasePlayer();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");
        // Runs on first start and after onPause released the player.
        if(mediaPlayer == null)
            setupPlayer();
        if(videoMode)
            cameraPreview.setPlayer(mediaPlayer);
    }
}
