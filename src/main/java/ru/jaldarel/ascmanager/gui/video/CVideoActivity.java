/*
 * Shows video for one rig in two modes chosen by a segmented toolbar control: live camera streams
 * in a realtime player widget, or archived recordings played as a playlist. onCreate reads the rig
 * and an optional requested date from the intent or saved state, then reads the rig's stream list
 * and archive days from the shared AppState under its read lock, and picks a mode, switching when
 * the chosen one has nothing to show. Archive data arrives asynchronously: requestFragments posts
 * a GET_VIDEO_FRAGMENTS event through ConnectionManager, and the answer returns through
 * fragmentListener.onItemStateChanged, which branches on the request cause, fills archiveItems and
 * calls loadArchivePlayback. A toolbar camera menu lists streams or archive channels for the
 * current mode, and each choice is saved in AppPreferences per rig. A main-thread handler
 * refreshes today's playlist every two minutes, and a ten-second Timer offers a retry snackbar
 * when an initial archive load gets no answer.
 */
package ru.jaldarel.ascmanager.gui.video;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

import app.manifest.Manifest;
import app.model.NamedValue;
import app.model.NamedValueList;
import app.model.SegmentInfo;
import app.model.SegmentListInfo;
import app.model.StreamInfo;
import app.ui2.ToolbarActivity;
import app.connection.ConnectionEvent;
import app.connection.ConnectionManager;
import app.util.DateUtils;
import app.schedule.api.DayRule;
import app.events.EventDispatcher;
import app.events.Listener;
import app.events.ListenerAdapter;
import app.ui.icon.IconRenderer;
import app.helpers.ElementLookup;
import app.helpers.NamedValueComparator;
import app.helpers.StreamLevels;
import playlist.MediaItem;
import playlist.VideoQualityMenu;
import app.model.VideoFragmentsRequest;
import app.model.VideoFragmentsRequest.VideoFragmentsRequestCause;
import app.archive.model.ArchiveRecord;
import app.settings.AppPreferences;
import app.state2.AppState;
import streams.MediaStreamStatus;
import streams.MediaStreamType;
import streams.StreamEntry;
import streams.StreamItem;
import streams.StreamItemList;
import app.ui.MessageUtils;
import app.ui.Size2;
import app.ui4.CameraListMenu;
import app.ui4.CustomDatePickerDialog;
import app.ui4.DateSelection;
import app.ui4.VideoQualitySelector;

import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.auxs.views.CIntricateActivityIndicator;
import ru.jaldarel.ascmanager.gui.video.playlist_player.CPlaylistVideoPlayerWidget;
import ru.jaldarel.ascmanager.gui.video.realtime_player.CRealtimePlayerWidget;
import ru.jaldarel.ascmanager.main.CASCManager;

/**
 * Registers itself with manager in onCreate to receive foreground, background and network
 * callbacks, and becomes the realtime player's state listener each time playStreamInternal starts
 * a stream.
 */
public class CVideoActivity extends ToolbarActivity implements CASCManager.LifecycleListener, CRealtimePlayerWidget.PlayerStateListener {

    /**
     * Plays archive segments as a playlist; it is made visible only by loadArchivePlayback and is
     * cleared and hidden by stopPlayers.
     */
    private CPlaylistVideoPlayerWidget archivePlayer;

    /**
     * Plays live streams or image sequences; made visible by playStreamInternal and reset and
     * hidden by stopPlayers.
     */
    private CRealtimePlayerWidget realtimePlayer;

    private TextView noVideoTextView;
    private CameraListMenu cameraMenu;
    private SegmentedGroup segmentedControl;

    /**
     * Non-null only between showActivityIndicator and hideActivityIndicator, so other code tests
     * it to tell whether an initial archive load is still under way; onScheduleChanged skips its
     * own request while it is set.
     */
    private CIntricateActivityIndicator activityIndicator = null;

    /**
     * Written to the saved state in onSaveInstanceState so a recreated activity can find the same
     * rig.
     */
    private ArchiveRecord rigInfo = null;
    /**
     * Taken from rigInfo.getBounds().getTop(); 0 means no rig, and both loaders and
     * requestFragments return early for it.
     */
    private int rigId = 0;

    /**
     * Null when AppState has no stream entry for the rig or after a refresh finds the list empty.
     */
    private StreamItemList realtimeStreams;
    /**
     * Position in realtimeStreams of the stream being shown; kept across mode switches so
     * syncSelectedItem and playRealtimeIndex can resume it.
     */
    private int realtimeIndex = 0;

    /**
     * Channels taken from the first period of the last full manifest answer; null until the first
     * such answer arrives, which several paths use to decide whether a day still has to be
     * requested.
     */
    private NamedValueList archiveItems;
    /**
     * Position in archiveItems of the channel being played; restored from the saved channel name
     * whenever a new item list is accepted.
     */
    private int archiveIndex = 0;

    /**
     * Days with archive for the rig; getLastDay and getDay values are treated as epoch seconds, as
     * every use multiplies them by 1000L or compares them with second counts.
     */
    private DayRule archiveDays;

    /**
     * Start time handed to archivePlayer.setPlaylist. Integer.MAX_VALUE means no particular
     * position was requested; stopPlayers stores the player's current time here so that a reload
     * after a channel or quality change resumes at the same point.
     */
    private int playbackPosition;

    /**
     * Built by loadArchivePlayback only when the current channel has representations, otherwise
     * null; saveSelection is called on it before switching channel, mode or day so the chosen
     * quality persists.
     */
    private VideoQualitySelector qualitySelection;

    /**
     * The numeric code is what gets persisted: onDestroy stores getVideoMode().code and onCreate
     * turns the stored value back into a mode with fromCode.
     */
    enum VideoMode {
        eVideoModeRealTime(0),
        eVideoModeVideoArchive(1);

        /**
         * Filled once by the static block below, mapping each constant's code to the constant for
         * fromCode.
         */
        private static final SparseArray modesByValue = new SparseArray<VideoMode>();
        static {
            for (VideoMode o : VideoMode.values()) {
                modesByValue.put(o.code, o);
            }
        }

        /**
         * Unknown codes fall back to realtime, so a stored value of 5 yields eVideoModeRealTime
         * rather than null.
         */
        public static VideoMode fromCode(int code) {
            VideoMode mode = (VideoMode)modesByValue.get(code);
            if (mode == null) {
                return VideoMode.eVideoModeRealTime;
            }

            return mode;
        }

        public int code;
        VideoMode(int code) {
            this.code = code;
        }
    }

    /**
     * Millisecond time of the archive day being shown, 0 when none; set by requestFragments for
     * initial loads and from the manifest start day for later ones, and showDatePicker refuses to
     * open while it is not positive.
     */
    private long selectedDate;
    /**
     * Begin time of the outstanding date-verification request, or -1 when there is none; a
     * verification answer whose start day differs from this value is dropped.
     */
    private long pendingRequestTime;

    /**
     * Ten-second watchdog for initial archive loads, created by startLoadTimeout and cancelled by
     * cancelLoadTimeout.
     */
    private Timer loadTimer = null;
    /**
     * Wall-clock time of the last full load or today-update request, used to keep today's
     * refreshes at least 120000 ms apart.
     */
    private long lastLoadTime;

    /**
     * updateCheckTask is posted only through this handler so cancelUpdateCheck can remove it with
     * removeCallbacks; the other delayed posts in this class use fresh handlers.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable updateCheckTask = new Runnable() {
        @Override
        public void run() {
            updatePlaylistItemsTask();
        }
    };

    /**
     * Kept so that showDatePicker does not open a second dialog while one is attached to an
     * activity.
     */
    private CustomDatePickerDialog datePickerFragment;
    /**
     * Set at the end of onCreate; onScheduleChanged ignores schedule events arriving within 3000
     * ms of it, leaving the first load to onStart.
     */
    private long createdTime;

    private void cancelUpdateCheck() {
        handler.removeCallbacks(updateCheckTask);
    }

    /**
     * Maps each segment to a MediaItem with its time, duration and text in the same order; null
     * input returns null and an empty list returns an empty list.
     */
    private List toPlaylistItems(SegmentListInfo segments) {
        if (segments == null) {
            return null;
        }

        List items = new ArrayList();
        for (int i = 0; i < segments.size(); ++i) {

            SegmentInfo info = (SegmentInfo)segments.get(i);
            items.add(new MediaItem(info.getTime(), info.getDuration(), info.getText()));
        }

        return items;
    }

