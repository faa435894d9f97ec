/*
 * Tracks preview requests and received preview ranges per storage id, and reports their progress
 * to a listener. requestPreview creates or replaces a request entry and posts a
 * GET_STORAGE_PREVIEW event. checkRequests resends for the ids the listener reports, either on
 * refresh or every 30 s once start has run. onInfoUpdated records each response, updates the
 * request state and derives a shared cache limit from the limits of all stored ranges. The maps
 * and the limit are guarded by this object's monitor, and the AppState read lock is held while
 * favorites and storage profiles are read.
 */
package app.storage.preview;

import android.util.Pair;
import android.util.SparseArray;

import app.connection.ConnectionEvent;
import app.connection.ConnectionManager;
import app.model.RequestParams;
import app.state2.AppState;
import app.util.ConvertUtils;
import app.util.DateUtils;
import app.xml2.Channel;
import app.xml2.FileInfo;
import app.xml2.ValueList;
import model.LabeledRange;
import app.storage.BrigadeInfo;
import app.storage.FavoriteList;
import app.storage.ParseResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public final class PreviewManager {
	public static interface PreviewListener {
		void onInfoAdded(LabeledRange range);

		void onInfoChanged(LabeledRange range);

		void onCacheLimitChanged(int cacheLimit);

		void onRequestStateChanged(int id, RequestState state);

		List<Integer> getRequestedIds();
	}

	public static enum RequestState {
		ePreviewDataRequestProgressNone, ePreviewDataRequestResultNoData, ePreviewDataRequestResultNotEmptyData, ePreviewDataRequestStatusDataRequestedForTheFirstTime, ePreviewDataRequestStatusDataReRequested
	}

	/**
	 * Expects a non-empty list sorted ascending. For [3,5,8,10], idx is 2, giving (8+5)/2 = 6.5;
	 * for [3,5,8] the result is 5. The callers below pass only non-empty halves of a sorted list.
	 */
	private static float median(List<Integer> list) {
		int count = list.size();
		int idx = count / 2;
		if ((count % 2) == 0)
			return (list.get(idx) + list.get(idx - 1)) / 2f;
		else
			return list.get(idx);
	}

	/**
	 * Received ranges, keyed by storage id (range.left).
	 */
	private final SparseArray<LabeledRange> infos = new SparseArray<>();

	/**
	 * Request entries keyed by storage id; a range whose id has no entry here is ignored by
	 * onInfoUpdated.
	 */
	private final SparseArray<RequestEntry> requests = new SparseArray<>();

	/**
	 * -1 means no limit has been derived yet. getCacheLimit reports 500 for any value of zero or
	 * less.
	 */
	private int cacheLimit = -1;

	private PreviewListener listener;

	private Timer timer;

	public PreviewManager(PreviewListener l) {
		listener = l;
	}

	/**
	 * Returns (value list id, brigade id) for the storage, preferring a day equal to today and
	 * falling back to yesterday. Favorites and playback are read by the same index, so only the
	 * favorites that have a playback entry are searched.
	 */
	private Pair<Integer, Integer> findPreviewPair(AppState state, int storageId) {
		FavoriteList favorites = state.getFavorites();
		ParseResult storages = state.getStorageProfile();
		Pair<Integer, Integer> pair = null;
		if (favorites == null || favorites.size() == 0)
			return pair;

		int today = DateUtils.packCalendar(Calendar.getInstance());
		int yesterday = DateUtils.packCalendarOffset(
				Calendar.getInstance(), -1);
		Pair<Integer, Integer> yesterdayPair = null;

		// Favorites and storages are paired by index, so the loop stops at the shorter of the two
		// lists.
		for (int i = 0; i < favorites.size() && i < storages.size() && pair == null; ++i) {
			FileInfo favorite = favorites.get(i);
			BrigadeInfo storage = storages.get(i);
			if (favorite != null && favorite.group != null) {
				for (int j = 0; j < favorite.group.size(); ++j) {
					Channel channel = (Channel) favorite.group.get(j);
					if (channel.number <= 0 || channel.number != storageId)
						continue;

					for (int k = 0; k < channel.groups.size(); ++k) {
						ValueList vList = (ValueList) channel.groups.get(k);
						if (vList.split().length == 0)
							continue;
						// ищем наиболее подходящий день: сегодня, иначе вчера
						String[] days = vList.sortedTokens();
						// A day later than today is skipped. The scan stops at the first day
						// earlier than today that is not yesterday. A later yesterday match
						// overwrites yesterdayPair, and a today match ends every loop.
						for (int l = 0; l < days.length; ++l) {
							int day = ConvertUtils.parseIntSafe(days[l]);
							if (day == today) {
								pair = new Pair<>(vList.index, storage.id);
								break;
							} else if (day == yesterday)
								yesterdayPair = new Pair<>(vList.index, storage.id);
							else if (today > day)
								break;
						}
						if (pair != null)
							break;
					}
					if (pair != null)
						break;
				}
			}
		}

		if (pair == null)
			pair = yesterdayPair;

		return pair;
	}

	private void notifyStateChanged(int storageId, RequestState currentState,
			RequestState newState) {
		// Unchanged states produce no callback.
		if (currentState == newState)
			return;
		listener.onRequestStateChanged(storageId, newState);
	}

	private synchronized void checkRequests() {
		List<Integer> ids = listener.getRequestedIds();
		if (ids == null || ids.size() == 0)
			return;

		AppState state = AppState.getInstance();
		Lock readLock = state.getLock().readLock();
		readLock.lock();
		try {
			for (Integer id : ids) {
				RequestEntry re = requests.get(id);
				if (re == null)
					continue;

				long time = Calendar.getInstance().getTimeInMillis();
				// Action is taken when an entry without data is in the no-data state, when a
				// first-time request is 10 s old, or when any entry is 60 s old. Example: a
				// re-requested entry sent 30 s ago is skipped until it reaches 60 s.
				boolean takeAction = (!re.hasData && re.state == RequestState.ePreviewDataRequestResultNoData);
				if (!takeAction)
					takeAction = (re.state == RequestState.ePreviewDataRequestStatusDataRequestedForTheFirstTime && time
							- re.timestamp >= 10000);

				if (!takeAction)
					takeAction = time - re.timestamp >= 60000;

				if (!takeAction)
					continue;

				if (!re.hasData) {
					// подгребаем флаг hasData
					FavoriteList favorites = state.getFavorites();
					// hasData becomes true only when favorites are non-empty and contain no null;
					// once true it is never recomputed.
					re.hasData = (favorites != null && favorites.size() > 0 && !favorites
							.contains(null));
				}

				Pair<Integer, Integer> pair = findPreviewPair(state, id);
				RequestState currentState = re.state;

				// The timestamp is reset in both branches, restarting the 10 s and 60 s windows.
				re.timestamp = time;
				if (pair != null) {
					// отсылаем
					re.state = RequestState.ePreviewDataRequestStatusDataReRequested;
					notifyStateChanged(id, currentState, re.state);

					// Arguments are the storage's id, the requested id, then the value-list index.
					RequestParams params = new RequestParams(pair.second,
							id, pair.first, re.hours, re.points, false);
					ConnectionManager.getInstance().postEventWithPayload(
							ConnectionEvent.GET_STORAGE_PREVIEW, params);
				} else {
					re.state = RequestState.ePreviewDataRequestResultNoData;
					notifyStateChanged(id, currentState, re.state);
				}
			}
		} catch (Exception e) {
		} finally {
			// An exception ends the pass for the remaining ids; the read lock is still released
			// here.
			readLock.unlock();
		}
	}

	private void setCacheLimit(int limit) {
		if (cacheLimit == limit)
			return;
		cacheLimit = limit;
		listener.onCacheLimitChanged(cacheLimit);
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			// Cleared so that start can create a fresh Timer, since a cancelled one cannot
			// schedule again.
			timer = null;
		}
	}

	public final synchronized void onInfoUpdated(LabeledRange range) {
		if (range == null)
			return;
		int id = range.left;
		RequestEntry re = requests.get(id);

		if (re == null)
			return;

		RequestState currentState = re.state;

		re.state = range.hasLabels() ? RequestState.ePreviewDataRequestResultNotEmptyData
				: RequestState.ePreviewDataRequestResultNoData;
		notifyStateChanged(id, currentState, re.state);

		LabeledRange existing = infos.get(id);
		if (existing == null) {
			infos.put(id, range);
			listener.onInfoAdded(range);
		} else {
			// An existing range is replaced only when its title differs ignoring case, with null
			// treated as empty. Otherwise the stored range and its limit stay unchanged.
			String newTitle = range.title != null ? range.title : "";
			String oldTitle = existing.title != null ? existing.title : "";
			if (!newTitle.equalsIgnoreCase(oldTitle)) {
				infos.put(id, range);
				listener.onInfoChanged(range);
			}
		}

		int limit = range.limit;
		// MAX_VALUE means the range carries no limit, so the cache limit is left alone.
		if (limit == Integer.MAX_VALUE)
			return;

		// The ranges stored for all ids take part, not only the incoming one. Their limits below
		// 2000 form the sample.
		int size = infos.size();
		boolean autodetect = false;
		if (size > 0) {
			List<Integer> limits = new ArrayList<>();
			for (int i = 0; i < size; ++i) {
				LabeledRange r = infos.valueAt(i);
				int rangeLimit = r.limit;
				// Limits of 2000 or more never take part.
				if (rangeLimit < 2000)
					limits.add(rangeLimit);
			}

			int count = limits.size();
			// имеет смысл, когда хотя бы три значения
			if (count > 2) {
				Collections.sort(limits);
				float leftMedian = 0, rightMedian = 0;
				// The sorted sample is split into halves; an odd count leaves out the middle
				// element. For [100,200,300,400,500], the left median is 150, the right median is
				// 450, the dispersion is 300 and the threshold is 450 + 900 = 1350.
				if ((count % 2) == 0) {
					int halfCount = count / 2;
					leftMedian = median(limits.subList(0, halfCount));
					rightMedian = median(limits.subList(halfCount, count));
				} else {
					int halfCount = count / 2;
					leftMedian = median(limits.subList(0, halfCount));
					rightMedian = median(limits.subList(halfCount + 1, count));
				}

				float dispersion = rightMedian - leftMedian;
				// Scanning from the top picks the largest limit below the threshold; in the
				// example, 500. setCacheLimit can lower the limit here as well as raise it.
				for (int i = limits.size() - 1; i >= 0; --i) {
					int rangeLimit = limits.get(i);
					if (rangeLimit < rightMedian + 3 * dispersion) {
						setCacheLimit(rangeLimit);
						autodetect = true;
						break;
					}
				}
			} else if (count > 0) {
				// With one or two usable limits, the larger one is used. With none, the range's
				// own limit is used.
				limit = limits.get(0);
				if (count != 1)
					limit = Math.max(limit, limits.get(1));
			}
		}
		// This path only raises the limit: the larger of up to two sampled limits, or the incoming
		// range's own limit when none are below 2000.
		if (!autodetect && limit > cacheLimit)
			setCacheLimit(limit);
	}

	public final void refresh() {
		checkRequests();
	}

	public final int getCacheLimit() {
		return cacheLimit <= 0 ? 500 : cacheLimit;
	}

	public final LabeledRange getInfo(int id) {
		return infos.get(id);
	}

	public final RequestEntry getRequest(int id) {
		return requests.get(id);
	}

	/**
	 * Points default to 100 and hours to 24. An existing request is kept unless it is stale, the
	 * point count grows or the hours change, so a smaller point count alone sends nothing.
	 */
	public final synchronized void requestPreview(int storageId, int points, int hours) {
		// Non-positive ids are ignored.
		if (storageId <= 0)
			return;
		long time = Calendar.getInstance().getTimeInMillis();
		if (points <= 0)
			points = 100;
		if (hours <= 0)
			hours = 24;

		RequestEntry re = requests.get(storageId);
		// A storage without an entry starts from ProgressNone, so its first send is marked as
		// requested for the first time.
		RequestState previousState = RequestState.ePreviewDataRequestProgressNone;
		boolean hasData = false;
		if (re != null) {
			hasData = re.hasData;
			boolean takeAction = (!hasData && re.state == RequestState.ePreviewDataRequestResultNoData);
			if (!takeAction)
				takeAction = (re.state == RequestState.ePreviewDataRequestStatusDataRequestedForTheFirstTime && time
						- re.timestamp >= 10000);

			previousState = re.state;

			// The entry is replaced when a retry is due, more points are asked for, the hours
			// differ, or it is at least 60 s old.
			if ((takeAction || re.points < points || re.hours != hours)
					|| (time - re.timestamp >= 60 * 1000)) {
				// заменяем запрос на новый
			} else {
				return;
			}
		}

		re = new RequestEntry(points, hours, time);
		// hasData carries over from the replaced entry, while the timestamp and state start fresh.
		re.hasData = hasData;

		AppState state = AppState.getInstance();
		Lock readLock = state.getLock().readLock();
		readLock.lock();
		try {
			if (!re.hasData) {
				FavoriteList favorites = state.getFavorites();
				re.hasData = (favorites != null && favorites.size() > 0 && !favorites
						.contains(null));
			}

			Pair<Integer, Integer> pair = findPreviewPair(state, storageId);
			if (pair != null) {
				// отсылаем
				RequestState requestState = previousState == RequestState.ePreviewDataRequestProgressNone ? RequestState.ePreviewDataRequestStatusDataRequestedForTheFirstTime
						: RequestState.ePreviewDataRequestStatusDataReRequested;
				re.state = requestState;
				notifyStateChanged(storageId, previousState, requestState);
				// The entry is stored in both branches. If an exception is thrown before this, the
				// previous entry stays in place.
				requests.put(storageId, re);

				RequestParams params = new RequestParams(pair.second,
						storageId, pair.first, hours, points, false);

				ConnectionManager.getInstance().postEventWithPayload(
						ConnectionEvent.GET_STORAGE_PREVIEW, params);
			} else {
				re.state = RequestState.ePreviewDataRequestResultNoData;
				notifyStateChanged(storageId, previousState, re.state);
				requests.put(storageId, re);
			}
		} catch (Exception e) {
		} finally {
			readLock.unlock();
		}
	}

	public final synchronized void clear() {
		infos.clear();
		requests.clear();
		cacheLimit = -1;
		listener = null;
		// Resets to the initial state and drops the listener and the timer.
		cancelTimer();
	}

	public final void stop() {
		cancelTimer();
	}

	public final void start() {
		cancelTimer();
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				checkRequests();
			}
		};
		// The first check runs 30 s after start and then every 30 s on the Timer's thread;
		// checkRequests is synchronized against the public methods.
		timer.schedule(task, 30000, 30000);
	}

	/**
	 * Parameters, data flag and progress of the last request for one storage.
	 */
	public static class RequestEntry {
		public int points;

		public int hours;

		/**
		 * Time in milliseconds of the last send or retry check; the 10 s and 60 s windows are
		 * measured from it.
		 */
		public long timestamp;

		public boolean hasData = false;

		public RequestState state;

		public RequestEntry(int points, int hours, long timestamp) {
			this.points = points;
			this.hours = hours;
			this.timestamp = timestamp;
			state = RequestState.ePreviewDataRequestProgressNone;
		}
	}
}
