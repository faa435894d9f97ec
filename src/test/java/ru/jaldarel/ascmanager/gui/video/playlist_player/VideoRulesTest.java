/*
 * Pins down rules the video screens depend on, each test running against a freshly restarted app
 * process and a plain CVideoActivity. The tests cover how a second of the day selects a playlist
 * fragment and offset, and that a file on the device plays. They also check that LibVLC media
 * survive removal from a list, how the time slider maps seconds to points and reports drags, and
 * how stream qualities are labelled and chosen. Playlist tests go through the activity's
 * CPlaylistVideoPlayerWidget and slider tests through CTimeSlider directly. Quality tests parse a
 * small rig XML document into the channel that VideoQualitySelector reads.
 */
package ru.jaldarel.ascmanager.gui.video.playlist_player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.ExtMediaList;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.xml.sax.InputSource;

import app.manifest.Manifest;
import app.model.NamedValue;
import app.ui.Size2;
import app.ui4.VideoQualitySelector;
import app.util.DateUtils;
import model.TimeInterval;
import playlist.MediaItem;
import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.video.CVideoActivity;
import ru.jaldarel.ascmanager.gui.video.playlist_player.auxs.CTimeSlider;
import ru.jaldarel.ascmanager.gui.video.playlist_player.auxs.CTimeSliderHolder;
import testsupport.AppProcess;
import testsupport.VideoScreen;
import xml.rig.RigXmlHandler;