    /**
     * The mode is read from the checked toolbar button every time rather than stored; any button
     * other than the archive one counts as realtime.
     */
    private VideoMode getVideoMode() {
        return (segmentedControl.getCheckedRadioButtonId() == R.id.toolbar_segmentVideoArchive) ? VideoMode.eVideoModeVideoArchive
                : VideoMode.eVideoModeRealTime;
    }

    /**
     * Rebuilds the toolbar camera menu for the current mode: it is hidden first and shown again
     * only when there are names to list, so a mode with no items leaves it hidden. Does nothing
     * before onCreateOptionsMenu has created the menu.
     */
    private void updateCameraMenu() {
        if (cameraMenu != null) {
            cameraMenu.refresh();
            cameraMenu.setItemVisible(false);

            List names = new ArrayList();
            // Stays null in archive mode, so archive channels are listed without status colors.
            List colors = null;
            int selectedIndex = 0;

            VideoMode mode = getVideoMode();
            if (mode == VideoMode.eVideoModeVideoArchive) {
                if (archiveItems != null &&
                        archiveItems.size() > 0) {
                    for (int i = 0; i < archiveItems.size(); ++i) {
                        names.add(((NamedValue) archiveItems.get(i)).getText());
                    }

                    // Archive entries are the channel texts in list order, so archiveIndex maps
                    // directly onto a menu position.
                    selectedIndex = archiveIndex;
                }
            } else {
                if (mode == VideoMode.eVideoModeRealTime) {
                    if (realtimeStreams != null &&
                            realtimeStreams.size() > 0) {
                        colors = new ArrayList();
                        for (int i = 0; i < realtimeStreams.size(); ++i) {
                            StreamItem item = (StreamItem) realtimeStreams.get(i);

                            String typeStr;
                            // The stream type becomes a short suffix; unrecognised types give an
                            // empty suffix, leaving only the comment, or nothing, on the second
                            // line.
                            switch (item.getType()) {
                                case eMediaStreamTypeMJPEG:
                                    typeStr = "MJPEG";
                                    break;
                                case eMediaStreamTypeRealTimeStreaming:
                                    typeStr = "RTSP";
                                    break;
                                case eMediaStreamTypeImaging:
                                    typeStr = "JPEG";
                                    break;
                                default:
                                    typeStr = "";
                                    break;
                            }

                            // For a comment "Front" on an RTSP stream desc becomes "Front (RTSP)";
                            // with an empty comment desc is just "RTSP"; with neither it is empty.
                            String desc = item.getComment();
                            if (desc != null && !desc.isEmpty()) {
                                if (!typeStr.isEmpty()) {
                                    desc = String.format(Locale.getDefault(), "%s (%s)", desc, typeStr);
                                }
                            } else {
                                desc = typeStr;
                            }

                            // A zero color means the status has no color, and such entries get
                            // neither a color in the list nor the bullet prefix.
                            int color = IconRenderer.getStatusColor(item.getStatus());
                            if (color != 0) {
                                colors.add(color);
                            }

                            // A stream labelled "Gate" with desc "Front (RTSP)" and a nonzero
                            // status color is listed as a bullet, a space, "Gate", a line break
                            // and "Front (RTSP)"; an empty desc drops the line break and second
                            // line.
                            names.add((color != 0 ? "\u25CF " : "") + item.getLabel() + (!desc.isEmpty() ? "\n" + desc : ""));
                        }

                        selectedIndex = realtimeIndex;
                    }
                }
            }

            // When no names were collected the menu stays hidden, but notifyChanged still runs so
            // the cleared state is redrawn.
            if (names.size() > 0) {
                cameraMenu.setItemVisible(true);

                cameraMenu.addCameras(names);
                cameraMenu.setColors(colors);
                cameraMenu.selectItem(selectedIndex);
            }

            cameraMenu.notifyChanged();
        }
    }

