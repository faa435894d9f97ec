/*
 * Keeps the archived day entries of one brigade and the day currently selected among them. Month
 * requests go through MonthRequestCache, which posts storage-list requests to ConnectionManager
 * and holds back months that were already answered or were asked for recently. Answers reach the
 * observer, which reads AppState under its read lock and builds sorted DayEntry lists. It then
 * posts the merge and the first selection to the main looper, where CalendarListener is told.
 * Selecting a day, through refreshMonth or selectEntry, ends in applyEntry, which posts a
 * storage-data request for that entry.
 */
package app.calendar;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.connection.ConnectionEvent;
import app.connection.ConnectionManager;
import app.events.EventDispatcher;
import app.events.Listener;
import app.events.ListenerAdapter;
import app.model.IntQuad;
import app.model.StorageListsRequest;
import app.model.StorageListsRequest.StorageListsRequestCause;
import app.state2.AppState;
import app.util.ConvertUtils;
import app.util.DateUtils;
import app.xml2.Channel;
import app.xml2.FileInfo;
import app.xml2.ValueList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import app.storage.StorageListData;
import app.storage.BrigadeInfo;

/**
 * The observer's updates are posted to the main looper, and the entry lists are replaced or
 * extended inside synchronized (this).
 */
public final class CalendarModel
{
    /**
     * Stays -1 when the constructor gets a non-positive id. Then storageCache stays null and the
     * observer is never registered, so month requests and storage-data posts are skipped.
     */
    private int brigadeId = -1;

