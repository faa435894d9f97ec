/*
 * Runs the phone video screen end to end. Each test signs in through AppHarness and uses
 * VideoScreen to press a rig's video button and open CVideoActivity, then drives the live camera
 * widget, the camera spinner, and the archive playlist player with its controls. The server's
 * DataSet is changed while the screen runs (camera online flags, interval, names, archive days),
 * so the tests see how the screen reacts to those changes. The screen works on timers, so checks
 * rely on waitFor polling and VideoScreen.pass. lastFragment and openArchiveAt work out from the
 * server's recording rules which day and second hold video, so expected slider values follow from
 * the data.
 */
package ru.jaldarel.ascmanager.gui.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.VideoScreen.waitFor;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.ui.icon.IconRenderer;
import app.ui4.CustomDatePickerDialog;
import app.ui4.DateSelection;
import app.util.DateUtils;
import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.video.common.CZoomableVideoView;
import ru.jaldarel.ascmanager.gui.video.playlist_player.CPlaylistVideoPlayerWidget;
import ru.jaldarel.ascmanager.gui.video.playlist_player.auxs.CTimeSlider;
import ru.jaldarel.ascmanager.thirdparty.touchview.TouchImageView;
import server.DataSet;
import streams.MediaStreamStatus;
import testsupport.AppHarness;
import testsupport.VideoScreen;

