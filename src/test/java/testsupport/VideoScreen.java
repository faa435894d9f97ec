/*
 * Drives the app from login to the video screen of one rig. loginToRigsList logs in and starts the
 * rigs list from the Intent the login screen launched. pressVideo finds and clicks the rig's video
 * button and captures the video Intent. open starts CVideoActivity or CVideoTabletActivity from
 * that Intent. rigsList is shared state: pressVideo creates it on first use, open stops it, and
 * backToRigsList brings it back.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.archive.model.ArchiveRecord;
import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.CRigsListActivity;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.grid.grid_view.CRigGridView;
import ru.jaldarel.ascmanager.gui.video.CVideoActivity;
import ru.jaldarel.ascmanager.gui.video.CVideoTabletActivity;
import ru.jaldarel.ascmanager.vv.views.LoginActivity;

/**
 * The video screen as a user reaches it: log in, wait for the rig in the rigs list, press the
 * rig's video button, and start the activity from the Intent the list started.
 */
public final class VideoScreen {

    public final AppHarness harness;
    public ActivityController<CRigsListActivity> rigsList;
    /**
     * Set by isRig to the last matching record seen during pressVideo.
     */
    public ArchiveRecord rig;

    public VideoScreen(AppHarness harness) {
        this.harness = harness;
    }

    /** Logs in as demo and opens the rigs list; the first call only. */
    public void loginToRigsList() {
        ActivityController<LoginActivity> login = harness.launchLoginController();
        harness.setServerAddress(login.get(), harness.address());
        harness.connect(login.get(), "demo", "demo");
        Intent rigsIntent = harness.awaitStarted(login.get(), CRigsListActivity.class);
        // Login is paused before the rigs list is set up and stopped afterwards, the order in
        // which one activity hands over to the next.
        login.pause();
        rigsList = Robolectric.buildActivity(CRigsListActivity.class, rigsIntent).setup();
        login.stop();   // behind the rigs list, as the system leaves it
    }

    /**
     * Presses the video button of the rig, in the grid (the first-start display mode) or in the
     * list row, whichever shows; returns the Intent the rigs list starts.
     */
    public Intent pressVideo(int rigId) {
        if (rigsList == null)
            loginToRigsList();
        CRigsListActivity list = rigsList.get();
        ListView listView = list.findViewById(R.id.rigs_list_listViewRigs);
        CRigGridView grid = list.findViewById(R.id.rigs_list_gridViewRigs);
        final View[] button = {null};
        // The list shows what has come once its 5 s gate opens.
        waitFor(() -> {
            // Only the grid's currently laid-out child views are searched. The loop does not stop
            // at a match, so the last matching item wins.
            if (grid.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    View item = grid.getChildAt(i);
                    if (isRig(grid.getItemForView(item), rigId))
                        button[0] = item.findViewById(R.id.gi_imageButtonVideo);
                }
            } else {
                // Each list row is built fresh by getView with no recycled view, so the clicked
                // button sits in that detached row, not in a child of the ListView.
                ListAdapter adapter = listView.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    if (isRig(adapter.getItem(i), rigId))
                        button[0] = adapter.getView(i, null, listView).findViewById(R.id.row_imageButtonVideo);
                }
            }
            return button[0] != null;
        }, 3 * AppHarness.TIMEOUT_MS);
        button[0].performClick();
        AppHarness.idle();
        Intent intent = awaitVideoIntent(list);
        rigsList.pause();
        return intent;
    }

    private boolean isRig(Object item, int rigId) {
        // A record matches only when its bounds' top equals rigId and it is enabled. For example,
        // an enabled record with top 7 matches pressVideo(7).
        if (!(item instanceof ArchiveRecord) || ((ArchiveRecord) item).getBounds().getTop() != rigId
                || !((ArchiveRecord) item).isEnabled())
            return false;
        rig = (ArchiveRecord) item;
        return true;
    }

    private static Intent awaitVideoIntent(CRigsListActivity list) {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity()) != null) {
                // An Intent with no component maps to "" and never matches. Non-video Intents are
                // consumed and dropped.
                String name = (i.getComponent() != null) ? i.getComponent().getClassName() : "";
                if (name.equals(CVideoActivity.class.getName()) || name.equals(CVideoTabletActivity.class.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Starts the video activity the Intent names, as the system would, and lets it settle. */
    @SuppressWarnings("unchecked")
    public ActivityController<? extends CVideoActivity> open(Intent intent) {
        // Any component other than CVideoTabletActivity opens CVideoActivity.
        Class<? extends CVideoActivity> cls = intent.getComponent().getClassName().equals(CVideoTabletActivity.class.getName())
                ? CVideoTabletActivity.class : CVideoActivity.class;
        ActivityController<? extends CVideoActivity> c = Robolectric.buildActivity(cls, intent).setup();
        // The rigs list is stopped only after the video activity is set up, the same hand-over
        // order as in loginToRigsList.
        if (rigsList != null)
            rigsList.stop();
        AppHarness.idle();
        return c;
    }

    /** Logs in (first time), presses the rig's video button and opens the video screen. */
    public CVideoActivity openRig(int rigId) {
        return open(pressVideo(rigId)).get();
    }

    /** The rigs list lets the video button be pressed again once it is back in front. */
    public void backToRigsList(ActivityController<? extends CVideoActivity> video) {
        video.pause();
        // The rigs list resumes before the video activity is stopped and destroyed, as when the
        // user goes back.
        rigsList.restart().resume();
        video.stop().destroy();
        // The condition holds at once, so this runs a single looper round that moves the clock 20
        // ms; the 100 ms timeout never comes into play.
        waitFor(() -> true, 100);
    }

    /**
     * Like AppHarness.waitUntil, but the main looper's clock follows the real time, so the
     * delayed posts of the players (seeks, indicators, clock ticks) come due.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        waitFor(condition, AppHarness.TIMEOUT_MS);
    }

    /** Lets the given real time pass with the main looper's clock following it. */
    public static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout is ms plus TIMEOUT_MS, so the deadline always lies past the target time.
        waitFor(() -> System.currentTimeMillis() >= end, ms + AppHarness.TIMEOUT_MS);
    }

    public static void waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Unlike AppHarness.waitUntil, each round moves the looper clock 20 ms before the
            // condition is tested.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("condition not reached within " + timeoutMs + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
