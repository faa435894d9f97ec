/*
 * Checks the rules under the rigs list with no login or server: title order under
 * NaturalOrderComparator, the number-search rule shared by PhoneRowAdapter and RigGridAdapter,
 * which records removeRigsWithoutName drops, the label size drawn by CGraphPreview, and
 * LabeledRange equality. The rigs helper builds the records, giving each one a title and a value
 * tied to its position. The plain Application config keeps the app's own Application class out of
 * these tests.
 */
package ru.jaldarel.ascmanager.gui.rigs.rigs_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.archive.model.ArchiveList;
import app.archive.model.ArchiveRecord;
import app.sorting.NaturalOrderComparator;
import app.ui.rows.PhoneRowAdapter;
import model.LabeledRange;
import rig.grid.RigGridAdapter;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.grid.graph_preview.CGraphPreview;
import ui.search.SearchableListAdapter;

/**
 * The rules the rigs list rests on: natural title order, the search rule for numbers (list and
 * grid), and which rigs "hide rigs without name" keeps. (A target becoming an ArchiveRecord:
 * app.view.TargetInfoTaskTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RigsListRulesTest {

    private static ArchiveList rigs(String... titles) {
        ArchiveList list = new ArchiveList();
        for (String t : titles) {
            ArchiveRecord r = new ArchiveRecord();
            // The second value is the record's 1-based position, so no two records built here
            // share it.
            r.setBoundsValues(1, list.size() + 1, 0, 0);
            r.setTitleAndFlag(t, true);
            list.add(r);
        }
        return list;
    }

    private static List<String> titles(List<ArchiveRecord> list) {
        List<String> result = new ArrayList<>();
        for (ArchiveRecord r : list) result.add(r.getTitle());
        return result;
    }

    @Test
    public void titlesSortWithNumbersByValue() {
        ArchiveList list = rigs("Rig 10", "Rig 2", "Rig 2a", "Rig", "Pad 7", "Rig 9");
        Collections.sort(list, new NaturalOrderComparator());
        // "Rig" sorts before "Rig 2" because it is a prefix. Numbers compare by value, so 2 comes
        // before 2a, 9 and 10.
        assertEquals(Arrays.asList("Pad 7", "Rig", "Rig 2", "Rig 2a", "Rig 9", "Rig 10"), titles(list));
    }

    @Test
    public void aNumberMatchesOnlyWhereANumberStartsInListAndGrid() {
        Context context = RuntimeEnvironment.getApplication();
        // "12" matches only where a number starts: Rig 12, 12 North, Rig 123, and Pad 3-12 after
        // the hyphen, but not the 12 inside 112. "rig" matches every title that contains it,
        // ignoring case, so RIG 5 is kept while 12 North and Pad 3-12 are dropped.
        ArchiveList all = rigs("Rig 12", "Rig 112", "12 North", "Rig 123", "Pad 3-12", "RIG 5");
        List<String> numbers = Arrays.asList("Rig 12", "12 North", "Rig 123", "Pad 3-12");
        List<String> text = Arrays.asList("Rig 12", "Rig 112", "Rig 123", "RIG 5");

        SearchableListAdapter list = new PhoneRowAdapter(context, new ArchiveList());
        list.setItems(all, false);
        list.filter("12");
        assertEquals(numbers, titles(list.getItems()));
        list.filter("rig");
        assertEquals(text, titles(list.getItems()));
        // An empty filter brings back all six records.
        list.filter("");
        assertEquals(6, list.getCount());

        // The grid adapter is fed the same list so both views are held to the same rule.
        RigGridAdapter grid = new RigGridAdapter(context);
        grid.setRigs(all);
        grid.setFilter("12");
        assertEquals(numbers, shown(grid));
        grid.setFilter("rig");
        assertEquals(text, shown(grid));
        grid.setFilter("");
        assertEquals(6, grid.getItemCount());
    }

    private static List<String> shown(RigGridAdapter grid) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < grid.getItemCount(); i++) result.add(grid.getItem(i).getTitle());
        return result;
    }

    @Test
    public void hidingKeepsRigsNamedInTheDirectoryWithATitleNotAllDigits() throws Exception {
        ArchiveList list = rigs("Rig 5", "305", "Rig 6");
        list.get(2).setTitle("Server A"); // no directory name: shown under the target's name
        CRigsListActivity screen = Robolectric.buildActivity(CRigsListActivity.class).get();
        // removeRigsWithoutName is private, so it is called by reflection, and it changes the list
        // in place. The all-digit "305" and "Server A", which has no directory name, are dropped,
        // leaving only "Rig 5".
        Method hide = CRigsListActivity.class.getDeclaredMethod("removeRigsWithoutName", ArchiveList.class);
        hide.setAccessible(true);
        hide.invoke(screen, list);
        assertEquals(Collections.singletonList("Rig 5"), titles(list));
    }

    /** On a dense screen a short label under a preview's value is drawn at most one text step above the value. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void aShortPreviewLabelStaysNearTheValueSize() {
        Context context = RuntimeEnvironment.getApplication();
        CGraphPreview preview = new CGraphPreview(context, null);
        preview.layout(0, 0, 300, 200);
        preview.setTexts("No data", "8 h");
        Map<String, Float> sizes = new HashMap<>();
        // This canvas draws nothing. It records the text size of each string drawn, keyed by the
        // text.
        preview.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                sizes.put(text, paint.getTextSize());
            }
        });
        // One sp converted to pixels: at xhdpi with the default font scale this is 2 px.
        float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());
        // The 0.01 absorbs float rounding. The sizes map in the message shows every recorded size
        // if the check fails.
        assertTrue(sizes.toString(), sizes.get("8 h") <= sizes.get("No data") + step + 0.01f);
    }

    /** Two preview ranges of one rig that differ only in their hours are two ranges. */
    @Test
    public void previewRangesDifferingInHoursAreTwo() {
        LabeledRange eight = new LabeledRange(101, 2, 0, 8);
        LabeledRange day = new LabeledRange(101, 2, 0, 24);
        // The set keeps both ranges only if equals and hashCode take the last argument into
        // account.
        assertEquals(2, new HashSet<>(Arrays.asList(eight, day)).size());
    }
}
