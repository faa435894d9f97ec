/*
 * Drives the rigs list end to end. Each test starts an AppHarness with a local test server, signs
 * in through the real LoginActivity, and checks what CRigsListActivity shows and which screens it
 * starts. open stores the display mode, points the login screen at the harness address and calls
 * signIn. signIn waits for the started intent, builds the list screen from it and waits until the
 * expected number of rows is shown. Tests change the server's DataSet before open to shape what
 * the list receives, and the harness is started and stopped around every test, so nothing carries
 * over from one test to the next.
 */
package ru.jaldarel.ascmanager.gui.rigs.rigs_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.archive.model.ArchiveRecord;
import app.settings.AppPreferences;
import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.rigs.rig_details.CRigDetailsActivity;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.grid.grid_view.CRigGridView;
import ru.jaldarel.ascmanager.gui.video.CVideoActivity;
import ru.jaldarel.ascmanager.gui.video.CVideoTabletActivity;
import ru.jaldarel.ascmanager.vv.views.LoginActivity;
import server.DataSet;
import testsupport.AppHarness;

/** Rigs list jobs (issue 9, rigs-list.md §1): from a real login to the stand-in, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class RigsListJobsTest {

    /**
     * These fields are filled in by open and signIn and read by the helpers below. They stay null
     * until open has run.
     */
    private AppHarness h;
    private ActivityController<LoginActivity> loginScreen;
    private LoginActivity login;
    private CRigsListActivity rigs;
    private ListView list;
    private ActivityController<CRigsListActivity> screen;

    @Before
    public void setUp() throws Exception {
        h = AppHarness.start();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /** Logs in as demo with the display mode stored as the menu stores it (grid 0, list 1) and waits for the rigs. */
    private void open(int mode, int rows) {
        // The mode must be stored before login, because the list screen reads it when it is
        // created.
        AppPreferences.getInstance().setRigDisplayMode(h.manager, mode);
        loginScreen = h.launchLoginController();
        login = loginScreen.get();
        // Without this, login would go to the configured address instead of the harness's local
        // server.
        AppHarness.setServerAddress(login, h.address());
        signIn(rows);
    }

    /** Presses Connect on the login screen as demo and opens the rigs list it starts. */
    private void signIn(int rows) {
        AppHarness.connect(login, "demo", "demo");
        Intent intent = AppHarness.awaitStarted(login, CRigsListActivity.class);
        // Pausing the login screen before the list is built and stopping it afterwards follows the
        // order Android uses for forward navigation, so the login screen's lifecycle callbacks
        // fire as they would on a device.
        loginScreen.pause();
        screen = Robolectric.buildActivity(CRigsListActivity.class, intent).setup();
        loginScreen.stop();
        rigs = screen.get();
        list = rigs.findViewById(R.id.rigs_list_listViewRigs);
        // the screen's 5-second load gate
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Rows arrive asynchronously after the gate. Polling until the count matches means a wrong
        // count shows up as a wait timeout.
        AppHarness.waitUntil(() -> shown() == rows);
    }

    /** The screen's own menu, as its toolbar shows it. */
    private Menu menu() {
        return ((Toolbar) rigs.findViewById(R.id.rigs_list_tool_bar)).getMenu();
    }

    /**
     * In list mode this returns the list adapter's count. Otherwise it returns the grid's item
     * count, or -1 while the grid has no adapter, so a wait for zero rows cannot pass before the
     * grid is set up.
     */
    private int shown() {
        if (list.getVisibility() == View.VISIBLE)
            return list.getAdapter().getCount();
        CRigGridView grid = rigs.findViewById(R.id.rigs_list_gridViewRigs);
        return grid.getAdapter() == null ? -1 : grid.getAdapter().getItemCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Robolectric does not lay views out by itself. Measuring and laying the list out at 1000
        // by 2000 px creates its child rows, and subtracting the first visible position turns an
        // adapter position into a child index.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String title(int position) {
        return ((ArchiveRecord) list.getAdapter().getItem(position)).getTitle();
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * is not found here.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void rigsAppearAfterLogin() {
        open(1, 3);

        assertEquals("Demo Operator", text(rigs.getWindow().getDecorView(), R.id.toolbar_textViewTitle));
        assertEquals("STANDIN", text(rigs.getWindow().getDecorView(), R.id.toolbar_leftTextViewTitle));
        assertEquals(View.INVISIBLE, rigs.findViewById(R.id.rigs_list_progressBarActivity).getVisibility());
        assertEquals("Rig 101", title(0));
        View first = row(0);
        assertEquals("Rig 101", text(first, R.id.row_textViewBrigadeName));
        assertEquals("North division", text(first, R.id.row_textViewDivisionName));
        assertEquals("North field Pad 3 Well 12", text(first, R.id.row_textViewGeoObjectName));
        // the stand-in turns through the works every two hours
        DataSet data = h.server.getData();
        // The server's current time in seconds picks the work the first rig is doing now, and the
        // row must show that work's name.
        int work = data.workAt(data.rigs.get(0), System.currentTimeMillis() / 1000L);
        assertEquals(data.works.stream().filter(w -> w.code == work).findFirst().get().name, text(first, R.id.row_textViewWorkName));
        assertFalse(text(first, R.id.row_textViewDate).isEmpty());
        assertFalse(text(first, R.id.row_textViewTime).isEmpty());
        assertTrue(text(first, R.id.row_textViewArchiveLoadingValue).endsWith("%"));
        // the offline rig's recorder sends no clock
        assertEquals("Rig 203", title(2));
        // The offline rig sends no clock, so its time cell is the empty string rather than a
        // formatted time.
        assertEquals("", text(row(2), R.id.row_textViewTime));
    }

    @Test
    public void noRigsShowsTheEmptyMessage() {
        // With no rigs on the server, the wait in signIn expects zero rows.
        h.server.getData().rigs.clear();
        open(1, 0);

        AppHarness.waitUntil(() -> text(rigs.getWindow().getDecorView(), R.id.rigs_list_textViewInfo).equals(rigs.getString(R.string.rigs_list_is_empty)));
        assertEquals(View.VISIBLE, rigs.findViewById(R.id.rigs_list_textViewInfo).getVisibility());
    }

    @Test
    public void aProfileWithoutTargetsShowsTheFailedMessage() {
        // With no storages, the profile has no targets, and the list load ends with the failure
        // text.
        h.server.getData().storages.clear();
        open(1, 0);

        AppHarness.waitUntil(() -> text(rigs.getWindow().getDecorView(), R.id.rigs_list_textViewInfo).equals(rigs.getString(R.string.rigs_list_failed_to_load_list)));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletRowsShowFirmwareAndNumberAndOpenTabletVideo() {
        open(1, 3);

        View first = row(0);
        assertEquals("4.1.7", text(first, R.id.row_textViewFirmware));
        // contains is used because the row can show text around the number.
        assertTrue(text(first, R.id.row_textViewNumber).contains("650"));
        first.findViewById(R.id.row_imageButtonVideo).performClick();
        // Idling lets the work posted by the click run before the next started activity is read.
        AppHarness.idle();
        assertEquals(CVideoTabletActivity.class.getName(), shadowOf(rigs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gridShowsCardsWithTheDayPreview() throws Exception {
        open(0, 3);

        CRigGridView grid = rigs.findViewById(R.id.rigs_list_gridViewRigs);
        assertEquals(View.VISIBLE, grid.getVisibility());
        AppHarness.waitUntil(() -> grid.getChildCount() == 3);
        assertEquals("Rig 101", text(grid.getChildAt(0), R.id.gi_textViewBrigadeName));
        View preview = grid.getChildAt(0).findViewById(R.id.gi_graphPreview);
        // graphData becomes non-null once the preview has its data. Reflection errors are rethrown
        // as AssertionError, so the lambda needs no checked exception.
        AppHarness.waitUntil(() -> {
            try {
                return field(preview, "graphData") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // a card opens the rig's details
        grid.getChildAt(0).performClick();
        Intent details = shadowOf(rigs).getNextStartedActivity();
        assertEquals(CRigDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Rig 101", ((ArchiveRecord) details.getSerializableExtra("gui_rig_info")).getTitle());
    }

    @Test
    public void searchFiltersTitlesAndNumbersOnlyAtTheirStart() {
        open(1, 3);

        shadowOf(rigs).clickMenuItem(R.id.rl_action_search);
        SearchView search = (SearchView) rigs.findViewById(R.id.rl_action_search);
        search.findViewById(R.id.search_button).performClick();
        // Matching ignores case, so "RIG 10" matches Rig 101 and Rig 102 but not Rig 203, leaving
        // two rows.
        search.setQuery("RIG 10", false);
        assertEquals(2, list.getAdapter().getCount());
        // "2" is in "Rig 102" only after another digit
        search.setQuery("2", false);
        // The one row left is Rig 203, the only title with a number that starts with 2.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Rig 203", title(0));
        search.findViewById(R.id.search_close_btn).performClick();
        AppHarness.idle();
        // Closing the search clears the filter, and all three rows come back.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void menuHidesUnnamedSwitchesModeAndSetsThePeriod() {
        // An all-digit title makes the third rig count as unnamed under the hide option.
        h.server.getData().rigs.get(2).name = "203";
        open(1, 3);

        menu().performIdentifierAction(R.id.rl_action_rig_list_hide_rigs_without_name, 0);
        // The 300 ms of idling lets the re-filter posted by the menu action run before the rows
        // are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppPreferences.getInstance().isShouldHideRigsWithoutName(rigs));

        menu().performIdentifierAction(R.id.rl_action_display_mode_grid, 0);
        assertEquals(0, AppPreferences.getInstance().getRigDisplayMode(rigs));
        // Grid mode hides the list as INVISIBLE, so shown() now counts the grid's items.
        assertEquals(View.INVISIBLE, list.getVisibility());
        AppHarness.waitUntil(() -> shown() == 2);

        menu().performIdentifierAction(R.id.rl_action_rig_list_60days, 0);
        assertEquals(60, AppPreferences.getInstance().getPeriodRelatedToRigSet(rigs, 30));
        // the field the storage-list poll reads as its days back
        AppHarness.waitUntil(() -> app.parser.ConnectionManager.getInstance().periodDays == 60);

        // back and in again: the new menu ticks what the preferences hold, one item of each group
        rigs.onBackPressed();
        // Going back runs the real order: the list pauses, the login screen restarts and resumes,
        // then the list stops and is destroyed. Signing in again expects two rows because the hide
        // option is still stored.
        screen.pause();
        loginScreen.restart().resume();
        screen.stop().destroy();
        signIn(2);
        assertTrue(menu().findItem(R.id.rl_action_rig_list_hide_rigs_without_name).isChecked());
        assertTrue(menu().findItem(R.id.rl_action_display_mode_grid).isChecked());
        assertTrue(menu().findItem(R.id.rl_action_rig_list_60days).isChecked());
    }

    @Test
    public void rowOpensDetailsAndVideoOnlyForEnabledRigs() {
        open(1, 3);

        // The row view passed in comes from the laid-out list, as a real tap would supply it.
        list.performItemClick(row(0), 0, 0);
        Intent details = shadowOf(rigs).getNextStartedActivity();
        assertEquals(CRigDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Rig 101", ((ArchiveRecord) details.getSerializableExtra("gui_rig_info")).getTitle());
        // a second tap before coming back is ignored
        list.performItemClick(row(1), 1, 0);
        // Null here means no second activity was started.
        assertNull(shadowOf(rigs).getNextStartedActivity());
        // back from the details screen
        screen.pause().resume();

        // Rig 203 has no cameras
        row(2).findViewById(R.id.row_imageButtonVideo).performClick();
        // Null here means the video button of a rig without cameras started nothing.
        assertNull(shadowOf(rigs).getNextStartedActivity());
        row(0).findViewById(R.id.row_imageButtonVideo).performClick();
        assertEquals(CVideoActivity.class.getName(), shadowOf(rigs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backLogsOutToTheLoginScreen() {
        open(1, 3);

        // Right after login the status shows the success text. Going back must clear it.
        assertEquals(login.getString(R.string.authorization_success), AppHarness.status(login));
        rigs.onBackPressed();
        // onBackPressed finishes the list screen at once.
        assertTrue(rigs.isFinishing());
        // the login screen below hears DISCONNECTED: status cleared, Connect enabled again
        AppHarness.waitUntil(() -> AppHarness.status(login).isEmpty() && login.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void storageListsForANewPeriodRefreshTheRows() {
        open(1, 3);

        // The well changes on the server after the rows have loaded. Only the fetch started by
        // choosing the 90-day period can bring the new name into the row.
        h.server.getData().rigs.get(0).well = "Well 99";
        shadowOf(rigs).clickMenuItem(R.id.rl_action_rig_list_90days);
        AppHarness.waitUntil(() -> text(row(0), R.id.row_textViewGeoObjectName).endsWith("Well 99"));
    }
}
