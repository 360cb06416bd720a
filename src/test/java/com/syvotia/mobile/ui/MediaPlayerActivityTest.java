/*
 * Checks MediaPlayerActivity in audio mode with no file. Pausing before play must leave the only
 * player released, and play must then finish the activity with RESULT_CANCELED. Every player
 * created is made strict, so any call in a wrong state fails the test.
 */
package com.syvotia.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.syvotia.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    @Test
    public void aPauseBeforePlayReleasesTheIdlePlayerAndPlayWithoutAFileCancels() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every player shadow in creation order, so players.get(0) is the one made during
        // setup.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // a call in a state the real player refuses throws
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
        // Only the mode is given, with no media file to play.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class).putExtra("extraMode", "audioMode");
        ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        controller.pause();
        // END is the released state, so pausing an idle player releases it rather than calling
        // pause on it.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // After resume, play finds no file and cancels.
        MediaPlayerActivity activity = controller.resume().get();
        activity.findViewById(R.id.play_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
