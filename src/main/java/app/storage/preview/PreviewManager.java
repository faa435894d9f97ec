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

		void onIndexChanged(int index);

		void onRequestStateChanged(int id, RequestState state);

		List getRequestedIds();
	}

	public static enum RequestState {
		ePreviewDataRequestProgressNone, ePreviewDataRequestResultNoData, ePreviewDataRequestResultNotEmptyData, ePreviewDataRequestStatusDataRequestedForTheFirstTime, ePreviewDataRequestStatusDataReRequested
	}

	/**
	 * Expects a sorted, non-empty list. An even count averages the two middle values, e.g.
	 * [2,4,6,8] gives (4+6)/2 = 5.
	 */
	private static float median(List list) {
		int count = list.size();
		int idx = count / 2;
		if ((count % 2) == 0)
			return ((Integer) list.get(idx) + (Integer) list.get(idx - 1)) / 2f;
		else
			return (Integer) list.get(idx);
	}

	private final SparseArray infos = new SparseArray();

	private final SparseArray requests = new SparseArray();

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
	private Pair findPreviewPair(AppState state, int storageId) {
		List fInfos = state.getFavorites();
		List playbacks = state.getStorageProfile();
		Pair pair = null;
		if (fInfos == null || fInfos.size() == 0)
			return pair;

		int today = DateUtils.packCalendar(Calendar.getInstance());
		int yesterday = DateUtils.packCalendarOffset(
				Calendar.getInstance(), -1);
		Pair unknownPair = null;

		for (int i = 0; i < fInfos.size() && i < playbacks.size() && pair == null; ++i) {
			FileInfo fInfo = (FileInfo) fInfos.get(i);
			BrigadeInfo b = (BrigadeInfo) playbacks.get(i);
			if (fInfo != null && fInfo.group != null) {
				for (int j = 0; j < fInfo.group.size(); ++j) {
					Channel c = (Channel) fInfo.group.get(j);
					// Ids of zero or below never match.
					if (c.number <= 0 || c.number != storageId)
						continue;

					for (int k = 0; k < c.groups.size(); ++k) {
						ValueList vList = (ValueList) c.groups.get(k);
						if (vList.split().length == 0)
							continue;
						// ищем наиболее подходящий день: сегодня, иначе вчера
						String[] rgns = vList.sortedTokens();
						// The scan stops at the first day older than yesterday, so only a leading
						// run of today or yesterday entries is considered.
						for (int l = 0; l < rgns.length; ++l) {
							int day = ConvertUtils.parseIntSafe(rgns[l]);
							if (day == today) {
								pair = new Pair(vList.index, b.id);
								break;
							} else if (day == yesterday)
								unknownPair = new Pair(vList.index, b.id);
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
			pair = unknownPair;

		return pair;
	}

	private void notifyStateChanged(int storageId, RequestState currentState,
			RequestState newState) {
		if (currentState == newState)
			return;
		listener.onRequestStateChanged(storageId, newState);
	}

	private synchronized void checkRequests() {
		List ids = listener.getRequestedIds();
		if (ids == null || ids.size() == 0)
			return;

		AppState state = AppState.getInstance();
		Lock l = state.getLock().readLock();
		l.lock();
		try {
			for (Integer id : (List<Integer>) ids) {
				RequestEntry re = (RequestEntry) requests.get(id);
				if (re == null)
					continue;

				long time = Calendar.getInstance().getTimeInMillis();
				// An entry is resent when it has no data and incomplete favorites, when its first
				// request is unanswered after 10 s, or when 60 s have passed since its timestamp.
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
					List fInfos = state.getFavorites();
					re.hasData = (fInfos != null && fInfos.size() > 0 && !fInfos
							.contains(null));
				}

				Pair pair = findPreviewPair(state, id);
				RequestState currentState = re.state;

				// The timestamp is reset even when nothing is sent, which restarts the 60 s wait.
				re.timestamp = time;
				if (pair != null) {
					// отсылаем
					re.state = RequestState.ePreviewDataRequestStatusDataReRequested;
					notifyStateChanged(id, currentState, re.state);

					RequestParams params = new RequestParams((Integer) pair.second,
							id, (Integer) pair.first, re.size, re.count, false);
					ConnectionManager.getInstance().postEventWithPayload(
							ConnectionEvent.GET_STORAGE_PREVIEW, params);
				} else {
					re.state = RequestState.ePreviewDataRequestResultNoData;
					notifyStateChanged(id, currentState, re.state);
				}
			}
		} catch (Exception e) {
		} finally {
			l.unlock();
		}
	}

	private void setCacheLimit(int limit) {
		if (cacheLimit == limit)
			return;
		cacheLimit = limit;
		listener.onIndexChanged(cacheLimit);
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	public final synchronized void onInfoUpdated(LabeledRange range) {
		if (range == null)
			return;
		int id = range.left;
		RequestEntry re = (RequestEntry) requests.get(id);

		if (re == null)
			return;

		RequestState currentState = re.state;

		re.state = range.hasLabels() ? RequestState.ePreviewDataRequestResultNotEmptyData
				: RequestState.ePreviewDataRequestResultNoData;
		notifyStateChanged(id, currentState, re.state);

		LabeledRange existing = (LabeledRange) infos.get(id);
		if (existing == null) {
			infos.put(id, range);
			listener.onInfoAdded(range);
		} else {
			// Null titles count as empty. A range whose title differs only by case does not
			// replace the stored one.
			String ttl1 = range.title != null ? range.title : "";
			String ttl2 = existing.title != null ? existing.title : "";
			if (!ttl1.equalsIgnoreCase(ttl2)) {
				infos.put(id, range);
				listener.onInfoChanged(range);
			}
		}

		int index = range.limit;
		// MAX_VALUE means the range carries no index, so the cache limit is left alone.
		if (index == Integer.MAX_VALUE)
			return;

		int size = infos.size();
		boolean autodetect = false;
		if (size > 0) {
			List indexes = new ArrayList();
			for (int i = 0; i < size; ++i) {
				LabeledRange r = (LabeledRange) infos.valueAt(i);
				int idx = r.limit;
				// Indexes of 2000 or more never take part.
				if (idx < 2000)
					indexes.add(idx);
			}

			int count = indexes.size();
			// имеет смысл, когда хотя бы три значения
			if (count > 2) {
				Collections.sort(indexes);
				float leftMedian = 0, rightMedian = 0;
				if ((count % 2) == 0) {
					int halfCount = count / 2;
					leftMedian = median(indexes.subList(0, halfCount));
					rightMedian = median(indexes.subList(halfCount, count));
				} else {
					int halfCount = count / 2;
					leftMedian = median(indexes.subList(0, halfCount));
					rightMedian = median(indexes.subList(halfCount + 1, count));
				}

				float dispersion = rightMedian - leftMedian;
				for (int i = indexes.size() - 1; i >= 0; --i) {
					int idx = (Integer) indexes.get(i);
					if (idx < rightMedian + 3 * dispersion) {
						// An autodetected limit replaces the current one even when it is lower.
						// The fallback below only ever raises it.
						setCacheLimit(idx);
						autodetect = true;
						break;
					}
				}
			} else if (count > 0) {
				// With one or two usable indexes, the larger one is used. With none, the range's
				// own index is used.
				index = (Integer) indexes.get(0);
				if (count != 1)
					index = Math.max(index, (Integer) indexes.get(1));
			}
		}
		if (!autodetect && index > cacheLimit)
			setCacheLimit(index);
	}

	public final void refresh() {
		checkRequests();
	}

	public final int getCacheLimit() {
		// Falls back to 500 while no limit has been set.
		return cacheLimit <= 0 ? 500 : cacheLimit;
	}

	public final LabeledRange getInfo(int id) {
		return (LabeledRange) infos.get(id);
	}

	public final RequestEntry getRequest(int id) {
		return (RequestEntry) requests.get(id);
	}

	/**
	 * Count defaults to 100 and size to 24. An existing request is kept unless it is stale, the
	 * count grows or the size changes, so a smaller count alone sends nothing.
	 */
	public final synchronized void requestPreview(int storageId, int count, int size) {
		if (storageId <= 0)
			return;
		long time = Calendar.getInstance().getTimeInMillis();
		if (count <= 0)
			count = 100;
		if (size <= 0)
			size = 24;

		RequestEntry re = (RequestEntry) requests.get(storageId);
		RequestState previousState = RequestState.ePreviewDataRequestProgressNone;
		boolean hasData = false;
		if (re != null) {
			hasData = re.hasData;
			boolean takeAction = (!hasData && re.state == RequestState.ePreviewDataRequestResultNoData);
			if (!takeAction)
				takeAction = (re.state == RequestState.ePreviewDataRequestStatusDataRequestedForTheFirstTime && time
						- re.timestamp >= 10000);

			previousState = re.state;

			if ((takeAction || re.count < count || re.size != size)
					|| (time - re.timestamp >= 60 * 1000)) {
				// заменяем запрос на новый
			} else {
				return;
			}
		}

		re = new RequestEntry(count, size, time);
		re.hasData = hasData;

		AppState state = AppState.getInstance();
		Lock l = state.getLock().readLock();
		l.lock();
		try {
			if (!re.hasData) {
				List fInfos = state.getFavorites();
				re.hasData = (fInfos != null && fInfos.size() > 0 && !fInfos
						.contains(null));
			}

			Pair pair = findPreviewPair(state, storageId);
			if (pair != null) {
				// отсылаем
				RequestState requestState = previousState == RequestState.ePreviewDataRequestProgressNone ? RequestState.ePreviewDataRequestStatusDataRequestedForTheFirstTime
						: RequestState.ePreviewDataRequestStatusDataReRequested;
				re.state = requestState;
				notifyStateChanged(storageId, previousState, requestState);
				requests.put(storageId, re);

				RequestParams params = new RequestParams((Integer) pair.second,
						storageId, (Integer) pair.first, size, count, false);

				ConnectionManager.getInstance().postEventWithPayload(
						ConnectionEvent.GET_STORAGE_PREVIEW, params);
			} else {
				re.state = RequestState.ePreviewDataRequestResultNoData;
				notifyStateChanged(storageId, previousState, re.state);
				requests.put(storageId, re);
			}
		} catch (Exception e) {
		} finally {
			l.unlock();
		}
	}

	public final synchronized void clear() {
		infos.clear();
		requests.clear();
		cacheLimit = -1;
		// The listener is dropped too, and nothing here sets it again.
		listener = null;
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
		// The first check runs after 30 s and then every 30 s on the timer's own thread.
		timer.schedule(task, 30000, 30000);
	}

	public static class RequestEntry {
		public int count;

		public int size;

		public long timestamp;

		public boolean hasData = false;

		public RequestState state;

		public RequestEntry(int count, int size, long timestamp) {
			this.count = count;
			this.size = size;
			this.timestamp = timestamp;
			state = RequestState.ePreviewDataRequestProgressNone;
		}
	}
}
