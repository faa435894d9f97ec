/*
 * Parses Days XML with DaysRigXmlHandler and reads the first DayRule from the result. All days are
 * derived from the current UTC day, so the test holds on any date it runs.
 */
package app.parse2;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

import app.schedule.RigSchedule;
import app.schedule.api.DayRule;

/**
 * Video days (FN_VIDEO_DAYS answer): per Rig, a comma list of epoch seconds.
 */
public class DaysRigXmlHandlerTest {

    private static final int DAY = 86400;
    /**
     * TODAY is the start of the current UTC day in epoch seconds, because the integer division by
     * 86400 drops the time of day.
     */
    private static final int TODAY = (int) (System.currentTimeMillis() / 1000 / DAY * DAY);

    private static RigSchedule parse(String xml) throws Exception {
        DaysRigXmlHandler handler = new DaysRigXmlHandler();
        handler.parse(new InputSource(new StringReader(xml)));
        return (RigSchedule) handler.getResult();
    }

    @Test
    public void daysAreTruncatedSortedAndUpToToday() throws Exception {
        int twoAgo = TODAY - 2 * DAY;
        int oneAgo = TODAY - DAY;
        // The input is unsorted and has a space after a comma. Two of its times fall on the same
        // day, and one lies three days ahead. Only twoAgo and oneAgo remain, each truncated to its
        // day, with the duplicate merged and the future day dropped, so getDay(2) is -1.
        RigSchedule schedule = parse("<Days Version=\"1\" RigId=\"7\"><Rig Id=\"7\">"
                + (oneAgo + 10) + ", " + (twoAgo + 500) + "," + (twoAgo + 5) + "," + (TODAY + 3 * DAY)
                + "</Rig></Days>");

        DayRule rule = (DayRule) schedule.getSchedules().getFirst();
        assertEquals(7, rule.getScheduleId());
        assertEquals(twoAgo, rule.getDay(0));
        assertEquals(oneAgo, rule.getDay(1));
        assertEquals(-1, rule.getDay(2));
        assertEquals(oneAgo, rule.getLastDay());
    }

    @Test
    public void rigWithoutIdKeepsNoDays() throws Exception {
        RigSchedule schedule = parse("<Days><Rig Id=\"0\">" + (TODAY - DAY) + "</Rig></Days>");

        // With Rig Id 0 no day is kept, so getLastDay is -1.
        assertEquals(-1, ((DayRule) schedule.getSchedules().getFirst()).getLastDay());
    }
}
