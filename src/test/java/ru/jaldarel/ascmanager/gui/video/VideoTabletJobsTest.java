/*
 * Checks, on a tablet-sized configuration, that pressing video for rig 101 launches
 * CVideoTabletActivity. That activity first shows a live bitmap and then, after a switch to the
 * archive segment, plays the recorded playlist. The harness started before each test and stopped
 * after it provides the app process, and VideoScreen drives the rigs list and opens the activity.
 */
package ru.jaldarel.ascmanager.gui.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.VideoScreen.waitFor;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.thirdparty.touchview.TouchImageView;
import testsupport.AppHarness;
import testsupport.VideoScreen;

/** Issue 11 on a tablet: the rigs list opens CVideoTabletActivity, which plays like the phone screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class VideoTabletJobsTest {

    private AppHarness h;
    private VideoScreen screen;

    @Before
    public void setUp() throws Exception {
        h = AppHarness.start();
        screen = new VideoScreen(h);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void tabletPlaysLiveThenArchive() {
        // The sw600dp qualifier is what makes the rigs list pick the tablet activity here.
        Intent intent = screen.pressVideo(101);
        assertEquals(CVideoTabletActivity.class.getName(), intent.getComponent().getClassName());
        CVideoActivity video = screen.open(intent).get();
        assertTrue(video instanceof CVideoTabletActivity);

        TouchImageView image = video.findViewById(R.id.rtpw_image_view);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && image.getVisibility() == View.VISIBLE);

        video.findViewById(R.id.toolbar_segmentVideoArchive).performClick();
        ImageButton play = video.findViewById(R.id.plvpw_buttonPlayOrPause);
        // The play button showing the pause icon means playback has begun. The live widget is then
        // made invisible rather than gone, so it keeps its place in the layout.
        waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_player_pause_button);
        assertEquals(View.INVISIBLE, video.findViewById(R.id.video_realtimePlayerWidget).getVisibility());
    }
}