/** The rules the video jobs rest on: playlist positions and media, the slider's time axis and drags, the quality choice. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {

    private CVideoActivity activity;

    @Before
    public void setUp() throws Exception {
        AppProcess.restart();
        activity = Robolectric.buildActivity(CVideoActivity.class).setup().get();
    }

    /** Fragments at 0+10, 20+10, 40+10 s into today, as the server's epoch seconds. */
    private static List<MediaItem> fragments() {
        // Takes today's midnight in epoch seconds, truncated to int, so the fragments fall on
        // today and the seconds passed to startAt count from its start.
        int day = (int) (DateUtils.today().getTimeInMillis() / 1000L);
        return new ArrayList<>(Arrays.asList(new MediaItem(day, 10, "/none/0.mp4"),
                new MediaItem(day + 20, 10, "/none/1.mp4"), new MediaItem(day + 40, 10, "/none/2.mp4")));
    }

    private PlaylistPosition startAt(int second) {
        CPlaylistVideoPlayerWidget widget = activity.findViewById(R.id.video_playlistVideoPlayerWidget);
        // The chosen position is copied out, so each call in a test keeps its own result even
        // though all calls share one widget.
        widget.setPlaylist(new Size2(640, 480), fragments(), second);
        return new PlaylistPosition(widget.position.index, widget.position.offset);
    }

    @Test
    public void aDayTimeMapsToAFragmentAndOffset() {
        // Traced against fragments at 0–10, 20–30 and 40–50 s: 25 falls 5 s into the second
        // fragment, 15 lies in the gap, 0 opens the first and 55 lies past the end.
        PlaylistPosition inside = startAt(25), gap = startAt(15), before = startAt(0), after = startAt(55), none = startAt(86400);
        assertEquals(1, inside.index);
        assertEquals(5, inside.offset);
        // A time in the gap between two fragments starts the later one from its beginning.
        assertEquals(1, gap.index);
        assertEquals(0, gap.offset);
        assertEquals(0, before.index);
        // A time after the last fragment ends starts that last fragment from its beginning.
        assertEquals(2, after.index);
        assertEquals(0, after.offset);
        // No time of the day asked: the last fragment plays.
        assertEquals(2, none.index);
    }

    @Test
    public void aFragmentOnTheDevicePlays() throws Exception {
        File file = File.createTempFile("fragment", ".mp4");
        file.deleteOnExit();
        int day = (int) (DateUtils.today().getTimeInMillis() / 1000L);
        CPlaylistVideoPlayerWidget widget = activity.findViewById(R.id.video_playlistVideoPlayerWidget);
        // 86400 asks for no particular time, so the single fragment, which points at the real temp
        // file, is the one chosen.
        widget.setPlaylist(new Size2(640, 480), new ArrayList<>(Arrays.asList(new MediaItem(day, 10, file.getPath()))), 86400);
        ImageButton play = activity.findViewById(R.id.plvpw_buttonPlayOrPause);
        // A fragment stored on the device is found and played, not skipped as unreachable.
        VideoScreen.waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_player_pause_button, 5000);
    }

    @Test
    public void aMediaOutlivesItsPlaceInTheList() {
        LibVLC libVlc = new LibVLC(activity, null);
        ExtMediaList list = new ExtMediaList(libVlc);
        // Creating the media takes a reference owned by this test, separate from the one the list
        // holds after addMedia.
        Media media = new Media(libVlc, "/none/0.mp4");
        list.addMedia(media);
        list.removeMedia(0);
        // The list let go of its own reference; the one the caller made is still there.
        assertFalse(media.isReleased());
    }

    /**
     * Sends one touch event at height 20, inside the 40-point-tall slider, with the down time
     * equal to the event time.
     */
    private static void touch(CTimeSlider slider, int action, float x) {
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 20, 0));
    }

    @Test
    public void aDragStartsOnceAndStopsOnRelease() {
        CTimeSlider slider = new CTimeSlider(activity, null);
        // Laying the slider out by hand gives it a width without a window, so the x values below
        // land on its axis.
        slider.layout(0, 0, 720, 40);
        final List<String> calls = new ArrayList<>();
        slider.setOnTimeSliderChangeListener(new CTimeSlider.TimeSliderChangeListener() {
            @Override
            public void onStartTracking(CTimeSlider s, int value) {
                calls.add("start");
            }

            @Override
            public void onStopTracking(CTimeSlider s, int value) {
                calls.add("stop");
            }

            @Override
            public void onProgressChanged(CTimeSlider s, int value) {
            }
        });
        touch(slider, MotionEvent.ACTION_DOWN, 100);
        // The move must not fire a second start, and the up must fire exactly one stop; progress
        // callbacks are ignored.
        touch(slider, MotionEvent.ACTION_MOVE, 200);
        touch(slider, MotionEvent.ACTION_UP, 200);
        assertEquals(Arrays.asList("start", "stop"), calls);
    }

    @Test
    public void aRulerWithoutSliderCanBeDisabled() {
        CTimeSliderHolder holder = new CTimeSliderHolder(activity, null);
        // The holder is built on its own with no slider inside, so disabling it must work without
        // that child.
        holder.setEnabled(false);
        assertFalse(holder.isEnabled());
    }

    @Test
    public void sliderDrawsCoveredSecondsOnItsDayAxis() {
        CTimeSlider slider = activity.findViewById(R.id.plvpw_timeSlider);
        // Lines are drawn shifted right by half the thumb, so the canvas below subtracts this to
        // get axis points.
        int half = slider.getThumbWidth() / 2;
        slider.setTimeIntervals(Arrays.asList(new TimeInterval(3600, 1800), new TimeInterval(90000, 60)));
        // Adding the thumb width leaves exactly 720 points of axis, so each point covers 86400 /
        // 720 = 120 s.
        slider.layout(0, 0, 720 + slider.getThumbWidth(), 40);
        final List<Integer> columns = new ArrayList<>();
        // This canvas records each line's start x instead of drawing, one line per covered point.
        slider.draw(new Canvas(Bitmap.createBitmap(800, 40, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, android.graphics.Paint paint) {
                columns.add((int) startX - half);
            }
        });
        // 720 points for 86400 s: 01:00-01:30 covers points 30..44; a start past the day is left out.
        assertEquals(15, columns.size());
        // 3600 / 120 = 30 is the first point and (3600 + 1800) / 120 = 45 is one past the end, so
        // the last point is 44, giving 15 lines. 90000 starts after 86400 and adds nothing.
        assertEquals(30, (int) columns.get(0));
        assertEquals(44, (int) columns.get(14));
        assertEquals(86400, slider.getMax());
    }

    private static NamedValue channel(String hdLabel) throws Exception {
        RigXmlHandler parser = new RigXmlHandler();
        // The channel has two streams: stream 2 at 640×360 with no label text, and stream 1 at
        // 1280×720 whose text is the hdLabel argument.
        parser.parse(new InputSource(new StringReader("<Fragments Version=\"1\" Day1=\"0\" Day2=\"86400\"><Rig Id=\"101\">"
                + "<Channel Id=\"1\">Drill floor"
                + "<Stream Id=\"2\" Width=\"640\" Height=\"360\" FrameRate=\"25\"><Fragment Time=\"0\" Duration=\"9\" Size=\"1\">a</Fragment></Stream>"
                + "<Stream Id=\"1\" Width=\"1280\" Height=\"720\" FrameRate=\"25\">" + hdLabel
                + "<Fragment Time=\"0\" Duration=\"9\" Size=\"1\">b</Fragment></Stream></Channel></Rig></Fragments>")));
        return (NamedValue) ((Manifest) parser.getResult()).getFirstPeriod().getAdaptationSets().get(0);
    }

    @Test
    public void qualityLabelsAndTheLowestByDefault() throws Exception {
        VideoQualitySelector labelled = new VideoQualitySelector(activity, channel("HD"), 101);
        // The larger stream's label comes first although it appears second in the document. A
        // stream with no text is named by its height, so 360 becomes 360p.
        assertEquals(Arrays.asList("HD", "360p"), labelled.getQualityLabels());
        // The default selection is index 1, the 640×360 stream, which is the smallest size.
        assertEquals(1, labelled.getSelectedIndex());
        assertEquals(new Size2(640, 360), labelled.getSelectedSize());
        // With empty text the large stream also falls back to its height, 720p.
        assertEquals(Arrays.asList("720p", "360p"), new VideoQualitySelector(activity, channel(""), 101).getQualityLabels());
    }
}