    private List<DayEntry> entries = null;   // Sorted entries list.
    /**
     * Unpacked dates of the entries, kept in file order with later dates appended; unlike entries
     * it is never sorted.
     */
    private List<Calendar> entryDates = null;
    /**
     * Orders by descending day key: keys 20 and 10 compare as -1, so 20 comes first. The raw
     * Comparator forwards compare to compareEntries through casts.
     */
    private final Comparator<DayEntry> dayOrder = new Comparator() {
        public int compareEntries(DayEntry day1, DayEntry day2) {
            final int d1 = day1.getDayKey();
            final int d2 = day2.getDayKey();

            if (d1 > d2) return -1;
            if (d1 < d2) return 1;
            return 0;
        }
        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((DayEntry)o1, (DayEntry)o2);
        }
    };

    /**
     * -1 means no day is selected yet: nextDay and previousDay then do nothing, and the first load
     * picks a day only while it is still -1.
     */
    private int selectedDayKey = -1;
    private Calendar selectedDate = Calendar.getInstance();
    /**
     * Index into the current day's matching entries; refreshMonth resets it to 0 on user moves or
     * when it no longer fits.
     */
    private int selectedIndex = 0;
    /**
     * Holds the day's entries only when there is more than one match; otherwise null.
     */
    private List<DayEntry> selectionOptions = null;
    /**
     * True after a refresh finds no entry for the day and false after applyEntry; callers may also
     * set it.
     */
    private boolean settled = false;
    /**
     * Zero until set, so the first refreshIfStale call always refreshes.
     */
    private long lastRefreshTime;

    /**
     * Remembers which months of one brigade were asked for and whether an answer with files
     * covered them, so repeated navigation does not repeat requests.
     */
    public static class MonthRequestCache
    {
        private final int brigadeId;
        /**
         * Maps month | year << 4 to a RequestState; months 1 to 12 fit in the low 4 bits.
         */
        private final SparseArray requestCache = new SparseArray<RequestState>();
        /**
         * The last request posted, kept so requestStorageLists can post the same object again.
         */
        private StorageListsRequest lastRequest = null;

        public MonthRequestCache(int brigadeId) {
            this.brigadeId = brigadeId;
        }

        /**
         * Records a month and, when requestBack is set and the month may be asked for, posts a
         * storage-list request covering its days. force drops any earlier state first, so the
         * month is treated as new.
         */
        private synchronized void fetchMonth(int month, int year, boolean force, boolean requestBack) {
            RequestState monthState;
            boolean isFirstRequest;
            // Example: month 3 of year 2 gives 3 | 32 = 35.
            final int key = month | (year << 4);

            monthState = (RequestState)requestCache.get(key);

            if ((monthState != null) && force) {
                requestCache.remove(key);
                monthState = null;
            }

            // Read after a forced removal but before the put below, so the first month stored in
            // an empty cache marks its request as a first load.
            isFirstRequest = (requestCache.size() == 0);

            boolean canDo = false;
            if (monthState != null) {
                // An existing month is asked for again only while it is still waiting and its last
                // request is more than 5 s old. A month marked not empty is never asked for again
                // unless forced.
                if (monthState.status == RequestStatus.eRequestOfDaysResultWaiting) {
                    if ((System.currentTimeMillis() - monthState.timestamp) > 5*1000) {
                        canDo = true;
                    }
                }
            } else {
                monthState = new RequestState(month, year);
                monthState.status = RequestStatus.eRequestOfDaysResultWaiting;
                requestCache.put(key, monthState);
                // A month seen for the first time is stored as waiting and may be requested.
                canDo = true;
            }

            // With requestBack false the month is only recorded and its timestamp stays 0, so a
            // later single-month request for it passes the 5 s check at once.
            if (canDo && requestBack) {
                monthState.timestamp = System.currentTimeMillis();

                // Get the storage lists for a whole month for a certain brigade.
                final int range[] = DateUtils.dayRangeOfMonth(month, year);

                final int startDate = range[0];
                // If the month's day range has a non-positive bound, nothing is posted. The state
                // keeps its fresh timestamp, so another try must wait 5 s.
                if (startDate > 0) {
                    final int endDate = range[1];
                    if (endDate > 0) {
                        // Create the request object
                        StorageListsRequest request = new StorageListsRequest(brigadeId, startDate, endDate);
                        // Mark if the request is first ever
                        if (isFirstRequest) {
                            request.cause = StorageListsRequestCause.eStorageListsRequestCauseFirstLoad;
                        }
                        // Cache the request
                        lastRequest = request;
                        // Issue the request
                        ConnectionManager.getInstance().postEventWithPayload(
                            ConnectionEvent.GET_STORAGE_LISTS_FOR_SPECIFIED_BRIGADE, request
                        );
                    }
                }
            }
        }

        /**
         * Asks for one month without forcing; this is held back while an earlier request for it is
         * under 5 s old, or once the month is marked not empty.
         */
        public final void requestMonth(int month, int year) {
            fetchMonth(month, year, false, true);
        }

        /**
         * The non-forced form of requestMonthsRange.
         */
        public final void requestMonths(Integer[] months, Integer[] years, int startDate, int endDate) {
            requestMonthsRange(months, years, startDate, endDate, false);
        }

        /**
         * Records every listed month. When startDate and endDate form a valid range it sends one
         * request for the whole range; otherwise it asks for the months one by one. Null or
         * mismatched arrays do nothing.
         */
        public final synchronized void requestMonthsRange(final Integer[] months, final Integer[] years, int startDate, int endDate, boolean force) {
            if (months == null || years == null || months.length != years.length)
                return;

            // Only a request made while nothing is cached yet is a first load; a forced one that
            // adds to loaded entries is not. The check runs before the loop adds cache entries.
            boolean isFirstRequest = (requestCache.size() == 0);
            // A non-positive bound or a reversed range falls back to one request per month through
            // fetchMonth.
            final boolean perMonthRequests = (
                startDate <= 0
                || endDate <= 0
                || startDate > endDate
            );

            for (int i=0; i< months.length; i++) {
                fetchMonth(months[i], years[i], force, perMonthRequests);
            }

            // Sent even when every month was already cached, since the loop above posts nothing in
            // this mode.
            if (!perMonthRequests) {
                // Make single request for the whole range
                StorageListsRequest request = new StorageListsRequest(brigadeId, startDate, endDate);
                if (isFirstRequest) {
                    request.cause = StorageListsRequestCause.eStorageListsRequestCauseFirstLoad;
                }
                // Cache the request
                lastRequest = request;
                // Issue the request
                ConnectionManager.getInstance().postEventWithPayload(
                    ConnectionEvent.GET_STORAGE_LISTS_FOR_SPECIFIED_BRIGADE, request
                );
            }
        }

        public final StorageListsRequest getLastRequest() {
            return lastRequest;
        }

        /**
         * Called for each month that an answer's files cover; months never requested are not
         * added.
         */
        public final synchronized void markNotEmpty(int month, int year) {
            RequestState state = (RequestState)requestCache.get(
                month | (year << 4)
            );

            if (state == null)
                return;

            state.status = RequestStatus.eRequestOfDaysResultNotEmpty;
        }
    }
    private MonthRequestCache storageCache;

    /**
     * Request state of one month. Equal states have the same month and year, and hashCode uses the
     * same packing as the cache key.
     */
    public static class RequestState
    {
        public int month;
        public int year;
        public RequestStatus status = RequestStatus.eRequestOfDaysResultWaiting;

        /**
         * Time of the last posted request for this month, in milliseconds; 0 if none was posted.
         */
        private long timestamp = 0;

        public RequestState(int month, int year) {
            this.month = month;
            this.year = year;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual;

            if (this == o)
                return true;

            if (null == o || getClass() != o.getClass())
                return false;

            final RequestState state = (RequestState)o;
            isEqual = (this.month == state.month && this.year == state.year);

            return isEqual;
        }

        @Override
        public int hashCode() {
            return month | (year << 4);
        }
    }

    /**
     * A month waits until an answer with files covers it, then becomes NotEmpty. Only a forced
     * request, which replaces the state, brings it back to waiting.
     */
    public enum RequestStatus
    {
        eRequestOfDaysResultWaiting,
        eRequestOfDaysResultNotEmpty,
    }

    /**
     * Optional; every call site checks it for null.
     */
    public CalendarListener listener = null;
    /**
     * Neighbour month keys that were last prefetched; -1 so the first user move always prefetches.
     */
    private int lastNextMonthKey = -1;
    private int lastPreviousMonthKey = -1;

    /**
     * With a positive id this creates the cache, asks for the default three months and registers
     * the observer; with any other id nothing is set up.
     */
    public CalendarModel(int brigadeId) {
        if (brigadeId <= 0)
            return;

        this.brigadeId = brigadeId;
        this.storageCache = new MonthRequestCache(brigadeId);

        this.prefetchDefault();

        EventDispatcher.getInstance().addListener(observer);
    }

    /**
     * entries must be sorted newest first; before the first load (or after a reset) they are null
     * and nothing matches. Collects exact matches and stops at the first older key. With takeLast
     * and no exact match, returns that nearest older entry. The set collapses equal entries, so the
     * result order is unspecified.
     */
    private List<DayEntry> findMatchingEntries(int dayKey, boolean takeLast) {
        // A set, so equal entries (same key, list number and storage id) appear once.
        Set<DayEntry> matching = new HashSet<>();

        if (entries == null)
            return new ArrayList<>();

        for (DayEntry entry : entries) {
            if (entry.getDayKey() == dayKey) {
                matching.add(entry);
            } else if (entry.getDayKey() >= dayKey) {
                // Just skip
            } else if (entry.getDayKey() < dayKey) {
                // Example with keys 30, 20, 10: asking for 25 skips 30 and stops at 20, returning
                // [20] with takeLast and an empty list without it. Asking for 20 collects the
                // entries with key 20 and stops at 10.
                if (matching.size() == 0 && takeLast) {
                    matching.add(entry);
                }
                break;
            }
        }

        return new ArrayList<>(matching);
    }

    /**
     * Makes entry the selected day and posts GET_STORAGE_DATA with the brigade id, day key, list
     * number and storage id.
     */
    private void applyEntry(DayEntry entry, Calendar date) {
        selectedDayKey = entry.getDayKey();
        selectedDate = date;
        settled = false;
        // Zeroing the stamp lets the next refreshIfStale go ahead unless onRefresh records a newer
        // time first.
        lastRefreshTime = 0;

        if (listener != null) {
            listener.onEntryApplied(entry);
        }

        if (brigadeId > 0) {
            final IntQuad payload = new IntQuad(brigadeId, entry.getDayKey(), entry.getListNumber(), entry.getStorageId());
            ConnectionManager.getInstance().postEventWithPayload(ConnectionEvent.GET_STORAGE_DATA, payload);
        }
    }

    /**
     * A user move: refreshMonth prefetches the neighbour months and resets the chosen index.
     */
    private void loadMonth(Calendar monthDate) {
        refreshMonth(monthDate, true);
    }

    /**
     * Reselects the day of monthDate among the loaded entries; monthDate names a full day, not
     * just a month. With isUserAction it also prefetches the month before and the month after.
     */
    private void refreshMonth(Calendar monthDate, boolean isUserAction) {
        int key, nextMonthKey, previousMonthKey;

        // Prefetch
        if (isUserAction && storageCache != null) {
            // Caclulate date ranges
            Calendar logicalDate;

            // Cloned so the caller's calendar is not moved. Both keys are packed as
            // month | year << 4. For a date in month 5 they hold months 6 and 4.
            logicalDate = (Calendar) monthDate.clone();
            logicalDate.add(Calendar.MONTH, 1);
            nextMonthKey = (logicalDate.get(Calendar.MONTH)+1) | (logicalDate.get(Calendar.YEAR) << 4);

            logicalDate.add(Calendar.MONTH, -2);
            previousMonthKey = (logicalDate.get(Calendar.MONTH)+1) | (logicalDate.get(Calendar.YEAR) << 4);

            // Request the next and the previous month
            if (nextMonthKey != lastNextMonthKey || previousMonthKey != lastPreviousMonthKey) {
                // Unpacks the keys: the low 4 bits are the month and the next 12 bits the year.
                // With checkTime true, a neighbour whose first day is still in the future is
                // skipped.
                requestMonth(nextMonthKey & 0x0F, (nextMonthKey >> 4) & 0xFFF, true);
                requestMonth(previousMonthKey & 0x0F, (previousMonthKey >> 4) & 0xFFF, true);

                lastNextMonthKey = nextMonthKey;
                lastPreviousMonthKey = previousMonthKey;
            }
        }

        // Search for proper entry
        key = DateUtils.packCalendar(monthDate);
        // Exact matches only; a day with no entry is not replaced here by an older one.
        List<DayEntry> matching = findMatchingEntries(key, false);
        // Cleared first so a day with one entry or none keeps no options from the previous day.
        selectionOptions = null;
        // A refresh of the same day keeps the archive chosen in the days list.
        selectedIndex = (isUserAction || selectedIndex >= matching.size()) ? 0 : selectedIndex;

        // No entry: the listener gets a placeholder with list number and storage id 0, and the day
        // is still selected but marked settled. applyEntry is not called, so lastRefreshTime keeps
        // its value.
        if (matching.size() == 0) {
            if (listener != null) {
                listener.onNoEntry(new DayEntry(key, 0, 0));
            }
            selectedDayKey = key;
            selectedDate = monthDate;
            settled = true;

        } else if (matching.size() > 1) {
            // Listeners see the options before applyEntry reports the chosen one.
            if (listener != null) {
                listener.onSelectionOptions(matching);
            }
            selectionOptions = matching;
        }

        if (matching.size() > 0) {
            // The set has no order, but the same entries always come out in the same order, so the
            // index chosen in the days list still names the same entry.
            applyEntry(matching.get(selectedIndex), monthDate);
        }
    }

    /**
     * Moves one calendar day forward from the selected date; working on a copy leaves selectedDate
     * itself unchanged.
     */
    public final void nextDay() {
        if (selectedDayKey < 0)
            return;

        Calendar nextDayDate = Calendar.getInstance();
        nextDayDate.setTime(selectedDate.getTime());
        nextDayDate.add(Calendar.DAY_OF_MONTH, 1);

        this.loadMonth(nextDayDate);
    }

    public final void previousDay() {
        if (selectedDayKey < 0)
            return;

        // Negative keys already returned above, so this stops only at key 0. The day itself comes
        // from calendar arithmetic, not from nextKey.
        int nextKey = selectedDayKey - 1;
        if (nextKey < 0)
            return;

        Calendar prevDayDate = Calendar.getInstance();
        prevDayDate.setTime(selectedDate.getTime());
        prevDayDate.add(Calendar.DAY_OF_MONTH, -1);

        this.loadMonth(prevDayDate);
    }

    /**
     * Removes the observer that the constructor added; after this, answers, refreshes and stops no
     * longer reach the model.
     */
    public final void unregisterObserver() {
        EventDispatcher.getInstance().removeListener(observer);
    }

    /**
     * Posts the last request again, cause included, or starts the default prefetch when none has
     * been sent yet.
     */
    public final void requestStorageLists() {
        if (this.storageCache == null)
            return;

        final StorageListsRequest request = this.storageCache.getLastRequest();
        if (request != null) {
            ConnectionManager.getInstance().postEventWithPayload(ConnectionEvent.GET_STORAGE_LISTS_FOR_SPECIFIED_BRIGADE, request);
        } else {
            this.prefetchDefault();
        }
    }

    public final void refreshIfStale() {
        // At most one refresh per 20 seconds. onRefresh and applyEntry set the stamp.
        if ((System.currentTimeMillis() - lastRefreshTime) < 20*1000)
            return;

        // A non-user refresh: no prefetch, and the chosen index is kept while it still fits.
        refreshMonth(selectedDate, false);
    }

    /**
     * month runs from 1 to 12. With checkTime, a month that starts after now is not requested.
     */
    public final void requestMonth(int month, int year, boolean checkTime) {
        if (this.storageCache == null)
            return;

        if (checkTime) {
            final Calendar requestDate = Calendar.getInstance();
            requestDate.clear();
            // clear() first zeroes the time fields, so this is midnight on day 1; month-1 converts
            // to Calendar's 0-based month.
            requestDate.set(year, month-1, 1);
            // Example: asking for month 7 while now is in month 6 of the same year compares as
            // later and returns.
            if (requestDate.compareTo(Calendar.getInstance()) > 0) {
                return;
            }
        }

        this.storageCache.requestMonth(month, year);
    }

    /**
     * Asks for count months ending with tomorrow's month, through one request from day 1 of the
     * oldest month to tomorrow. A count below 2, or no brigade, asks for nothing.
     */
    public final void prefetchMonths(int count) {
        if (count < 2)
            return;

        if (brigadeId <= 0)
            return;

        Calendar currDate = Calendar.getInstance();
        // endDate is tomorrow's day key, one day past today.
        currDate.add(Calendar.DATE, 1);
        final int endDate = DateUtils.packCalendar(currDate);
        final Integer months[] = new Integer[count];
        final Integer years[] = new Integer[count];

        // Walks back one month per step, across year ends too: tomorrow in month 2 with count 3
        // gives months 2, 1 and 12 of the previous year.
        for (int i=0; i<count; i++) {
            if (i > 0) {
                currDate.add(Calendar.MONTH, -1);
            }
            months[i] = currDate.get(Calendar.MONTH) + 1;
            years[i] = currDate.get(Calendar.YEAR);
        }

        // Day 1 of the oldest month. If this or endDate is not positive, requestMonthsRange asks
        // month by month instead.
        final int startDate = DateUtils.packDateChecked(1, months[count-1], years[count-1]);
        if (this.storageCache != null) {
            this.storageCache.requestMonths(months, years, startDate, endDate);
        }
    }

    /**
     * Fills the gap between the newest loaded entry and today with a forced range request.
     */
    public final void requestMonthsSinceFirst() {
        if (entries == null || entries.size() == 0)
            return;

        Calendar currDate = DateUtils.toMidnightCalendar(Calendar.getInstance().getTime());
        final int endDate = DateUtils.packCalendar(currDate);
        // entries is sorted newest first, so index 0 is the newest day.
        final int firstDate = entries.get(0).getDayKey();

        Calendar currDateCal = DateUtils.unpackDate(firstDate);
        // Starts on the day after the newest entry; when that day is after today there is nothing
        // to ask for.
        currDateCal.add(Calendar.DATE, 1);

        int startDate = DateUtils.packCalendar(currDateCal);
        if (startDate > endDate)
            return;

        List<Integer> months = new ArrayList<Integer>(), years = new ArrayList<Integer>();

        // Moving to day 1 makes the month loop include the start month. Example: newest entry on
        // day 28 of month 5 and today on day 3 of month 7 asks from day 29 of month 5 to today,
        // listing months 5, 6 and 7.
        currDateCal.set(Calendar.DATE, 1);

        while (currDateCal.compareTo(currDate) <= 0) {
            months.add(currDateCal.get(Calendar.MONTH) + 1);
            years.add(currDateCal.get(Calendar.YEAR));
            currDateCal.add(Calendar.MONTH, 1);
        }

        if (months.size() == 0)
            return;

        // Forced, so these months are asked for again even if cached. startDate is not after
        // endDate here, so unless a bound is non-positive one request covers the range.
        storageCache.requestMonthsRange(
            months.toArray(new Integer[0]),
            years.toArray(new Integer[0]),
            startDate, endDate,
            true
        );
    }

    /**
     * Three months: tomorrow's month and the two before it.
     */
    public final void prefetchDefault() {
        this.prefetchMonths(3);
    }

    /**
     * Receives connection and storage events from EventDispatcher; its changes to the model's
     * state run on the main looper.
     */
    private final Listener observer = new ListenerAdapter()
    {
        private void recordRefresh(long stamp) {
            lastRefreshTime = stamp;
        }

        @Override
        public void onRefresh() {
            super.onRefresh();
            final long currentTime = System.currentTimeMillis();
            // The time is taken now and stored later on the main looper, so it records when the
            // refresh happened, not when the task ran.
            new Handler(Looper.getMainLooper()).post(()->recordRefresh(currentTime));
        }

        // Returns the model to its just-built state with a fresh cache, so the next answer counts
        // as a first load again.
        private void resetState() {
            if (brigadeId > 0) {
                synchronized (CalendarModel.this) {
                    entries = null;  // Sorted entries list.
                    entryDates = null;
                    selectedDayKey = -1;
                    selectedDate = Calendar.getInstance();
                    selectedIndex = 0;
                    selectionOptions = null;
                    settled = false;
                    lastNextMonthKey = -1;
                    lastPreviousMonthKey = -1;

                    // A new cache forgets which months were asked for and answered, so the request
                    // that prefetchDefault sends is marked as a first load.
                    storageCache = new MonthRequestCache(brigadeId);
                    prefetchDefault();
                }
            }
        }

        @Override
        public void onStopped() {
            super.onStopped();
            new Handler(Looper.getMainLooper()).post(()->resetState());
        }

        // Turns the period lists in AppState into day entries for this brigade. A first load
        // replaces the list and picks a day; later answers add only entries that are not yet held.
        @Override
        public void onStorageEntriesComplete(short slot) {
            super.onStorageEntriesComplete(slot);

            final AppState appState = AppState.getInstance();
            // Held while AppState data is read. The posted task below runs without it and uses
            // only the lists built here.
            Lock lock = appState.getLock().readLock();
            lock.lock();
            try {
                StorageListData data = appState.getPeriodLists();

                // Returning inside try still reaches finally, which releases the lock.
                if (data == null || data.files == null)
                    return;

                // Answers for another brigade are ignored.
                if (data.brigadeId != brigadeId)
                    return;

                final List<DayEntry> newEntries = new ArrayList<DayEntry>();
                final List<Calendar> newDates = new ArrayList<Calendar>();

                for (int j=0; j<data.files.size(); j++) {
                    FileInfo file = data.files.get(j);

                    // Fix month range
                    Calendar sdate = DateUtils.unpackDate(file.startOffset);
                    Calendar edate = DateUtils.unpackDate(file.endOffset);
                    // Marks every month from the file's start to its end, inclusive, so those
                    // months stop being retried. Stepping from day 1 reaches the end month even
                    // when the end day is earlier in the month than the start day.
                    sdate.set(Calendar.DATE, 1);
                    while (sdate.compareTo(edate) <= 0) {
                        // Store this month snapshot
                        storageCache.markNotEmpty(
                            sdate.get(Calendar.MONTH) + 1, sdate.get(Calendar.YEAR)
                        );
                        // Advance
                        sdate.add(Calendar.MONTH, 1);
                    }

                    // Storage profiles are read by the same index as files, so the j-th profile
                    // gives the storage id for the j-th file.
                    final BrigadeInfo storage = appState.getStorageProfile().get(j);
                    if (null == file.group || file.group.size() == 0)
                        continue;

                    // Only the file's first group is read, as a Channel whose groups are
                    // ValueLists.
                    Channel channel = (Channel) file.group.getFirst();

                    for (int k=0; k< channel.groups.size(); k++) {
                        ValueList list = (ValueList) channel.groups.get(k);
                        String tokens[] = list.split();

                        for (int l=0; l<tokens.length; l++) {
                            String token = tokens[l];
                            if (token.isEmpty())
                                continue;

                            int dayKey = ConvertUtils.parseIntSafe(token);
                            // Only a repeat of the token right before is skipped; repeats further
                            // apart stay in the list.
                            if (l > 0) {
                                int previousDayKey = ConvertUtils.parseIntSafe(tokens[l - 1]);
                                if (dayKey == previousDayKey)
                                    continue; // skip duplicated entries
                            }

                            // Create list entry
                            DayEntry day = new DayEntry(dayKey, list.index, storage.id);

                            newEntries.add(day);
                            newDates.add(DateUtils.unpackDate(dayKey));
                        }
                    }
                }

                // slot carries the request cause; anything other than a first load is treated as
                // an addition.
                final StorageListsRequestCause cause = StorageListsRequestCause.fromCode(slot);
                if (cause != StorageListsRequestCause.eStorageListsRequestCauseFirstLoad) {
                    synchronized (CalendarModel.this) {
                        if (entries != null) {
                            // removeAll matches by DayEntry.equals on all three fields, so only
                            // entries already held are dropped.
                            newEntries.removeAll(entries);
                            newDates.removeAll(entryDates);
                        }
                    }
                }

                // Sorted before posting so a first load can use the list as it is.
                Collections.sort(newEntries, dayOrder);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A first-load answer that arrives after entries exist is ignored, so it
                        // cannot replace a merged list.
                        if (entries != null && entries.size() > 0) {
                            if (cause == StorageListsRequestCause.eStorageListsRequestCauseFirstLoad) {
                                return;
                            }
                        }

                        if (cause == StorageListsRequestCause.eStorageListsRequestCauseFirstLoad) {
                            synchronized (CalendarModel.this) {
                                // The built list itself becomes entries, and later additions
                                // extend this same list.
                                entries = newEntries;
                                entryDates = newDates;
                            }

                            // Post to listener
                            if (listener != null) {
                                listener.onEntriesLoaded(newEntries);
                            }
                        } else {
                            // Additions that arrive before any first load are dropped, and an
                            // empty difference notifies no one.
                            if (newEntries.size() > 0 && entries != null) {
                                synchronized (CalendarModel.this) {
                                    entries.addAll(newEntries);
                                    entryDates.addAll(newDates);
                                    // Resorted after appending so the early stop in
                                    // findMatchingEntries still holds.
                                    Collections.sort(entries, dayOrder);
                                }

                                // Post to listener
                                if (listener != null) {
                                    listener.onEntriesAdded(newEntries, newDates);
                                }
                            }
                        }

                        if (cause == StorageListsRequestCause.eStorageListsRequestCauseFirstLoad) {
                            if (entries != null && entries.size() > 0) {
                                // A day is chosen only on the first load, and only if nothing was
                                // selected before.
                                if (selectedDayKey < 0) {
                                    final DayEntry newestEntry = entries.get(0);

                                    // Find the entries around the current date
                                    List<DayEntry> matching = null;
                                    final int currKey = DateUtils.packCalendar(Calendar.getInstance());

                                    // If the newest key is later than today's, takeLast takes
                                    // today's entries or else the nearest older day; otherwise
                                    // only today's entries count. A non-positive key for today
                                    // leaves matching null.
                                    if (newestEntry.getDayKey() > currKey && currKey > 0) {
                                        matching = findMatchingEntries(currKey, true);
                                    } else if (currKey > 0){
                                        matching = findMatchingEntries(currKey, false);
                                    }

                                    // When nothing matches, the newest entry is selected.
                                    DayEntry entryToSelect = newestEntry;

                                    // Process matching entries
                                    if (matching != null) {
                                        if (matching.size() > 0) {
                                            entryToSelect = matching.get(0);
                                        }

                                        // Several entries for the chosen day are offered to the
                                        // listener before the first of them is applied.
                                        if (matching.size() > 1) {
                                            if (listener != null) {
                                                listener.onSelectionOptions(matching);
                                            }
                                            selectionOptions = matching;
                                        } else {
                                            selectionOptions = null;
                                        }
                                    } else {
                                        selectionOptions = null;
                                    }

                                    // Index 0 matches entryToSelect, which is the first element of
                                    // matching whenever there is a match.
                                    selectedIndex = 0;
                                    selectEntry(entryToSelect);
                                }
                            }
                        }
                    }
                });
            } finally {
                lock.unlock();
            }
        }
    };

    /**
     * Selects the day of date, not only its month, and prefetches the neighbour months.
     */
    public final void selectMonth(Calendar date) {
        loadMonth(date);
    }

    /**
     * The date comes from unpacking the key; there is no prefetch and no index reset here.
     */
    public final void selectEntry(DayEntry entry) {
        applyEntry(entry, DateUtils.unpackDate(entry.getDayKey()));
    }

    /**
     * Not range-checked. A later non-user refresh resets an index that no longer fits, and a user
     * move always resets it to 0.
     */
    public final void setSelectedIndex(int index) { selectedIndex = index; }

    public final void setSettled(boolean isSettled) { settled = isSettled; }
    public final boolean isSettled() { return settled; }

    /**
     * Null instead of an empty list.
     */
    public final List<DayEntry> getSelectionOptions() { return (selectionOptions == null || selectionOptions.size() <= 0) ? null : selectionOptions; }
    /**
     * Copies into a new array in the order of entryDates; null when there are none.
     */
    public final Calendar[] getEntryDates() { return (entryDates == null || entryDates.size() == 0) ? null : entryDates.toArray(new Calendar[0]); }
    public final int getEntryCount() { return (entries == null || entries.size() == 0) ? 0 : entries.size(); }

    public final Calendar getSelectedDate() { return selectedDate; }
    public final int getSelectedDayKey() { return selectedDayKey; }
    public final int getSelectedIndex() { return selectedIndex; }
}