/** Issue 11, the video jobs on a phone, from a login to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

    /**
     * Both are created fresh for every test. screen wraps the harness to reach the rigs list and
     * the video screen.
     */
    protected AppHarness h;
    protected VideoScreen screen;

    @Before
    public void setUp() throws Exception {
        h = AppHarness.start();
        screen = new VideoScreen(h);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    private DataSet.Camera camera(int rigId, int cameraId) {
        DataSet data = h.server.getData();
        return data.findCamera(data.findRig(rigId), cameraId);
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /** The camera menu: the spinner in the toolbar's action menu, once it lists the cameras. */
    private static Spinner cameraMenu(CVideoActivity video, int count) {
        // A one-element array lets the lambda keep the spinner it found. The wait lasts until the
        // spinner exists and its adapter holds count entries.
        final Spinner[] menu = new Spinner[1];
        waitFor(() -> (menu[0] = AppHarness.find(video.findViewById(R.id.video_tool_bar), Spinner.class)) != null
                && menu[0].getAdapter() != null && menu[0].getAdapter().getCount() == count);
        return menu[0];
    }

    /** The colour of the ● in the camera menu's collapsed row. */
    private static int bulletColor(Spinner menu, int position) {
        TextView row = (TextView) menu.getAdapter().getView(position, null, menu);
        Spanned text = (Spanned) row.getText();
        // The bullet is the row's first character, so the span over 0..1 carries its colour.
        return text.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    private static int iconOf(ImageButton button) {
        // Icons are compared by the resource id the drawable was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void switchTo(CVideoActivity video, int segment) {
        video.findViewById(segment).performClick();
        AppHarness.idle();
    }

    /** Start of the last day the stand-in holds video of the rig's camera, and of its last fragment. */
    private long[] lastFragment(int rigId, int cameraId) {
        DataSet.Rig rig = h.server.getData().findRig(rigId);
        DataSet.Camera cam = camera(rigId, cameraId);
        long now = System.currentTimeMillis() / 1000L;
        // The outer loop starts at today's start and steps back one day at a time, since dayStart
        // of a day's start minus one second is the previous day's start. The inner loop steps from
        // recordFrom by the fragment length until recordTo or now, and keeps the last start whose
        // fragment has a positive duration. The result is the day start and that fragment's offset
        // within the day. Some day must hold video, because the outer loop has no other exit.
        for (long day = DataSet.dayStart(now); ; day = DataSet.dayStart(day - 1)) {
            long last = -1;
            for (long s = day + cam.recordFrom; s < day + cam.recordTo && s <= now; s += cam.fragment)
                if (DataSet.fragmentDuration(rig, cam, s, now) > 0)
                    last = s;
            if (last >= 0)
                return new long[]{day, last - day};
        }
    }

    /** The archive as rig details opens it: the rig, a past archive day and a second of that day. */
    private CVideoActivity openArchiveAt(int rigId, int second) {
        Intent intent = screen.pressVideo(rigId);
        // Starting from the day before the last day with video and stepping back to a day hasDay
        // accepts opens the archive on a past day rather than the current one.
        long day = DataSet.dayStart(lastFragment(rigId, 1)[0] - 1);
        while (!DataSet.hasDay(h.server.getData().findRig(rigId), day, System.currentTimeMillis() / 1000L))
            day = DataSet.dayStart(day - 1);
        // The extra carries the chosen day as a midnight Calendar and the second within that day
        // to start from.
        intent.putExtra("rigs_video_archive_show_info",
                new DateSelection(DateUtils.toMidnightCalendarFromMillis(day * 1000L), second));
        return screen.open(intent).get();
    }

    private static CTimeSlider slider(CVideoActivity video) {
        return video.findViewById(R.id.plvpw_timeSlider);
    }

    private static boolean near(int value, int expected) {
        // Accepts values from expected up to 5 s past it, which allows for playback moving on
        // between the seek and the check.
        return value >= expected && value <= expected + 5;
    }

    /** Job 1: a live MJPEG camera plays through VlcPlayer; an unreachable one shows offline and its button retries. */
    @Test
    public void liveCameraOfflineThenRetryPlays() {
        camera(102, 1).online = false;    // listed online at login, the stream is gone now
        CVideoActivity video = screen.openRig(102);
        View offline = video.findViewById(R.id.rtpw_textViewCameraIsNA);
        View retry = video.findViewById(R.id.rtpw_buttonTryToConnect);
        waitFor(() -> shown(offline) && shown(retry));
        Spinner menu = cameraMenu(video, 1);
        // The camera is listed online at login, so the offline bullet colour must come from the
        // failed connection.
        assertEquals(IconRenderer.getStatusColor(MediaStreamStatus.eMediaStreamStatusOffline), bulletColor(menu, 0));

        camera(102, 1).online = true;
        // The retry connects again, and the bullet turning to the online colour shows the stream
        // is back.
        retry.performClick();
        waitFor(() -> bulletColor(menu, 0) == IconRenderer.getStatusColor(MediaStreamStatus.eMediaStreamStatusOnline));
        assertTrue(shown(video.findViewById(R.id.rtpw_video_view)));
        assertFalse(shown(offline));
        assertFalse(shown(retry));
        assertFalse(shown(video.findViewById(R.id.rtpw_activityIndicatorCameraDataLoading)));
    }

    /** Job 2: JPEG camera frames over HTTP (Basic auth) into the zoomable image, refreshed; "no signal" shows offline. */
    @Test
    public void jpegCameraShowsSnapshotsThenOffline() {
        camera(101, 1).interval = 1500;
        CVideoActivity video = screen.openRig(101);
        TouchImageView image = video.findViewById(R.id.rtpw_image_view);
        View offline = video.findViewById(R.id.rtpw_textViewCameraIsNA);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && shown(image));
        // refreshed at the camera's interval, not rounded up to whole seconds
        long start = 0;
        // The test waits for four drawable changes and starts the clock at the first, so three
        // refresh gaps are measured. With a 1500 ms interval the mean gap must fall between 1300
        // and 1800 ms, which a refresh rounded up to 2 s would fail.
        for (int i = 0; i <= 3; i++) {
            Object shownNow = image.getDrawable();
            waitFor(() -> image.getDrawable() != shownNow, 5000);
            if (i == 0)
                start = System.currentTimeMillis();
        }
        long gap = (System.currentTimeMillis() - start) / 3;
        assertTrue("gap " + gap, gap > 1300 && gap < 1800);
        assertFalse(shown(offline));

        camera(101, 1).online = false;    // the server answers HEAD with X-Nosignal: yes
        waitFor(() -> shown(offline) && shown(video.findViewById(R.id.rtpw_buttonTryToConnect)));
        // When the camera goes offline, the last frame stays on screen dimmed to 0.3 alpha rather
        // than removed.
        assertEquals(0.3f, image.getAlpha(), 0.01f);

        cameraMenu(video, 2).setSelection(1);   // Mud pumps: listed offline, so only a forced try connects
        waitFor(() -> shown(offline) && image.getVisibility() != View.VISIBLE);
        camera(101, 2).online = true;     // the camera behind Basic auth
        video.findViewById(R.id.rtpw_buttonTryToConnect).performClick();
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && shown(image) && !shown(offline));
    }

    /** Job 3: the toolbar spinner lists the rig's cameras with their states; the choice is kept per rig. */
    @Test
    public void cameraChoiceIsKeptPerRig() {
        ActivityController<? extends CVideoActivity> c = screen.open(screen.pressVideo(101));
        Spinner cameras = cameraMenu(c.get(), 2);
        // Each entry is the bullet and the camera name, then a line with the rig, the camera name
        // and its stream type.
        assertEquals("\u25CF Drill floor\nRig 101, Drill floor (JPEG)", cameras.getAdapter().getItem(0));
        assertEquals(IconRenderer.getStatusColor(MediaStreamStatus.eMediaStreamStatusOffline), bulletColor(cameras, 1));

        cameras.setSelection(1);
        // The offline camera shows its offline text without connecting.
        waitFor(() -> shown(c.get().findViewById(R.id.rtpw_textViewCameraIsNA)));

        // After going back, rig 101 reopens on its second camera, while rig 102, which was never
        // changed, opens on its first.
        screen.backToRigsList(c);
        assertEquals(1, cameraMenu(screen.openRig(101), 2).getSelectedItemPosition());
        screen.rigsList.restart().resume();
        assertEquals(0, cameraMenu(screen.openRig(102), 1).getSelectedItemPosition());
    }

    /** Job 4: switching between live and archive keeps the channel. */
    @Test
    public void modeSwitchKeepsTheChannel() {
        CVideoActivity video = screen.openRig(101);
        cameraMenu(video, 2).setSelection(1);
        waitFor(() -> shown(video.findViewById(R.id.rtpw_textViewCameraIsNA)));
        VideoScreen.pass(1500);   // the last archive day, loaded while live

        switchTo(video, R.id.toolbar_segmentVideoArchive);
        CPlaylistVideoPlayerWidget archive = video.findViewById(R.id.video_playlistVideoPlayerWidget);
        waitFor(() -> shown(archive));
        Spinner channels = cameraMenu(video, 2);
        // In the archive the spinner lists bare camera names, with no bullet, and the chosen
        // channel is still the second camera.
        assertEquals("Mud pumps", channels.getAdapter().getItem(channels.getSelectedItemPosition()));

        switchTo(video, R.id.toolbar_segmentRealtime);
        // Going back to live keeps the second camera selected.
        assertEquals(1, cameraMenu(video, 2).getSelectedItemPosition());
        assertFalse(shown(archive));
    }

    /** Job 5: the archive of the last day, from the last fragment, and a date picker offering archive days only. */
    @Test
    public void archivePlaysTheLastDayAndOffersArchiveDays() {
        long[] last = lastFragment(101, 1);
        CVideoActivity video = screen.openRig(101);
        switchTo(video, R.id.toolbar_segmentVideoArchive);
        ImageButton play = video.findViewById(R.id.plvpw_buttonPlayOrPause);
        waitFor(() -> iconOf(play) == R.drawable.ic_player_pause_button);
        // The slider counts seconds within the day, so right after opening it stands near the last
        // fragment's offset.
        assertTrue(near(slider(video).getValue(), (int) last[1]));
        assertEquals(DateUtils.formatDate(DateUtils.toMidnightCalendarFromMillis(last[0] * 1000L), 3),
                ((TextView) video.findViewById(R.id.plvpw_textViewDate)).getText().toString());

        video.findViewById(R.id.plvpw_buttonSelectDate).performClick();
        AppHarness.idle();
        CustomDatePickerDialog picker = (CustomDatePickerDialog) video.getFragmentManager().findFragmentByTag("DatePickerDialog");
        DataSet.Rig rig = h.server.getData().findRig(101);
        long now = System.currentTimeMillis() / 1000L;
        // Checks each day from 20 days back to one day ahead: a day is offered only if the server
        // holds video for it.
        for (long day = DataSet.dayStart(now - 20 * 86400L); day <= now + 86400; day = DataSet.nextDay(day)) {
            Calendar c = DateUtils.toMidnightCalendarFromMillis(day * 1000L);
            boolean offered = !picker.isOutOfRange(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            assertEquals("day " + day, DataSet.hasDay(rig, day, now), offered);
        }
    }

    /** Job 5 from rig details: the asked second of the asked day, then the fragments in order. */
    @Test
    public void archiveFromRigDetailsPlaysFromTheAskedSecondOn() {
        // This plays across a fragment boundary, so the second wait allows up to 10 s.
        CVideoActivity video = openArchiveAt(101, 4495);       // 5 s before the end of the 01:00 fragment
        waitFor(() -> near(slider(video).getValue(), 4495));
        waitFor(() -> near(slider(video).getValue(), 4500), 10000);   // the 01:15 fragment follows
    }

    /** Job 6: play/pause, back and forward 30 s, previous and next fragment. */
    @Test
    public void playbackControls() {
        CVideoActivity video = openArchiveAt(101, 40000);
        ImageButton play = video.findViewById(R.id.plvpw_buttonPlayOrPause);
        CTimeSlider slider = slider(video);
        waitFor(() -> near(slider.getValue(), 40000));

        // Forward 30 s moves from 40000 to 40030 and backward returns to 40000. Skip next and skip
        // previous then land on the starts of the neighbouring fragments as the server's data
        // places them.
        video.findViewById(R.id.plvpw_buttonForward).performClick();
        VideoScreen.pass(300);    // the seek follows 100 ms after the last tap
        waitFor(() -> near(slider.getValue(), 40030));
        video.findViewById(R.id.plvpw_buttonBackward).performClick();
        VideoScreen.pass(300);
        waitFor(() -> near(slider.getValue(), 40000));
        video.findViewById(R.id.plvpw_buttonSkipNext).performClick();
        waitFor(() -> near(slider.getValue(), 40500));
        video.findViewById(R.id.plvpw_buttonSkipPrev).performClick();
        waitFor(() -> near(slider.getValue(), 39600));

        play.performClick();
        waitFor(() -> iconOf(play) == R.drawable.ic_player_play_button);
        // While paused, the slider must not move over 600 ms.
        int paused = slider.getValue();
        VideoScreen.pass(600);
        assertEquals(paused, slider.getValue());
        play.performClick();
        waitFor(() -> iconOf(play) == R.drawable.ic_player_pause_button && slider.getValue() > paused);

        // the floating time label shows only while the thumb is dragged, with the time at the thumb
        TextView label = video.findViewById(R.id.plvpw_timeLabel);
        assertFalse(shown(label));
        // A press at 100 px and two moves to 130 px make the slider see a drag.
        touch(slider, MotionEvent.ACTION_DOWN, 100);
        touch(slider, MotionEvent.ACTION_MOVE, 110);
        touch(slider, MotionEvent.ACTION_MOVE, 130);
        assertTrue(shown(label));
        // While dragging, the floating label matches the time text under the player.
        assertEquals(((TextView) video.findViewById(R.id.plvpw_textViewTime)).getText().toString(), label.getText().toString());
        assertFalse(label.getText().toString().isEmpty());
        touch(slider, MotionEvent.ACTION_UP, 130);
        assertFalse(shown(label));
    }

    private static void touch(View view, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Events go to the slider's vertical middle with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, view.getHeight() / 2f, 0));
    }

    /** Job 7: the qualities of the stream, the lowest first; a choice keeps the time and is kept. */
    @Test
    public void qualityMenu() {
        ActivityController<? extends CVideoActivity> c = screen.open(screen.pressVideo(101));
        VideoScreen.pass(1500);   // the last archive day, loaded while live: no second load drops the choice
        switchTo(c.get(), R.id.toolbar_segmentVideoArchive);
        Spinner quality = c.get().findViewById(R.id.plvpw_videoQualitySpinner);
        ImageButton play = c.get().findViewById(R.id.plvpw_buttonPlayOrPause);
        waitFor(() -> iconOf(play) == R.drawable.ic_player_pause_button);
        assertEquals(2, quality.getAdapter().getCount());
        assertEquals("320x240", quality.getSelectedItem());

        int time = slider(c.get()).getValue();
        quality.setSelection(0);
        waitFor(() -> iconOf(play) == R.drawable.ic_player_pause_button && near(slider(c.get()).getValue(), time));

        screen.backToRigsList(c);
        CVideoActivity again = screen.openRig(101);   // opens in the archive, the mode last used
        Spinner quality2 = again.findViewById(R.id.plvpw_videoQualitySpinner);
        waitFor(() -> quality2.getAdapter().getCount() == 2);
        assertEquals("640x480", quality2.getSelectedItem());
    }

    private static void tap(View view, long downAt) {
        // One tap is a press and a release 50 ms later at the view's centre. Two taps 150 ms apart
        // form a double tap.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Job 8: zoom 1-4x, a double tap zooms in to 2.5x and back, only while the video plays. */
    @Test
    public void doubleTapZooms() {
        CVideoActivity video = openArchiveAt(101, 40000);
        CZoomableVideoView view = video.findViewById(R.id.plvpw_video_view);
        waitFor(() -> near(slider(video).getValue(), 40000));
        long t = SystemClock.uptimeMillis();
        tap(view, t);
        tap(view, t + 150);
        // Half a second of idling lets the zoom settle before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2.5f, view.getZoom(), 0.01f);
        assertEquals(4f, view.getMaxZoom(), 0f);

        t = SystemClock.uptimeMillis();
        tap(view, t);
        tap(view, t + 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, view.getZoom(), 0.01f);
    }

    /** Job 8: on a phone in landscape the controls hide after a new playlist and a tap brings them back. */
    @Test
    @Config(qualifiers = "land")
    public void tapShowsHiddenControls() {
        CVideoActivity video = openArchiveAt(101, 40000);
        CZoomableVideoView view = video.findViewById(R.id.plvpw_video_view);
        View buttons = video.findViewById(R.id.plvpw_mainButtonsHolder);
        // In landscape the controls hide on their own after a new playlist, so the test waits for
        // both the seek and the hiding.
        waitFor(() -> near(slider(video).getValue(), 40000) && !shown(buttons));
        tap(view, SystemClock.uptimeMillis());
        // The 400 ms of idling lets the controls come back after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(shown(buttons));
    }

    /** Job 9: the live list and the archive days are re-read every 60 s, today's new fragments fetched every 120 s. */
    @Test
    public void refreshesTheLiveListArchiveDaysAndTodaysFragments() throws Exception {
        long second;   // today must hold a few fragments and stay today for the test's three minutes
        // Waits in 10 s steps until the second of the day is at least 360, so fragments starting
        // 300 s back fall within today, and at least 240 s before midnight, so the day does not
        // change during the test.
        while ((second = System.currentTimeMillis() / 1000L % 86400) < 360 || second > 86400 - 240)
            Thread.sleep(10000);
        DataSet.Camera cam = camera(102, 1);
        // With 60 s fragments recorded from 300 s ago, today already holds about five fragments
        // and gains one each minute.
        cam.fragment = 60;
        cam.recordFrom = (int) second - 300;
        CVideoActivity video = screen.openRig(102);
        cameraMenu(video, 1);

        // The name and archive days change after the screen has opened, so only the periodic
        // re-read can show them. The 90 s wait covers one 60 s refresh.
        cam.name = "Rotary table";
        h.server.getData().findRig(102).archiveDays = 40;
        Spinner menu = cameraMenu(video, 1);
        waitFor(() -> menu.getAdapter().getItem(0).toString().startsWith("\u25CF Rotary table"), 90000);
        VideoScreen.pass(1000);   // the video days, asked with the list

        switchTo(video, R.id.toolbar_segmentVideoArchive);
        ImageButton play = video.findViewById(R.id.plvpw_buttonPlayOrPause);
        waitFor(() -> iconOf(play) == R.drawable.ic_player_pause_button);
        video.findViewById(R.id.plvpw_buttonSelectDate).performClick();
        AppHarness.idle();
        CustomDatePickerDialog picker = (CustomDatePickerDialog) video.getFragmentManager().findFragmentByTag("DatePickerDialog");
        // A day 35 days back lies within the new 40 archive days, so the picker must offer it.
        Calendar day35 = DateUtils.toMidnightCalendarFromMillis(DataSet.dayStart(System.currentTimeMillis() / 1000L - 35 * 86400L) * 1000L);
        assertFalse(picker.isOutOfRange(day35.get(Calendar.YEAR), day35.get(Calendar.MONTH), day35.get(Calendar.DAY_OF_MONTH)));
        picker.dismiss();

        java.lang.reflect.Field intervals = CTimeSlider.class.getDeclaredField("timeIntervals");
        intervals.setAccessible(true);
        // Counts the slider's intervals now, then waits up to 150 s, more than the 120 s fetch
        // period, for new fragments of today to raise the count.
        int fragments = ((java.util.List) intervals.get(slider(video))).size();
        waitFor(() -> {
            try {
                return ((java.util.List) intervals.get(slider(video))).size() > fragments;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 150000);
    }

    /** Job 9: background stops the players and foreground resumes them where they were. */
    @Test
    public void backgroundAndForeground() {
        ActivityController<? extends CVideoActivity> c = screen.open(screen.pressVideo(101));
        TouchImageView image = c.get().findViewById(R.id.rtpw_image_view);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && shown(image));
        // Pausing and stopping stand for going to the background: the manager goes inactive and
        // the live image hides.
        c.pause().stop();
        waitFor(() -> !h.manager.isActive);
        assertFalse(shown(image));
        c.restart().resume();
        waitFor(() -> h.manager.isActive && image.getDrawable() instanceof BitmapDrawable && shown(image));

        switchTo(c.get(), R.id.toolbar_segmentVideoArchive);
        ImageButton play = c.get().findViewById(R.id.plvpw_buttonPlayOrPause);
        waitFor(() -> iconOf(play) == R.drawable.ic_player_pause_button);
        c.pause().stop();
        waitFor(() -> !h.manager.isActive && iconOf(play) == R.drawable.ic_player_play_button);
        // The time at the pause is recorded, and after resuming, playback must go on near it.
        int time = slider(c.get()).getValue();
        c.restart().resume();
        waitFor(() -> iconOf(play) == R.drawable.ic_player_pause_button && near(slider(c.get()).getValue(), time));
    }
}