    /**
     * Looks up the rig's stream entry in the shared AppState while holding its read lock; the
     * finally block releases the lock even if the lookup throws. Returns null for rig 0 or when no
     * entry matches.
     */
    private StreamItemList loadRealtimeStreams(int rigId) {
        if (rigId == 0) {
            return null;
        }

        AppState appState = AppState.getInstance();

        Lock lock = appState.getLock().readLock();
        lock.lock();

        try {
            StreamEntry entry = StreamLevels.findStreamEntry(rigId, appState.getMediaStreams());
            return (entry != null) ? entry.getItems() : null;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Same locking pattern as loadRealtimeStreams, returning the rig's archive days or null for
     * rig 0 or no match.
     */
    private DayRule loadArchiveDays(int rigId) {
        if (rigId == 0) {
            return null;
        }

        AppState appState = AppState.getInstance();

        Lock lock = appState.getLock().readLock();
        lock.lock();

        try {
            return ElementLookup.findElement(rigId, appState.getVideoDays());
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Nulling the field is what other code reads as "no load in progress", so it must follow the
     * hide.
     */
    private void hideActivityIndicator() {
        if (activityIndicator != null) {
            activityIndicator.hide();
            activityIndicator = null;
        }
    }

    /**
     * When an indicator is showing, markEnd is called and the action waits getDisplayDuration
     * before the indicator is hidden, so results appear only after it finishes. The action is
     * always posted rather than called, so it runs in a later main-loop pass even when no
     * indicator exists.
     */
    private void runAfterIndicator(Runnable action) {
        if (activityIndicator != null) {
            activityIndicator.markEnd();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideActivityIndicator();
                    if (action != null) {
                        new Handler(Looper.getMainLooper()).post(action);
                    }
                }
            }, activityIndicator.getDisplayDuration());
        } else {
            if (action != null) {
                new Handler(Looper.getMainLooper()).post(action);
            }
        }
    }

    /**
     * Only delegates to the toolbar base class.
     */
    @Override
    public void onViewsReady() {
        super.onViewsReady();
    }

    /**
     * Hiding uses INVISIBLE so the layout does not shift; showing picks the archive or camera
     * message from the current mode.
     */
    private void setHasVideo(boolean hasVideo) {
        if (hasVideo) {
            noVideoTextView.setVisibility(View.INVISIBLE);

        } else {
           VideoMode mode = getVideoMode();
           if (mode == VideoMode.eVideoModeVideoArchive) {
               noVideoTextView.setText(R.string.video_no_video_archive);
           }
           else if (mode == VideoMode.eVideoModeRealTime) {
               noVideoTextView.setText(R.string.video_no_available_cameras);
           }

           noVideoTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is reset with hide and markStart, but becomes visible only after 1000 ms and only
     * if hideActivityIndicator has not nulled the field meanwhile, so loads answered within a
     * second never show it.
     */
    private void showActivityIndicator() {
        activityIndicator = (CIntricateActivityIndicator)findViewById(R.id.video_activityIndicator);
        activityIndicator.hide();
        activityIndicator.markStart();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activityIndicator != null) {
                    activityIndicator.show();
                }
            }
        }, 1000);
    }

    /**
     * Limits the left title to a quarter of the screen width; on a 1080-pixel-wide display that is
     * 270 pixels.
     */
    @Override
    protected void setLeftTitle(String title){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setLeftTitleMaxWidth(title, metrics.widthPixels/4);
    }

    /**
     * Restarts today's update checks after 2000 ms, then resumes playback: realtime replays the
     * current stream, while archive first lets the player resume its stopped playlist and reloads
     * it only when that fails.
     */
    @Override
    public void onForeground() {

        scheduleUpdateCheck(2000);

        VideoMode mode = getVideoMode();
        if (mode == VideoMode.eVideoModeRealTime) {
            playRealtimeIndex(realtimeIndex);
        } else if (mode == VideoMode.eVideoModeVideoArchive) {
            if (!archivePlayer.resumeAfterStop()) {
                loadArchivePlayback();
            }
        }
    }

    /**
     * Mirrors the player's connection state into the current stream's status: online sets Online,
     * offline sets Offline unless the stream is NotAvail, which is kept. The menu is rebuilt only
     * when the status really changed, so the colored dot updates without redundant redraws.
     */
    @Override
    public void onPlayerStateChanged(CRealtimePlayerWidget player, boolean online) {

        if (realtimeStreams != null && realtimeIndex >= 0 &&
                realtimeStreams.size() > realtimeIndex) {
            StreamItem item = (StreamItem)realtimeStreams.get(realtimeIndex);

            MediaStreamStatus status = item.getStatus();
            MediaStreamStatus newStatus;

            if (online) {
                newStatus = MediaStreamStatus.eMediaStreamStatusOnline;
                item.setStatus(newStatus);
            } else {
                if (item.getStatus() != MediaStreamStatus.eMediaStreamStatusNotAvail) {
                    newStatus = MediaStreamStatus.eMediaStreamStatusOffline;
                    item.setStatus(newStatus);
                }
            }

            if (item.getStatus() != status) {
                updateCameraMenu();
            }
        }
    }

    /**
     * Only a reconnect while the manager is active restarts playback; any mode other than realtime
     * reloads the archive playlist.
     */
    @Override
    public void onNetworkChanged(boolean connected) {

        if (connected && manager.isActive) {

            VideoMode mode = getVideoMode();
            if (mode == VideoMode.eVideoModeRealTime) {
                playRealtimeIndex(realtimeIndex);
            } else {
                loadArchivePlayback();
            }
        }
    }

    /**
     * Nothing is released on low memory.
     */
    @Override
    public void onLowMemory() {

    }

    /**
     * Realtime playback is dropped entirely, since onForeground restarts it from realtimeIndex.
     */
    @Override
    public void onBackground() {

        VideoMode mode = getVideoMode();
        if (mode == VideoMode.eVideoModeRealTime) {
            realtimePlayer.reset();
        } else if (mode == VideoMode.eVideoModeVideoArchive) {
            // The archive player is paused to resume later; one with nothing to resume is cleared.
            if (!archivePlayer.requestStop()) {
                archivePlayer.clear();
            }
        }

    }

    /**
     * True when the intent or saved state supplied a date. It forces archive mode in onCreate, is
     * cleared there when that day has no archive, and is consumed by onStart's first request.
     */
    private boolean hasRequestedDate;

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Wires the views before loading data and choosing the mode, and attaches the mode-change
     * listener only after the initial mode is settled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        initToolbar(R.id.video_tool_bar);
        getLeftImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Intent extras are read only on a fresh start; after recreation the values written by
        // onSaveInstanceState are used instead.
        ArchiveRecord rigInfo = null;
        DateSelection dateSel = null;
        if(savedInstanceState ==null) {
            Intent intent = getIntent();
            if (intent != null) {
                rigInfo = (ArchiveRecord) intent.getSerializableExtra("gui_rig_info");
                dateSel = (DateSelection)intent.getSerializableExtra("rigs_video_archive_show_info");
            }
        }
        else {
            rigInfo = (ArchiveRecord) savedInstanceState.get("RigInfoKey");
            dateSel = (DateSelection)savedInstanceState.get("VideoArchiveShowInfoKey");
        }

        if(rigInfo != null){
            setLeftTitle(rigInfo.getDisplayTitle());
            setLeftSubtitle("");
            this.rigInfo = rigInfo;
            rigId = rigInfo.getBounds().getTop();
        }

        if(dateSel!= null && dateSel.date!=null){
             selectedDate = dateSel.date.getTimeInMillis();
             // A positive selection is the playback position to start at; 0 or less becomes
             // Integer.MAX_VALUE, meaning no particular position.
             playbackPosition = (dateSel.selection>0) ?dateSel.selection:Integer.MAX_VALUE;
             hasRequestedDate = true;
        }
        archivePlayer = (CPlaylistVideoPlayerWidget) findViewById(R.id.video_playlistVideoPlayerWidget);

        realtimePlayer = (CRealtimePlayerWidget) findViewById(R.id.video_realtimePlayerWidget);
        // The try-to-connect button forces playback even when the stream is marked offline or not
        // available.
        realtimePlayer.getButtonTryToConnect().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRealtimeIndexForced(realtimeIndex, true);
            }
        });

        // Both the date button and the date area open the same picker; the area view is optional
        // in the layout.
        archivePlayer.getButtonSelectDate().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        View dateAreaView = archivePlayer.getDateTimeArea();
        if (dateAreaView != null) {
            dateAreaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });
        }

        VideoQualityMenu qualityMenu = archivePlayer.getVideoQualityMenu();
        // Reselecting the current quality does nothing. Otherwise the current playback time is
        // captured first and the playlist is rebuilt with the new size and segments from that
        // time, so changing quality keeps the position.
        qualityMenu.setSelectionListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (qualitySelection != null &&
                        qualitySelection.getSelectedIndex() != position) {
                    qualitySelection.setSelectedIndex(position);

                    playbackPosition = archivePlayer.getPlaybackTime();

                    archivePlayer.setPlaylist(qualitySelection.getSelectedSize(),
                            toPlaylistItems(qualitySelection.getSelectedSegments()),
                            playbackPosition);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        noVideoTextView = (TextView) findViewById(R.id.video_textViewNoVideo);

        segmentedControl = (SegmentedGroup)findViewById(R.id.toolbar_segmented_control);

        VideoMode savedVideoMode = VideoMode.fromCode(AppPreferences.getInstance().getVideoMode(this));
        // A requested date overrides the saved mode and opens the archive.
        int defaultCheckedId = ((hasRequestedDate || savedVideoMode==VideoMode.eVideoModeVideoArchive)) ? R.id.toolbar_segmentVideoArchive :R.id.toolbar_segmentRealtime;

        segmentedControl.check(defaultCheckedId);

        // Both lists must be loaded before the fallback check below, which relies on them.
        realtimeStreams = loadRealtimeStreams(rigId);
        archiveDays = loadArchiveDays(rigId);

        // Switch to the other mode when the chosen one has nothing to show
        VideoMode mode = getVideoMode();
        // Each switch happens only when the other mode has something; when neither has data the
        // chosen mode stays. The checked-change listener is attached later, so these check calls
        // run none of its mode-change logic.
        if (mode == VideoMode.eVideoModeVideoArchive &&
                (archiveDays == null || archiveDays.getLastDay() <= 0) &&
                realtimeStreams != null) {

            segmentedControl.check(R.id.toolbar_segmentRealtime);

        } else if (mode == VideoMode.eVideoModeRealTime &&
                realtimeStreams == null &&
                archiveDays != null && archiveDays.getLastDay() > 0) {

            segmentedControl.check(R.id.toolbar_segmentVideoArchive);
        }

        // A requested day without archive is dropped: the toast appears after a 1000 ms delay and
        // the date and flag are cleared, so onStart loads the last archive day instead.
        if (getVideoMode() == VideoMode.eVideoModeVideoArchive &&
                hasRequestedDate &&
                (archiveDays == null || !archiveDays.isActiveAt(selectedDate))) {

           final long date = selectedDate;

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNoDataToast(DateUtils.calendarFromMillis(date));
                }
            }, 1000);

            selectedDate = 0;
            hasRequestedDate = false;
        }
        // Without a requested date playback starts with no particular position.
        if(!hasRequestedDate)
            playbackPosition = Integer.MAX_VALUE;
        // On a mode change the selected item is first carried across, the menu is rebuilt, any
        // pending indicator, timeout and failure snackbar are cleared, and then playback starts
        // for the new mode.
        segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                VideoMode newMode = (checkedId == R.id.toolbar_segmentVideoArchive) ? VideoMode.eVideoModeVideoArchive
                        : VideoMode.eVideoModeRealTime;

                syncSelectedItem(newMode);

                updateCameraMenu();

                boolean hasItems = false;

                if (activityIndicator != null) {
                    hideActivityIndicator();
                }

                cancelLoadTimeout();
                MessageUtils.dismissByTag(getString(R.string.video_failed_to_load_video_fragments));

                // Known archive items are played directly; otherwise, if archive days exist, the
                // last day is requested and its answer starts playback later.
                if (newMode == VideoMode.eVideoModeVideoArchive) {

                    if (archiveItems != null &&
                            archiveItems.size() != 0) {

                        if (archiveIndex < archiveItems.size()) {
                            loadArchivePlayback();
                            hasItems = true;
                        }
                    } else if (archiveDays != null && archiveDays.getLastDay() > 0) {
                        stopPlayers();

                        requestFragmentsForDay(archiveDays.getLastDay() * 1000L, VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForLastDayOrToday);
                        hasItems = true;
                    }
                } else if (newMode == VideoMode.eVideoModeRealTime) {

                    // Returns true for any valid index, even for an offline stream, which then
                    // shows its offline state instead of the no-video text.
                    hasItems =  playRealtimeIndex(realtimeIndex);
                }

                // Leaving the archive keeps the chosen quality for the next time.
                if (newMode != VideoMode.eVideoModeVideoArchive) {
                    if (qualitySelection != null) {
                        qualitySelection.saveSelection();
                    }
                }

                // With nothing to show, both players are stopped and the mode's no-video text
                // appears.
                if (!hasItems) {
                    stopPlayers();
                }

                setHasVideo(hasItems);
            }
        });

        // The channel position is restored from the saved name when the first item list arrives.
        archiveIndex = 0;

        // Removed again in onDestroy.
        EventDispatcher.getInstance().addListener(fragmentListener);

        this.manager.addListener(this);

        createdTime = System.currentTimeMillis();

        onContentReady();
    }

    /**
     * The camera menu exists only from here on, which is why updateCameraMenu checks it for null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        cameraMenu = new CameraListMenu(this, menu, getMenuInflater());
        // Choosing the entry already selected, or a position beyond the list, does nothing.
        // Otherwise the archive branch saves the quality, reloads for the new channel and stores
        // its name, and the realtime branch plays the stream and stores its URL, both keyed by
        // rig.
        cameraMenu.setSelectionListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                VideoMode mode = getVideoMode();
                if (mode == VideoMode.eVideoModeVideoArchive) {
                    if (archiveIndex != position &&
                            archiveItems != null && archiveItems.size() > 0 &&
                            position < archiveItems.size()) {

                        if (qualitySelection != null) {
                            qualitySelection.saveSelection();
                        }

                        archiveIndex = position;

                        loadArchivePlayback();

                        AppPreferences preferences = AppPreferences.getInstance();
                        preferences.saveVideoArchiveChannel(CVideoActivity.this, ((NamedValue) archiveItems.get(position)).getText(), rigId);
                    }
                } else if (mode == VideoMode.eVideoModeRealTime) {
                    if (realtimeIndex != position &&
                            realtimeStreams != null && realtimeStreams.size() > 0 &&
                            position < realtimeStreams.size()) {

                        realtimeIndex = position;
                        playRealtimeIndex(position);

                        AppPreferences preferences = AppPreferences.getInstance();
                        preferences.saveCameraSource(CVideoActivity.this, ((StreamItem) realtimeStreams.get(position)).getUrl(), rigId);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        updateCameraMenu();

        return true;
    }

    /**
     * Unregisters both listeners, persists the mode code and quality choice, releases both players
     * and cancels the update check and load watchdog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.manager.removeListener(this);

        EventDispatcher.getInstance().removeListener(fragmentListener);

        AppPreferences.getInstance().setVideoMode(this, getVideoMode().code);

        if (qualitySelection != null) {
            qualitySelection.saveSelection();
        }

        realtimePlayer.release();
        archivePlayer.release();

        cancelUpdateCheck();
        cancelLoadTimeout();
        onCleanup();
    }

    @Override
    protected void onPause() {
        super.onPause();

        onCleanup();
    }

    /**
     * Left empty; the saved state is read back in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        onPrepareContent();
    }

    /**
     * Only archive mode stores a date and the current playback time, which onCreate treats as a
     * requested date after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("RigInfoKey", rigInfo);
        if(getVideoMode() == VideoMode.eVideoModeVideoArchive) {
            outState.putSerializable("VideoArchiveShowInfoKey",new DateSelection(DateUtils.calendarFromMillis(selectedDate), archivePlayer.getPlaybackTime()));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the first loads: a requested date is loaded for that day, otherwise the last archive
     * day is requested in either mode so the archive is ready when switched to. Realtime mode then
     * starts the saved or first stream. Nothing happens while the manager is inactive.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!this.manager.isActive) {
            return;
        }

        updateNoVideoVisibility();

        VideoMode mode = getVideoMode();

        if (hasRequestedDate) {
            // Shown as having video so the no-video text stays hidden while the day loads.
            setHasVideo(true);

            requestFragmentsForDay(selectedDate, VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForSelectedDay);
            hasRequestedDate = false;
        } else {
            if (archiveDays != null &&
                    archiveDays.getLastDay() > 0) {
               if (mode == VideoMode.eVideoModeVideoArchive) {
                   setHasVideo(true);
               }

               requestFragmentsForDay(archiveDays.getLastDay() * 1000L, VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForLastDayOrToday);
            }
        }

        if (mode != VideoMode.eVideoModeVideoArchive) {
            // Picks the stream saved for this rig, or the first one, and remembers its position.
            StreamSelection selection = findDefaultStream(realtimeStreams, rigId);
            if (selection != null) {
                playStream(selection.stream);

                realtimeIndex = selection.index;
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Looks for the stream whose URL equals the one saved for the rig; when none matches, or
     * nothing was saved, the first stream at index 0 is used. Returns null only for a null or
     * empty list.
     */
    private StreamSelection findDefaultStream(StreamItemList items, int rigId) {

        if (items == null || items.size() == 0) {
            return null;
        }

        StreamSelection selection = null;

        String cameraKey = AppPreferences.getInstance().getCameraSource(this, rigId);
        if (cameraKey != null &&
                cameraKey.length() > 0) {

            for (int i = 0; i < items.size(); ++i) {
                StreamItem item = (StreamItem)items.get(i);

                if (cameraKey.compareTo(item.getUrl()) == 0) {
                    selection = new StreamSelection(item, i);
                    break;
                }
            }
        }

        if (selection == null) {
            selection = new StreamSelection((StreamItem)items.getFirst(), 0);
        }

        return selection;
    }

    /**
     * Keeps the same camera when switching modes by matching the realtime stream and archive
     * channel either by equal positive channel and id or by case-insensitive label and text.
     * Returns early when there is no current stream, no current archive channel, or the two
     * already match; otherwise it moves the target mode's index to the match and saves it.
     */
    private void syncSelectedItem(VideoMode mode) {

        StreamItem realtimeItem = null;
        if (realtimeStreams != null && realtimeIndex >= 0 && realtimeStreams.size() > realtimeIndex) {
            realtimeItem = (StreamItem)realtimeStreams.get(realtimeIndex);
        }

        if (realtimeItem == null) {
            return;
        }

        NamedValue archiveItem = null;
        if ((archiveItems != null && archiveItems.size() > 0) && archiveIndex < archiveItems.size()) {
            archiveItem = (NamedValue)archiveItems.get(archiveIndex);
        }

        if (archiveItem == null || (realtimeItem.getChannel() > 0 && archiveItem.getId() > 0 &&
                                    realtimeItem.getChannel() == archiveItem.getId()) ||
                                    realtimeItem.getLabel().equalsIgnoreCase(archiveItem.getText())) {
            return;
        }

        if (mode == VideoMode.eVideoModeVideoArchive) {

            for (int i = 0; i < archiveItems.size(); ++i) {

                NamedValue item = (NamedValue)archiveItems.get(i);

                if ((item.getId() > 0 && realtimeItem.getChannel() > 0 && item.getId() == realtimeItem.getChannel()) ||
                        item.getText().equalsIgnoreCase(realtimeItem.getLabel())) {

                    archiveIndex = i;

                    AppPreferences preferences = AppPreferences.getInstance();
                    preferences.saveVideoArchiveChannel(this, item.getText(), rigId);
                    break;
                }
            }
        }
        else if (mode == VideoMode.eVideoModeRealTime) {

            // The first pass accepts only an id match, so a channel-number match wins even if a
            // stream with the same label comes earlier; the second pass falls back to the label.
            boolean foundNext = false;
            for (int i = 0; i < realtimeStreams.size(); ++i) {
                StreamItem item = (StreamItem)realtimeStreams.get(i);

                if (archiveItem.getId() > 0 && item.getChannel() > 0 &&
                        archiveItem.getId() == item.getChannel()) {

                    realtimeIndex = i;
                    foundNext = true;

                    AppPreferences preferences = AppPreferences.getInstance();
                    preferences.saveCameraSource(this, item.getUrl(), rigId);
                    break;
                }
            }

            if (!foundNext) {
                for (int i = 0; i < realtimeStreams.size(); ++i) {
                    StreamItem item = (StreamItem)realtimeStreams.get(i);

                    if ((archiveItem.getId() > 0 && item.getChannel() > 0 && archiveItem.getId() == item.getChannel()) ||
                            archiveItem.getText().equalsIgnoreCase(item.getLabel())) {
                        realtimeIndex = i;

                        AppPreferences preferences = AppPreferences.getInstance();
                        preferences.saveCameraSource(this, item.getUrl(), rigId);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only visible players are touched. The archive player's time is kept as playbackPosition
     * before it is cleared, unless it reports Integer.MAX_VALUE, in which case the previous value
     * stays.
     */
    private void stopPlayers() {
        if (realtimePlayer.getVisibility() == View.VISIBLE) {
            realtimePlayer.reset();
            realtimePlayer.setVisibility(View.INVISIBLE);

        }

        if (archivePlayer.getVisibility() == View.VISIBLE) {

            // Integer.MAX_VALUE - 1 marks a reset of the position requested on a day change
            if (playbackPosition == Integer.MAX_VALUE - 1) {
                playbackPosition = Integer.MAX_VALUE;
            } else {
                int time = archivePlayer.getPlaybackTime();
                if (time != Integer.MAX_VALUE) {
                    playbackPosition = time;
                }
            }

            archivePlayer.clear();
            archivePlayer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receives app events, which may arrive off the main thread, so each handler moves its work
     * onto the UI thread with runOnUiThread.
     */
    private final Listener fragmentListener = new ListenerAdapter() {

        // Reloads the rig's streams after a stream event. An empty result drops the list and, in
        // realtime mode, empties the menu and stops playback; an unchanged list is ignored.
        // Otherwise the old selection is located in the new list, replayed if its id or status
        // changed, or replaced by the default stream when it is gone.
        private void refreshStreams() {

                // Only refreshes when streams were already known; a rig that started with none is
                // not picked up here.
                if (realtimeStreams == null || realtimeStreams.size() == 0) {
                    return;
                }

                final VideoMode mode = getVideoMode();

                StreamItemList streams = loadRealtimeStreams(rigId);
                if (streams == null || streams.size() <= 0) {

                    realtimeStreams = null;
                    if (mode == VideoMode.eVideoModeRealTime) {
                        cameraMenu.refresh();
                        cameraMenu.setItemVisible(false);
                        cameraMenu.notifyChanged();

                        stopPlayers();
                        setHasVideo(false);
                    }

                    return;
                }

                if (StreamLevels.sameStreams(streams, realtimeStreams, true)) {
                    return;
                }

                final StreamItemList oldStreams = realtimeStreams;
                realtimeStreams = streams;

                StreamItem oldSelectedItem = null;
                if (oldStreams != null && realtimeIndex >= 0 && oldStreams.size() > realtimeIndex) {
                    oldSelectedItem = (StreamItem)oldStreams.get(realtimeIndex);
                }

                if (oldSelectedItem != null) {
                    // Locating the old item relies on indexOf and the item's equality, after which
                    // realtimeIndex follows it to its new position.
                    int index = streams.indexOf(oldSelectedItem);
                    StreamItem selectedItem = null;

                    if (index >= 0) {
                        selectedItem = (StreamItem)streams.get(index);
                        realtimeIndex = index;
                    }

                    if (selectedItem != null) {
                        if (selectedItem.getId() != oldSelectedItem.getId() ||
                                selectedItem.getStatus() != oldSelectedItem.getStatus()) {
                            if (mode == VideoMode.eVideoModeRealTime) {
                                playStream(selectedItem);
                            }
                        }
                    } else {

                        StreamSelection selection = findDefaultStream(streams, rigId);
                        if (selection != null) {
                            realtimeIndex = selection.index;

                            if (mode == VideoMode.eVideoModeRealTime) {
                                playStream(selection.stream);
                            }
                        }
                    }
                }

                if (mode == VideoMode.eVideoModeRealTime) {
                    if (oldStreams != null) {
                        // The menu is rebuilt only when the count differs or any position differs
                        // in label, comment, status or type, so status-only events that change
                        // nothing visible cause no redraw.
                        boolean cameraListChanged = (streams.size() != oldStreams.size());
                        if (!cameraListChanged) {
                            for (int entityIndex = 0; entityIndex < streams.size(); ++entityIndex) {

                                if (!((StreamItem) streams.get(entityIndex)).getLabel().equalsIgnoreCase(((StreamItem) oldStreams.get(entityIndex)).getLabel()) ||
                                        !((StreamItem) streams.get(entityIndex)).getComment().equalsIgnoreCase(((StreamItem) oldStreams.get(entityIndex)).getComment()) ||
                                         ((StreamItem) streams.get(entityIndex)).getStatus() != ((StreamItem) oldStreams.get(entityIndex)).getStatus() ||
                                         ((StreamItem) streams.get(entityIndex)).getType() != ((StreamItem) oldStreams.get(entityIndex)).getType()) {

                                    cameraListChanged = true;
                                    break;
                                }
                            }
                        }

                        if (cameraListChanged) {
                            updateCameraMenu();
                        }
                    }
                }
        }

        @Override
        public void onScheduleChanged(boolean empty, boolean isError) {
            super.onScheduleChanged(empty, isError);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if ((System.currentTimeMillis() - createdTime) < 3000) {
                        return;
                    }

                    VideoMode mode = getVideoMode();

                    boolean hadNoArchiveDays = (archiveDays == null);
                    archiveDays = loadArchiveDays(rigId);

                    if (mode == VideoMode.eVideoModeVideoArchive &&
                        activityIndicator == null) {

                        long requestedDate = 0;
                        VideoFragmentsRequestCause requestCause = null;

                        if (archiveDays != null &&
                                archiveDays.getLastDay() > 0 &&
                                hadNoArchiveDays) {

                            requestedDate = archiveDays.getLastDay() * 1000L;
                            requestCause = VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForLastDayOrToday;
                        } else if (selectedDate > 0) {

                            if (archiveItems != null) {
                                return;
                            }

                            requestedDate = selectedDate;
                            requestCause = VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForSelectedDay;
                        } else {
                            return;
                        }

                        requestFragmentsForDay(requestedDate, requestCause);
                    }
                }
            });
        }

        @Override
        public void onStreamChanged(boolean empty, boolean isError) {
            super.onStreamChanged(empty, isError);

           // Stream refreshes also touch views and the stream list, so they run on the UI thread.
           runOnUiThread(() -> refreshStreams());
        }

        @Override
        public void onItemStateChanged(final Manifest manifest, final int answerRigId, final short causeCode, final boolean isFull) {
            super.onItemStateChanged(manifest, answerRigId, causeCode, isFull);

            if(!isFull)
               return;
            // The cause code of the answer carries the cause of the request it belongs to.
            final VideoFragmentsRequestCause requestCause = VideoFragmentsRequestCause.fromCode(causeCode);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    VideoMode mode = getVideoMode();

                    if (rigId == answerRigId &&
                    manifest != null &&
                    manifest.getVersion() == 1) {

                        // A manifest without a first period is handled like one with no items.
                        NamedValueList items = (manifest.getFirstPeriod() != null) ? manifest.getFirstPeriod().getAdaptationSets() : null ;
                        boolean changed = false;

                        // A day picked by the user replaces the list only when it has items;
                        // otherwise a toast is shown and the current day stays.
                        if (requestCause == VideoFragmentsRequestCause.eVideoFragmentsRequestCauseAnotherLoadForSelectedDay) {

                            if (mode != VideoMode.eVideoModeVideoArchive) {
                                return;
                            }

                            if (items != null) {
                                changed = true;
                                selectedDate = manifest.getStartDay() * 1000L;
                            } else {
                                showNoDataForDate(DateUtils.calendarFromMillis(manifest.getStartDay() * 1000L));
                            }
                        } else if (requestCause == VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForSelectedDay ||
                                requestCause == VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForLastDayOrToday) {

                            // An initial load with no items searches backwards for a day with
                            // archive.
                            if (items == null) {
                                if (mode != VideoMode.eVideoModeVideoArchive) {
                                    return;
                                }

                                int itemTimeSeconds = manifest.getStartDay();

                                if (requestCause == VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForSelectedDay) {
                                    // For a selected day the search starts one day after today's
                                    // start, so the loop's first decrement tests today. With today
                                    // beginning at T seconds, itemTimeSeconds becomes T + 86400,
                                    // and the first check is at T.
                                    itemTimeSeconds = ((int)(DateUtils.today().getTimeInMillis() / 1000L)) + 86400;

                                    showNoDataForDate(DateUtils.calendarFromMillis(manifest.getStartDay() * 1000L));

                                    playbackPosition = Integer.MAX_VALUE - 1;
                                }

                                int beginDate = -1;
                                if (archiveDays != null) {
                                    // The day at index 0 of archiveDays is the lower bound of the
                                    // search; without archive days no search happens.
                                    beginDate = archiveDays.getDay(0);
                                }

                                // Look back day by day for the nearest day with archive
                                boolean foundNext = false;
                                if (beginDate > 0) {

                                    // Each pass steps back 86400 seconds and stops at the first
                                    // active day or when it falls below beginDate; for the
                                    // last-day cause the first day checked is the one before the
                                    // manifest's start day.
                                    while ((itemTimeSeconds -= 86400) >= beginDate) {
                                        if (archiveDays.isActiveAtEpochSecond(itemTimeSeconds)) {
                                            foundNext = true;
                                            break;
                                        }
                                    }

                                    if (foundNext) {
                                        long timeStart = itemTimeSeconds * 1000L;

                                        // The day found is requested with the last-day cause, so
                                        // its answer comes back through this handler and may
                                        // search again if it too is empty.
                                        requestFragments(timeStart, timeStart + 86400000L,
                                                VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForLastDayOrToday);
                                    }
                                }

                                // When no earlier day exists the watchdog is cancelled and the
                                // no-video state appears after the indicator finishes.
                                if (!foundNext) {
                                    cancelLoadTimeout();
                                    runAfterIndicator(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateNoVideoVisibility();
                                        }
                                    });
                                }
                            } else {
                                changed = true;
                            }
                        } else if (requestCause == VideoFragmentsRequestCause.eVideoFragmentsRequestCauseDateVerification) {

                            if (mode != VideoMode.eVideoModeVideoArchive) {
                                return;
                            }

                            // Only the answer to the outstanding verification is accepted;
                            // resetting pendingRequestTime to -1 makes any repeat of it be
                            // dropped.
                            if (pendingRequestTime < 0 || pendingRequestTime != (manifest.getStartDay() * 1000L)) {
                                return;
                            }

                            pendingRequestTime = -1;

                            if (items != null) {

                                changed = true;
                                selectedDate = manifest.getStartDay() * 1000L;
                            } else {
                                showNoDataForDate(DateUtils.calendarFromMillis(manifest.getStartDay() * 1000L));
                            }
                        } else if (requestCause == VideoFragmentsRequestCause.eVideoFragmentsRequestCauseUpdateForToday){

                            // Today's incremental updates only append segments and never replace
                            // archiveItems.
                            updatePlaylistItems(manifest);
                            return;
                        }

                        if (changed) {
                            // sameItems is true when the new list has the same items. In
                            // that case the camera menu is rebuilt only if it is currently hidden.
                            boolean sameItems = NamedValueComparator.sameNamedValues(items, archiveItems);

                            // After replacing the list, archiveIndex restarts at 0 and moves to
                            // the channel whose text exactly equals the saved name; if a saved
                            // "Cam2" sits at index 1 the index becomes 1, and an unknown name
                            // leaves it at 0.
                            archiveItems = items;

                            if (archiveItems != null) {
                                AppPreferences preferences = AppPreferences.getInstance();
                                String itemName = preferences.getVideoArchiveChannel(CVideoActivity.this, rigId);
                                archiveIndex = 0;

                                if (itemName != null && itemName.length() > 0) {
                                    for (int i = 0; i < archiveItems.size(); ++i) {
                                        NamedValue value = (NamedValue) archiveItems.get(i);
                                        if (value.getText().equals(itemName)) {
                                            archiveIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (requestCause != VideoFragmentsRequestCause.eVideoFragmentsRequestCauseUpdateForToday) {

                                // For a day that is today the two-minute update cycle starts;
                                // loading any other day stops it.
                                lastLoadTime = Calendar.getInstance().getTimeInMillis();

                                long todayDate = DateUtils.today().getTimeInMillis();
                                long itemDate = manifest.getStartDay() * 1000L;

                                if (todayDate == itemDate) {
                                    scheduleUpdateCheck(120000);
                                } else {
                                    cancelUpdateCheck();
                                }
                            }

                            // Outside archive mode the items are stored for later but not played.
                            if (mode != VideoMode.eVideoModeVideoArchive) {
                                return;
                            }

                            cancelLoadTimeout();

                            // Playback starts only after the indicator has finished.
                            runAfterIndicator(new Runnable() {
                                @Override
                                public void run() {

                                    loadArchivePlayback();
                                    setHasVideo(true);

                                    if ((cameraMenu != null && cameraMenu.isItemVisible() == false) ||
                                        !sameItems) {
                                        updateCameraMenu();
                                    }
                                }
                            });
                        }
                    } else if (requestCause == VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForSelectedDay ||
                        requestCause == VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForLastDayOrToday) {

                        if (mode != VideoMode.eVideoModeVideoArchive) {
                            return;
                        }

                        cancelLoadTimeout();

                        runAfterIndicator(new Runnable() {
                            @Override
                            public void run() {
                                updateNoVideoVisibility();
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * Runs every two minutes while today's archive is shown. It reschedules itself when less than
     * 120000 ms passed since the last load; with 45000 ms elapsed it waits another 75000.
     * Otherwise it requests everything after the earliest final segment time found across all
     * channels and representations, up to the end of today.
     */
    private void updatePlaylistItemsTask() {

        if (!this.manager.isActive) {
            return;
        }

        if (archiveItems == null) {
            return;
        }

        long todayDate = DateUtils.today().getTimeInMillis();

        if (selectedDate <= 0 || todayDate != selectedDate) {
            return;
        }

        if (lastLoadTime > 0) {
            long timeElapsed = Calendar.getInstance().getTimeInMillis() - lastLoadTime;

            if (timeElapsed < 120000) {
                scheduleUpdateCheck(120000 - timeElapsed);
                return;
            }
        }

        int lastVideoPos = Integer.MAX_VALUE;

        // Taking the smallest last-segment time means no representation misses segments, at the
        // cost of re-requesting some that others already have.
        for (Object entry : archiveItems) {

            NamedValue item = (NamedValue)entry;
            if (item.getRepresentations() == null) {
                continue;
            }

            for (Object stream : item.getRepresentations()) {

                if (((StreamInfo)stream).getSegments() == null) {
                    continue;
                }

                SegmentInfo endSegment = (SegmentInfo)((StreamInfo)stream).getSegments().getLast();
                if (endSegment.getTime() < lastVideoPos) {
                    lastVideoPos = endSegment.getTime();
                }
            }
        }

        // No segments anywhere means there is nothing to continue from.
        if (lastVideoPos == Integer.MAX_VALUE) {
            return;
        }

        // The request starts one second after the last known segment; the value is widened to long
        // before multiplying, so a time of 1000 seconds becomes 1001000 ms without int overflow.
        long requestBegin = ((long)lastVideoPos + 1) * 1000L;
        long requestEnd = todayDate + 86400000L;

        // Nothing is requested when the last segment already reaches the end of today.
        if (requestBegin >= requestEnd) {
            return;
        }

        requestFragments(requestBegin, requestEnd, VideoFragmentsRequestCause.eVideoFragmentsRequestCauseUpdateForToday);
    }

    /**
     * Appends new segments from an update answer to the playing playlist, but only when the
     * answer's day, taken at midnight, equals selectedDate. The stream being played comes from the
     * quality selection, or from the current channel's first representation when there is none.
     */
    private void updatePlaylistItems(Manifest manifest) {

        if (manifest.getFirstPeriod() != null && archiveItems != null) {

            long timeDate = DateUtils.toMidnightCalendarFromMillis(manifest.getStartDay() * 1000L).getTimeInMillis();
            if (selectedDate != timeDate) {
                return;
            }

            StreamInfo streamInfo = null;
            NamedValue archiveItem = null;

            if (qualitySelection != null) {
                streamInfo = qualitySelection.getSelectedStream();
                archiveItem = qualitySelection.getChannel();
            } else if (archiveItems != null && archiveItems.size() > 0 &&
                    archiveIndex < archiveItems.size()) {

                archiveItem = (NamedValue)archiveItems.get(archiveIndex);
                streamInfo = archiveItem.getFirstRepresentation();
            }

            List items = manifest.getFirstPeriod().getAdaptationSets();

            int oldItemCount = (archiveItems != null) ? archiveItems.size() : 0;
            // Channels are matched by id. Segments are appended only for the selected channel, in
            // of the stream currently chosen in the quality menu.
            for (int i = 0; i < items.size(); ++i) {
                for (int j = 0; j < oldItemCount; ++j) {

                    NamedValue newItem = (NamedValue)items.get(i);
                    NamedValue oldItem = (NamedValue)archiveItems.get(j);

                    if (newItem.getId() == oldItem.getId()) {
                        // matchRepresentations yields segment lists keyed by stream id, or null;
                        // only the list for the stream being played is appended, and only for the
                        // channel being played.
                        SparseArray newSegmentLists = oldItem.matchRepresentations(newItem);

                        if (newSegmentLists != null &&
                            archiveItem != null &&
                            newItem.getId() == archiveItem.getId() &&
                            streamInfo != null) {

                            SegmentListInfo newSegments = (SegmentListInfo)newSegmentLists.get(streamInfo.getId());
                            if (newSegments != null && archivePlayer != null) {

                                List newItems = toPlaylistItems(newSegments);

                                archivePlayer.appendItems(newItems);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces any pending check, so at most one is queued; a delay of 0 or less becomes 1000 ms.
     */
    private void scheduleUpdateCheck(long delay) {
        cancelUpdateCheck();
        handler.postDelayed(updateCheckTask, delay > 0 ? delay : 1000);
    }

    /**
     * Posts a fragment request for the rig after cause-specific bookkeeping. Empty or reversed
     * ranges, rig 0 and an inactive manager send nothing. Millisecond bounds become whole seconds,
     * so 86400000 ms is sent as 86400.
     */
    private void requestFragments(long beginTime, long endTime, VideoFragmentsRequestCause requestCause) {

        if (beginTime <= 0 || endTime <= 0 || beginTime >= endTime) {
            return;
        }

        if (rigId == 0) {
            return;
        }

        if (!this.manager.isActive) {
            return;
        }

        VideoFragmentsRequest request = new VideoFragmentsRequest((int)(beginTime / 1000L), (int)(endTime / 1000L), rigId);
        request.cause = requestCause;

        switch (requestCause) {

            case eVideoFragmentsRequestCauseAnotherLoadForSelectedDay:

                // A user-picked day starts at its beginning rather than the old position; the
                // quality choice is saved and any pending verification is dropped.
                playbackPosition = Integer.MAX_VALUE - 1;

                if (qualitySelection != null) {
                    qualitySelection.saveSelection();
                }

                pendingRequestTime = -1;
                break;

            case eVideoFragmentsRequestCauseDateVerification:
                // Remembered so that only the matching answer is accepted.
                pendingRequestTime = beginTime;
                break;

            case eVideoFragmentsRequestCauseInitialLoadForSelectedDay:
            case eVideoFragmentsRequestCauseInitialLoadForLastDayOrToday:

                // Initial loads set the shown day before the answer arrives, so the date label and
                // retries use it.
                selectedDate = beginTime;
                break;

            case eVideoFragmentsRequestCauseUpdateForToday:

                // Each update request restarts the two-minute cycle.
                lastLoadTime = Calendar.getInstance().getTimeInMillis();
                scheduleUpdateCheck(120000);
                break;

            default:
                break;
        }

       switch (requestCause) {
           case eVideoFragmentsRequestCauseInitialLoadForSelectedDay:
           case eVideoFragmentsRequestCauseInitialLoadForLastDayOrToday:

               // Initial loads also drop a pending verification and, in archive mode, start the
               // ten-second watchdog and the delayed indicator.
               pendingRequestTime = -1;

               if (getVideoMode() == VideoMode.eVideoModeVideoArchive) {
                   startLoadTimeout();
                   showActivityIndicator();
               }

               break;

           default:
               break;
       }

       ConnectionManager.getInstance().postEventWithPayload(ConnectionEvent.GET_VIDEO_FRAGMENTS, request);
    }

    /**
     * Normalises a day before requesting it. For the last-day cause, today is used when it has
     * archive; otherwise the date plus one day minus one millisecond is passed to truncateToDay
     * and the result is stepped back a day if it lies after today, with a null result giving 0,
     * which requestFragments rejects. A user-picked day with no known archive, or in the future,
     * is sent as a date verification instead.
     */
    private void requestFragmentsForDay(long dateMilliseconds, VideoFragmentsRequestCause requestCause) {

        if (dateMilliseconds <= 0) {
            return;
        }

        long todayDate = DateUtils.today().getTimeInMillis();
        if (requestCause == VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForLastDayOrToday) {

            if (archiveDays == null || !archiveDays.isActiveAt(todayDate)) {

                Date d = DateUtils.truncateToDay(DateUtils.calendarFromMillis(dateMilliseconds + 86400000L - 1).getTime());
                dateMilliseconds = (d != null) ? d.getTime() : 0;

                if (dateMilliseconds > todayDate) {
                    dateMilliseconds -= 86400000L;
                }
            } else {
                dateMilliseconds = todayDate;
            }

        } else {
            if (requestCause == VideoFragmentsRequestCause.eVideoFragmentsRequestCauseAnotherLoadForSelectedDay) {

                if (archiveDays == null || dateMilliseconds > todayDate || !archiveDays.isActiveAt(dateMilliseconds)) {
                    requestCause = VideoFragmentsRequestCause.eVideoFragmentsRequestCauseDateVerification;
                }
            }
        }

        requestFragments(dateMilliseconds, dateMilliseconds + 86400000L, requestCause);
    }

    /**
     * Opens the date picker for selectedDate unless one is already attached or no day has been
     * shown yet.
     */
    private void showDatePicker() {
        if (datePickerFragment != null && datePickerFragment.getActivity() != null) {
            return;
        }

        if (selectedDate <= 0) {
            return;
        }

        datePickerFragment = CustomDatePickerDialog.newInstance(DateUtils.calendarFromMillis(selectedDate));
        datePickerFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {

                Calendar calendar = Calendar.getInstance();
                // Clearing the calendar zeroes the time fields, so the picked day compares by its
                // midnight with selectedDate and reselecting the shown day requests nothing.
                calendar.clear();
                calendar.set(year, month, day);

                if (calendar.getTimeInMillis() == selectedDate) {
                    return;
                }

                requestFragmentsForDay(calendar.getTimeInMillis(), VideoFragmentsRequestCause.eVideoFragmentsRequestCauseAnotherLoadForSelectedDay);
            }
        });

        // Only days up to now on which archiveDays reports activity can be picked; without archive
        // days nothing is selectable.
        datePickerFragment.setDateValidator(new CustomDatePickerDialog.DateValidator() {
            @Override
            public boolean isSelectable(int year, int month, int day) {
                if (archiveDays == null) {
                    return false;
                }

                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(year, month, day);

                if (calendar.getTimeInMillis() > 0 &&
                        calendar.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()) {

                    return archiveDays.isActiveAt(calendar.getTimeInMillis());
                }

                return false;
            }
        });

        if (datePickerFragment != null && datePickerFragment.getActivity() != this) {
            datePickerFragment.showDialog(getFragmentManager());
        }
    }

    /**
     * Decides from the loaded data alone whether the current mode has anything to show.
     */
    private void updateNoVideoVisibility() {
        boolean hasVideo = false;

        VideoMode mode = getVideoMode();
        if (mode == VideoMode.eVideoModeRealTime) {
            if (realtimeStreams != null && realtimeStreams.size() > 0) {
                // Having streams or archive items sets hasVideo to true, which hides the "no video"
                // text (see setHasVideo).
                hasVideo = true;
            }
        } else {
            if (mode == VideoMode.eVideoModeVideoArchive) {
                if (archiveItems != null && archiveItems.size() > 0) {
                    hasVideo = true;
                }
            }
        }

        setHasVideo(hasVideo);
    }

    private void playStream(StreamItem item) {
        playStreamInternal(item, false);
    }

    /**
     * Stops both players first, so calling it outside realtime mode leaves nothing playing.
     * Offline and not-available streams show the offline state unless forced; RTSP and MJPEG go to
     * playVideo with options, and image streams to playImages.
     */
    private void playStreamInternal(StreamItem item, boolean force) {

        if (!this.manager.isActive) {
            return;
        }

        stopPlayers();

        VideoMode mode = getVideoMode();
        if (mode != VideoMode.eVideoModeRealTime) {
            return;
        }

        if (item == null) {
            return;
        }

        realtimePlayer.setVisibility(View.VISIBLE);

        MediaStreamType type = item.getType();
        String uri = item.getUrl();

        if (item.getStatus() == MediaStreamStatus.eMediaStreamStatusOffline ||
                item.getStatus() == MediaStreamStatus.eMediaStreamStatusNotAvail) {
            if (!force) {
                realtimePlayer.showOfflineState();
                return;
            }
        }

        realtimePlayer.stateListener = this;

        if (type == MediaStreamType.eMediaStreamTypeRealTimeStreaming ||
                type == MediaStreamType.eMediaStreamTypeMJPEG) {
            ArrayList options = new ArrayList();

            String optionString;
            if (type == MediaStreamType.eMediaStreamTypeMJPEG) {
                // For MJPEG the list ends up as the http access option followed by the mpjpeg mux
                // option, the second one added after the branch; RTSP gets only the TCP option.
                optionString = ":sout-standard-access=http";
                options.add(optionString);

                optionString = ":sout-standard-mux=mpjpeg";

            } else {
                optionString = ":rtsp-tcp";
            }

            options.add(optionString);
            realtimePlayer.playVideo(uri, options);

        } else {
            // Still-image streams go through playImages with the stream's Source Interval. Other
            // types get no player call, and the player stays visible.
            if (type == MediaStreamType.eMediaStreamTypeImaging) {
                realtimePlayer.playImages(uri, (int)item.getInterval());
            }
        }
    }

    private boolean playRealtimeIndex(int index) {
        return playRealtimeIndexForced(index, false);
    }

    /**
     * Stores the index before playing, and returns true for any valid index regardless of the
     * stream's status.
     */
    private boolean playRealtimeIndexForced(int index, boolean force) {

        if (realtimeStreams != null && realtimeStreams.size() > 0) {
            if (index >= 0 && index < realtimeStreams.size()) {
                realtimeIndex = index;
                playStreamInternal((StreamItem)realtimeStreams.get(index), force);

                return true;
            }
        }

        return false;
    }

    private void showNoDataToast(Calendar calendar) {
        String noData = this.getResources().getString(R.string.video_no_data_for_this_date);
        String message = DateUtils.formatDate(calendar, 1);

        MessageUtils.showToast(this, String.format(Locale.getDefault(), "%s %s", noData, message));
    }

    /**
     * Unlike showNoDataToast, the message adds a prompt to select another day.
     */
    private void showNoDataForDate(Calendar calendar) {
        String noData = this.getResources().getString(R.string.video_no_data_for_this_date);
        String message = DateUtils.formatDate(calendar, 1);

        String select = this.getResources().getString(R.string.video_select_another_day);
        MessageUtils.showToast(this, String.format(Locale.getDefault(), "%s %s.\n%s.", noData, message, select));
    }

    /**
     * Rebuilds archive playback for the current channel: stops the players, clears any failure
     * snackbar, sets the date label to selectedDate or today, rebuilds the quality menu between
     * beginUpdate and endUpdate, then sets the playlist at playbackPosition. Nothing happens while
     * the manager is inactive or outside archive mode.
     */
    private void loadArchivePlayback() {

        if (!this.manager.isActive) {
            return;
        }

        stopPlayers();

        MessageUtils.dismissByTag(getString(R.string.video_failed_to_load_video_fragments));

        VideoMode mode = getVideoMode();
        if (mode != VideoMode.eVideoModeVideoArchive) {
            return;
        }

        String dateFormattedStr = (selectedDate > 0) ? DateUtils.formatDate(DateUtils.calendarFromMillis(selectedDate), 3) : DateUtils.formatToday(3);

        archivePlayer.getTextViewDate().setText(dateFormattedStr);

        // Reset so that a channel without representations leaves no stale selection behind.
        qualitySelection = null;

        if (archiveItems != null && archiveItems.size() > 0 &&
                archiveIndex < archiveItems.size()) {

            NamedValue archiveItem = (NamedValue)archiveItems.get(archiveIndex);

            VideoQualityMenu qualityMenu = archivePlayer.getVideoQualityMenu();
            qualityMenu.beginUpdate();

            if (archiveItem.getRepresentations() != null && archiveItem.getRepresentations().size() != 0) {

                qualitySelection = new VideoQualitySelector(this, archiveItem, rigId);

                qualityMenu.setEnabled(true);

                int qualityCount = qualitySelection.getQualityCount();
                if (qualityCount > 0) {
                    qualityMenu.setLabels(qualitySelection.getQualityLabels());

                    qualityMenu.setSelectedIndex(qualitySelection.getSelectedIndex());
                }

            } else {
                qualityMenu.setEnabled(false);
            }

            qualityMenu.endUpdate();

            // Size and segments come from the chosen quality when a selector exists, otherwise
            // from the channel's first representation.
            Size2 size;
            if (qualitySelection != null) {
                size = qualitySelection.getSelectedSize();
            } else {
                StreamInfo streamInfo = archiveItem.getFirstRepresentation();
                size = new Size2(streamInfo.getWidth(), streamInfo.getHeight());
            }

            SegmentListInfo segments = null;
            if (qualitySelection != null) {
                segments = qualitySelection.getSelectedSegments();

            } else {
                segments = archiveItem.getFirstSegmentList();
            }

            archivePlayer.setVisibility(View.VISIBLE);

            archivePlayer.setPlaylist(size, toPlaylistItems(segments), playbackPosition);
        }
    }

    /**
     * Any earlier timer is cancelled first, so only one watchdog runs. The Timer fires once after
     * 10000 ms on its own thread, hence the hop to the UI thread; the snackbar is tagged with its
     * message so dismissByTag can remove it later, and its action calls retryArchiveLoad.
     */
    private void startLoadTimeout() {
        cancelLoadTimeout();

        loadTimer = new Timer();
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!manager.isActive) {
                            return;
                        }

                        if (getVideoMode() != VideoMode.eVideoModeVideoArchive) {
                            return;
                        }

                        final String message = getString(R.string.video_failed_to_load_video_fragments);
                        MessageUtils.showSnackbar(mainContainer, message, getString(R.string.action_text_try_again),
                        view -> retryArchiveLoad(), message);
                    }
                });
            }
        }, 10000);
    }

    private void cancelLoadTimeout() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
    }

    /**
     * Repeats the choice onScheduleChanged makes: the last archive day when days have just
     * appeared, otherwise the selected day while no items are loaded. After a request a fresh
     * watchdog is started; since startLoadTimeout cancels the previous one, only one runs.
     */
    private void retryArchiveLoad() {

        if (getVideoMode() != VideoMode.eVideoModeVideoArchive) {
            return;
        }

        boolean hadNoArchiveDays = (archiveDays == null);
        archiveDays = loadArchiveDays(rigId);

        boolean didRequest = false;

        if (archiveDays != null &&
                archiveDays.getLastDay() > 0 &&
                hadNoArchiveDays) {

            long requestedDate = archiveDays.getLastDay() * 1000L;

            requestFragmentsForDay(requestedDate, VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForLastDayOrToday);
            didRequest = true;
        } else {

            long date = selectedDate;
            if (date > 0 && archiveItems == null) {
                requestFragmentsForDay(date, VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForSelectedDay);
                didRequest = true;
            }
        }

        if (didRequest) {
            startLoadTimeout();
        }
    }

    /**
     * Pairs a chosen stream with its position so callers can set realtimeIndex together with
     * playing it.
     */
    private static class StreamSelection {
        public StreamItem stream;
        public int index;

        public StreamSelection(StreamItem stream, int index) {
            this.stream = stream;
            this.index = index;
        }
    }
}
