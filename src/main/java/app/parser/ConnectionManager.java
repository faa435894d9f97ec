/*
 * Keeps one process-wide connection controller that logs in, watches the authorization outcome and
 * sends every outgoing request to the server. connect creates a NetworkManager transport and a
 * MainParser worker that reads the transport's incoming queue, then queues a login packet.
 * getConnectionStatus reads AuthorizationState, asks again for any directory data that is stale
 * and starts a 30-second timer poll. Each request is a Packet encoded by the shared PacketCodec
 * and handed to send, which drops it while there is no transport. Most requests depend on bits of
 * the rights value, and shared AppState and AuthorizationState are read or written only under
 * their own read/write locks.
 */
package app.parser;

import app.packet.ByteUtils;
import app.packet.XorCodec;
import app.query.DayQuery;
import app.query.DayRangeQuery;
import app.query.HoursPointsQuery;
import app.events.EventDispatcher;
import app.log.Log2;
import app.net.NetworkControl;
import app.net.NetworkManager;
import app.state.AuthorizationState;
import app.state2.AppState;
import app.util.DateUtils;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimerTask;

import ru.jaldarel.ascmanager.core.shared_data.connections.CConnectionInfo;

import network.NetworkMonitor;
import app.storage.BrigadeInfo;
import app.storage.ParseResult;
import app.connections.ConnectionInfoStore;
import app.xml2.FileInfo;
import app.storage.RecordList;

public final class ConnectionManager {
	/**
	 * Stays null until initialize runs, so getInstance returns null before that.
	 */
	private static  ConnectionManager instance = null;
	
	/**
	 * Timer task with its own atomic counter, so a task can count its ticks across runs.
	 */
	private static abstract class CountingTask extends TimerTask {
		protected java.util.concurrent.atomic.AtomicInteger counter = new java.util.concurrent.atomic.AtomicInteger(0);
	}
	
	private final app.packet.PacketCodec codec = app.packet.PacketCodec.getInstance();
	/**
	 * Created lazily by connect and reused until close nulls it.
	 */
	private MainParser worker;
	/**
	 * Null until connect; while it is null, send returns false and requests are dropped.
	 */
	private NetworkControl transport;
	private java.util.Timer timer = null;
	/**
	 * Day range passed to queryStorageDefault by the listener and by the poll; nothing here sets
	 * it, so it stays 0 unless set from outside.
	 */
	public int periodDays;

	/**
	 * Registers one listener when the singleton is built, so initialize being called more than
	 * once never adds a second listener.
	 */
	private ConnectionManager() {
		app.events.EventDispatcher.getInstance().addListener(new app.events.ListenerAdapter() {
			@Override
			public void onStopped() {
				super.onStopped();
				AppState ctx = AppState.getInstance();
				ctx.getLock().writeLock().lock();
				try {
					// With both lists null, queryStorageProfiles finds no file ids and sends id 0
					// for every profile entry, and getConnectionStatus counts both lists as stale.
					ctx.setFavorites(null);
					ctx.setHistory(null);
				} finally { ctx.getLock().writeLock().unlock(); }
				ConnectionManager.this.queryRecentDays(false);
				ConnectionManager.this.queryStorageDefault(false, periodDays, false);
			}
			@Override
			public void onParseResultChanged(boolean on, boolean checked) {
				super.onParseResultChanged(on, checked);
				// Only the off transition sends the queries again; the checked flag is ignored
				// here.
				if (!on) {
					ConnectionManager.this.queryRecentDays(false);
					ConnectionManager.this.queryStorageDefault(false, periodDays, false);
				}
			}
		});
	}

	/**
	 * Cancels and nulls the timer so the next start, close or disconnect can call it again without
	 * harm.
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * The passcode comes in already transcoded by connect; the XML is encoded as Windows-1251 and
	 * sent as the payload of a type-0 packet.
	 */
	private byte[] buildLoginRequest(String login, String passcode) {
		String locale = getLocaleCode();
		String appName = "ASC Manager Android 2.2.3";
		net.brimeza.AuthRequest authRequest = new net.brimeza.AuthRequest(login, passcode, appName, locale);
		Packet packet = new Packet(0, 1, 5000,
				0, authRequest.toXml().getBytes(Charset.forName("Windows-1251")));
		return codec.encodeDefault(packet);
	}

	/**
	 * A bare type-20 packet encoded with codec.encode(packet, 0) rather than encodeDefault;
	 * connect hands it to the NetworkManager constructor.
	 */
	private byte[] buildHandshake() {
		Packet packet = new Packet(20);
		return codec.encode(packet, 0);
	}

	/**
	 * Joins language and country with no separator, e.g. "en" and "US" give "enUS"; a locale
	 * without a country gives only the language.
	 */
	private static String getLocaleCode() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage() + locale.getCountry();
	}

	public static ConnectionManager getInstance() {
		return instance;
	}

	/**
	 * Later calls keep the first instance.
	 */
	public static void initialize() {
		if (instance == null)
			instance = new ConnectionManager();
	}

	/**
	 * Any earlier timer is cancelled first, and each new task starts its counter at 0. Because
	 * getConnectionStatus calls this on every successful check, the first poll always comes 60
	 * seconds after the latest check.
	 */
	private void startPeriodicPoll() {
		stopTimer();
		timer = new java.util.Timer();
		timer.schedule(new CountingTask() {
			@Override
			public void run() {
				// the actual poll runs on every second tick
				if (counter.incrementAndGet() % 2 == 0) {
					queryStorageDefault(false, periodDays, false);
					queryRecentDays(false);
					if ((AuthorizationState.getInstance().getRights() & 1) > 0) {
						send(codec.encodeDefault(new Packet(13, 1)));
						Log2.logDebug(this, "TO FN_MEDIA FN_MEDIA_LIST");
						// Today's time in seconds plus one day; the video-days request then covers
						// the 8,640,000 seconds (100 days) ending at that point.
						int dayEnd = (int) (DateUtils.today().getTimeInMillis() / 1000) + 24 * 60 * 60;
						send(codec.encodeDefault(new Packet(14, 0, dayEnd - 24 * 60 * 60 * 100, dayEnd)));
						Log2.logDebug(this, "TO FN_VIDEO_DAYS");
					}
				}
			}
		}, 30000L, 30000L);
	}

	/**
	 * Both fields are nulled, so the next connect builds a new transport and a new parser. The poll
	 * stops too; the next status check starts it again.
	 */
	public void close() {
		stopTimer();
		if (worker != null) {
			worker.requestStop();
			worker = null;
		}
		if (transport != null) {
			transport.requestStop();
			transport = null;
		}
	}

	/**
	 * Event, GPS and directories flags are ORed into one type-10 packet; for example event and GPS
	 * give 12, and all three give 0x478C (18316). No packet is sent when the flags come to 0.
	 */
	public final void subscribe(boolean event, boolean gpsTrack, boolean directories, boolean subgroup,
			boolean updatePeriod, boolean archiveReady) {

		if (AuthorizationState.getInstance().getRights() > 0) {
			int subscribeFlags = 0;
			if (event)
				subscribeFlags |= 4;
			if (gpsTrack)
				subscribeFlags |= 8;
			if (directories)
				subscribeFlags |= 0x4780;
			if (subscribeFlags != 0) {
				send(codec.encodeDefault(new Packet(10, subscribeFlags, 5000)));
				Log2.logDebug(this, String.format("TO subscribe %d %d", subscribeFlags, 5000));
			}
		}

		// Device queries need any of the bits in 0x20000405, but the archive query needs bit 0x400
		// only.
		if ((AuthorizationState.getInstance().getRights() & 0x20000405) > 0) {
			if (subgroup) {
				send(codec.encodeDefault(new Packet(5, 0, 10, 2162748)));
				Log2.logDebug(this, "TO FN_DEVICE_QUERY FDV_TIME 60 | QDV_CYCLE | QDV_NON_EMPTY");
			}
			if (updatePeriod) {
				send(codec.encodeDefault(new Packet(5, 0, 20, 458812)));
				Log2.logDebug(this, "TO FN_DEVICE_QUERY FDV_CODES 60 | QDV_CYCLE | QDV_PROFILE | QDV_NON_RESPONSE");
			}
		}
		if ((AuthorizationState.getInstance().getRights() & 0x400) > 0) {
			if (archiveReady) {
				send(codec.encodeDefault(new Packet(5, 0, 30, 458812)));
				Log2.logDebug(this, "TO FN_DEVICE_QUERY FDV_ARCHIVE_INFO 60 | QDV_CYCLE | QDV_PROFILE | QDV_NON_RESPONSE");
			}
		}
	}

	/**
	 * Result codes: 0 synced and polling, 1 redirect connect, 2 no connection info or unknown, 5
	 * failure reason, 3 NA, 6 no transport, not expired or any exception, 4 otherwise. The AuthorizationState
	 * read lock is held throughout.
	 */
	public int getConnectionStatus() {
		AuthorizationState ctx = AuthorizationState.getInstance();
		ctx.getLock().readLock().lock();
		try {
			// A redirect is handled before the rights are looked at.
			if (ctx.hasRedirect()) {
				if (ctx.isRedirectPermanent()) {
					ConnectionInfoStore infoStore = ConnectionInfoStore.getInstance();
					// The ConnectionInfoStore write lock nests inside the AuthorizationState read lock.
					// Other code that takes both must use the same order.
					infoStore.getLock().writeLock().lock();
					try {
						CConnectionInfo info = infoStore.getConnectionInfo();
						// This early return still runs both finally blocks, so both locks are
						// released.
						if (info == null) return 2;
						// A permanent redirect also rewrites the stored connection info, so later
						// connects use the new host as well.
						info.setHostNamePort(ctx.getRedirectHost(), ctx.getRedirectPort(), 0);
					} finally { infoStore.getLock().writeLock().unlock(); }
				}
				transport.requestConnect(ctx.getRedirectHost(), ctx.getRedirectPort());
				return 1;
			}
			int status = ctx.getRights();
			if (status > 0 && ctx.isValid()) {
				if (transport == null) return 6;
				// Sets the active flag that isConnected checks.
				transport.setActive(true);
				// Ten entries in a fixed order: indices 0 to 7 are directory timestamps, 8 is
				// history and 9 is favorites. The two lists have no timestamp, so a non-null list
				// with no null entries counts as fresh.
				java.util.List<Long> stamps = new java.util.ArrayList<Long>();
				long now = System.currentTimeMillis();
				AppState appCtx = AppState.getInstance();
				appCtx.getLock().readLock().lock();
				try {
					stamps.add(appCtx.getTimestamp(appCtx.getRigs()));
					stamps.add(appCtx.getTimestamp(appCtx.getDivisions()));
					stamps.add(appCtx.getTimestamp(appCtx.getObjects()));
					stamps.add(appCtx.getTimestamp(appCtx.getWorks()));
					stamps.add(appCtx.getTimestamp(appCtx.getDevices()));
					stamps.add(appCtx.getTimestamp(appCtx.getMeters()));
					stamps.add(appCtx.getTimestamp(appCtx.getStorageProfile()));
					stamps.add(appCtx.getTimestamp(appCtx.getMediaStreams()));
					stamps.add((appCtx.getHistory() != null && !appCtx.getHistory().contains(null)) ? now : -1);
					stamps.add((appCtx.getFavorites() != null && !appCtx.getFavorites().contains(null)) ? now : -1);
				} finally { appCtx.getLock().readLock().unlock(); }
				// replace each timestamp by 1 if it is missing or older than a minute, else by 0
				boolean needPoll = false;
				for (int i = 0; i < stamps.size(); ++i) {
					long stamp = stamps.get(i);
					boolean stale = (stamp <= 0) || (now - stamp >= 60000L);
					// Only indices 0 to 6 can start a directory request; media streams, history
					// and favorites only drive the steps below.
					if (i < 7 && stale) needPoll = true;
					stamps.set(i, stale ? 1L : 0L);
				}
				if (needPoll) {
					// Index 6, the storage profile, becomes forceProfile; periods are never asked
					// for here.
					requestDirectories(stamps.get(0) > 0, stamps.get(1) > 0, stamps.get(2) > 0, stamps.get(3) > 0,
							stamps.get(4) > 0, stamps.get(5) > 0, false, stamps.get(6) > 0);
					sendServerState((short) 101);
				}
				startPeriodicPoll();
				// Both queries need a fresh profile, since queryStorageProfiles returns 0 without
				// one. Stale favorites lead to queryRecentDays (tag 14, which reads favorites),
				// and stale history leads to queryStorageDefault (tag 0, which reads history).
				if (stamps.get(6) == 0 && stamps.get(9) > 0) queryRecentDays(false);
				if (stamps.get(6) == 0 && stamps.get(8) > 0) queryStorageDefault(false, periodDays, false);
				if ((status & 1) > 0 && stamps.get(7) > 0) {
					send(codec.encodeDefault(new Packet(13, 1)));
					Log2.logDebug(this, "TO FN_MEDIA FN_MEDIA_LIST");
					int dayEnd = (int) (DateUtils.today().getTimeInMillis() / 1000) + 24 * 60 * 60;
					send(codec.encodeDefault(new Packet(14, 0, dayEnd - 24 * 60 * 60 * 100, dayEnd)));
					Log2.logDebug(this, "TO FN_VIDEO_DAYS");
				}
				return 0;
			}
			// Every outcome that is not synced disconnects first. The checks then run in priority
			// order, so a failure reason wins over unknown, NA and expiry.
			if (transport != null) transport.disconnect();
			if (ctx.hasFailureReason()) return 5;
			if (ctx.isUnknown()) return 2;
			if (ctx.isNa()) return 3;
			if (!ctx.isExpired()) return 6;
			return 4;
		} catch (Exception e) {
			return 6;
		} finally { ctx.getLock().readLock().unlock(); }
	}

	public boolean isConnected() {
		// The transport also has to be marked active, which only getConnectionStatus does.
		if (!NetworkMonitor.getInstance().isAvailable()) return false;
		return transport != null && transport.isConnected() && transport.isActive();
	}

	/**
	 * The passcode is transcoded before it goes into the login packet. An existing transport and
	 * worker are reused, and the worker is started only when it is created. The worker is paused
	 * after the login is queued, and disconnect unpauses it.
	 */
	public boolean connect(String login, String passcode, String host, int port) {
		if (!ByteUtils.isNullOrEmpty(login)) {
			passcode = XorCodec.transcodeText(passcode);
			if (transport == null)
				transport = new NetworkManager(buildHandshake());
			if (worker == null) {
				worker = new MainParser(transport.getIncomingQueue());
				worker.start();
			}
			byte[] loginPacket = buildLoginRequest(login, passcode);
			transport.connectWithAuth(host, port, loginPacket);
			worker.pause();
			return true;
		}
		return false;
	}

	/**
	 * Mirrors subscribe using a type-11 packet; the device queries are cancelled with type 6,
	 * param3 0 and codec.encode(..., 0) instead of encodeDefault.
	 */
	public final void unsubscribe(boolean event, boolean gpsTrack, boolean directories, boolean subgroup,
			boolean updatePeriod, boolean archiveReady) {

		if (AuthorizationState.getInstance().getRights() > 0) {
			int unsubscribeFlags = 0;
			if (event)
				unsubscribeFlags |= 4;
			if (gpsTrack)
				unsubscribeFlags |= 8;
			if (directories)
				unsubscribeFlags |= 0x4780;
			if (unsubscribeFlags != 0) {
				send(codec.encodeDefault(new Packet(11, unsubscribeFlags,
						5000)));
				Log2.logDebug(this, String.format("TO unsubscribe %d", unsubscribeFlags));
			}
		}

		if ((AuthorizationState.getInstance().getRights() & 0x20000405) > 0) {
			if (subgroup) {
				send(codec.encode(new Packet(6, 0, 10, 0), 0));
				Log2.logDebug(this, "TO FN_REMOTE_DEVICE_QUERY FDV_TIME QDV_NONE");
			}
			if (updatePeriod) {
				send(codec.encode(new Packet(6, 0, 20, 0), 0));
				Log2.logDebug(this, "TO FN_REMOTE_DEVICE_QUERY FDV_CODES QDV_NONE");
			}
		}
		if ((AuthorizationState.getInstance().getRights() & 0x400) > 0) {
			if (archiveReady) {
				send(codec.encode(new Packet(6, 0, 30, 0), 0));
				Log2.logDebug(this, "TO FN_REMOTE_DEVICE_QUERY FDV_ARCHIVE_INFO QDV_NONE");
			}
		}
	}

	/**
	 * Unlike close, this keeps the transport and worker so a later connect can reuse them.
	 */
	public void disconnect(boolean clear) {
		stopTimer();
		if (transport != null) {
			// 18316 equals 4 | 8 | 0x4780, the event, GPS and directories bits that subscribe
			// sets; it is queued before disconnect is called.
			if (AuthorizationState.getInstance().getRights() > 0)
				transport.enqueueOutgoing(codec.encodeDefault(
						new Packet(11, 18316)));
			transport.disconnect();
		}
		if (worker != null) {
			worker.unpause();
		}
		EventDispatcher.getInstance().clearQueues(true);
		if (clear) {
			AppState ctx = AppState.getInstance();
			ctx.getLock().writeLock().lock();
			try {
				ctx.clearAll();
			} finally { ctx.getLock().writeLock().unlock(); }
		}
		AuthorizationState pCtx = AuthorizationState.getInstance();
		pCtx.getLock().writeLock().lock();
		try {
			// The refresh request runs on every disconnect, whether or not clear is set.
			pCtx.requestRefresh();
		} finally { pCtx.getLock().writeLock().unlock(); }
	}

	/**
	 * Sends the same type-101 packet that requestDirectories sends for needPeriods.
	 */
	public final void requestConnectionsProfile() {
		AuthorizationState ctx = AuthorizationState.getInstance();
		ctx.getLock().readLock().lock();
		try {
			if ((ctx.getRights() & 1) > 0) {
				send(codec.encodeDefault(new Packet(101)));
				Log2.logDebug(this, "TO FN_CONNECTIONS_PROFILE");
			}
		} finally { ctx.getLock().readLock().unlock(); }
	}

	/**
	 * The tag's word counter takes the value through clampWord12, so 101 stays 101 but any value
	 * of 0x0FFF or more, or below 0, is sent as 0.
	 */
	public void sendServerState(short serverTag) {
		Packet packet = new Packet(20);
		packet.setTag((byte) 0, serverTag);
		send(codec.encodeDefault(packet));
		Log2.logDebug(this, String.format("TO SERVER_STATE (tag = %d)", serverTag));
	}

	/**
	 * The rights are read under the read lock, which stays held across every send. The profile and
	 * periods requests need bit 1, and the six directory requests need bit 4.
	 */
	public void requestDirectories(boolean needRigs, boolean needDivisions, boolean needObjects, boolean needWorks,
			boolean needDevices, boolean needMeters, boolean needPeriods, boolean forceProfile) {

		AuthorizationState ctx = AuthorizationState.getInstance();
		ctx.getLock().readLock().lock();
		try {
			if ((ctx.getRights() & 1) > 0) {
				if (forceProfile) {
					send(codec.encodeDefault(new Packet(102)));
					Log2.logDebug(this, "TO FN_STORAGE_PROFILE");
				}
			}
			if ((ctx.getRights() & 4) > 0) {
				if (needRigs) {
					send(codec.encodeDefault(new Packet(65737)));
					Log2.logDebug(this, "TO FN_GET_DIRECTORIES_RIGS");
				}
				if (needDivisions) {
					send(codec.encodeDefault(new Packet(65736)));
					Log2.logDebug(this, "TO FN_GET_DIRECTORIES_DIVISIONS");
				}
				if (needObjects) {
					send(codec.encodeDefault(new Packet(65738)));
					Log2.logDebug(this, "TO FN_GET_DIRECTORIES_OBJECTS");
				}
				if (needWorks) {
					send(codec.encodeDefault(new Packet(65740)));
					Log2.logDebug(this, "TO FN_GET_DIRECTORIES_WORKS");
				}
				if (needDevices) {
					send(codec.encodeDefault(new Packet(65741)));
					Log2.logDebug(this, "TO FN_DIRECTORIES_DEVICES");
				}
				if (needMeters) {
					send(codec.encodeDefault(new Packet(65744)));
					Log2.logDebug(this, "TO FN_GET_DIRECTORIES_METERS");
				}
			}
			if ((ctx.getRights() & 1) > 0) {
				if (needPeriods) {
					send(codec.encodeDefault(new Packet(101)));
					Log2.logDebug(this, "TO FN_CONNECTIONS_PROFILE");
				}
			}
		} finally { ctx.getLock().readLock().unlock(); }
	}

	/**
	 * Returns false when there is no transport or the queue does not take the data; the callers
	 * here ignore the result.
	 */
	public boolean send(byte[] data) {
		return ByteUtils.isNotNull(transport) && transport.enqueueOutgoing(data);
	}

	/**
	 * Returns 0 when brigade is negative, bit 0x800 is clear or no profile exists. Otherwise it
	 * returns tagWord advanced by one, e.g. 5 gives 6 and 0x0FFE gives 0.
	 */
	public short queryStorageProfiles(int brigade, boolean exactDates, int startDate, int endDate, boolean isVideo,
			int packetTag, short tagWord) {
		if (brigade < 0) return 0;
		if ((AuthorizationState.getInstance().getRights() & 0x800) > 0) {
			AppState ctx = AppState.getInstance();
			// This is a write lock because resetPeriodLists changes state when brigade > 0.
			ctx.getLock().writeLock().lock();
			try {
				ParseResult profile = ctx.getStorageProfile();
				if (profile == null || profile.size() == 0) return 0;
				// One TagPair is shared by every packet in the loop, so each request carries the
				// same advanced word. The group goes through clampNibble, so 14 stays 14 and 15 or
				// more becomes 0.
				Packet.TagPair tag = new Packet.TagPair(packetTag, tagWord);
				short wordValue = tag.wordCounter.next();
				RecordList fileIds = null;
				// With brigade 0, tag 14 takes ids from favorites and any other tag takes them
				// from history; a positive brigade sends id 0 throughout.
				if (brigade == 0)
					fileIds = packetTag == 14 ? ctx.getFavorites() : ctx.getHistory();
				else
					ctx.resetPeriodLists(brigade);
				int idCount = (fileIds != null) ? fileIds.size() : 0;
				// an entry without a record reuses the previous id
				int fileId = 0;
				// Example: ids [crc 7, null, crc 9] with four profile entries send 7, 7, 9, 9,
				// because entries past the list keep the last id.
				for (int i = 0; i < profile.size(); ++i) {
					if (brigade == 0 && i < idCount) {
						FileInfo fileInfo = (FileInfo) fileIds.get(i);
						if (fileInfo != null) fileId = fileInfo.crc;
					}
					DayRangeQuery query = new DayRangeQuery(startDate, endDate, brigade, 0, fileId, exactDates);
					query.putParam("pStorageProfileIndex", i);
					BrigadeInfo profileEntry = (BrigadeInfo) profile.get(i);
					// Packet type 7 carries the entry id, param2 1 and param3 32 for video.
					send(codec.encodeDefault(new Packet(7, profileEntry.id,
							1, isVideo ? 32 : 0, tag, query.build().getBytes())));
					Log2.logDebug(this, String.format(Locale.getDefault(),
							"TO FN_STORAGE_QUERY storageIdx = %d srList query = %s", profileEntry.id, query.build()));
				}
				return wordValue;
			} finally { ctx.getLock().writeLock().unlock(); }
		}
		return 0;
	}

	public void queryStorage(int brigade, boolean exactDates, int startDate, int endDate, int packetTag, boolean isVideo) {
		queryStorageProfiles(brigade, exactDates, startDate, endDate, isVideo, packetTag, (short) 0);
	}

	public short queryStorageRange(boolean isVideo, int daysBack, boolean exactRange, int packetTag, short tagWord) {
		// A 0 here cannot be told apart from the no-rights or no-profile result.
		if (isConnected()) {
			// brigade is 0 here, so the start and end dates come from the calendar: daysBack days ago
			// through today.
			return queryStorageProfiles(0, exactRange, DateUtils.packCalendarOffset(Calendar.getInstance(), -daysBack),
					DateUtils.packCalendar(Calendar.getInstance()), isVideo, packetTag, tagWord);
		}
		return 0;
	}

	/**
	 * Uses tag 0, so queryStorageProfiles reads history; the advanced word is thrown away.
	 */
	public void queryStorageDefault(boolean isVideo, int range, boolean exactRange) {
		queryStorageRange(isVideo, range, exactRange, 0, (short) 0);
	}

	public void queryRig(int brigade, int startDate, int endDate, int packetTag, boolean isVideo) {
		queryStorage(brigade, true, startDate, endDate, packetTag, isVideo);
	}

	/**
	 * Looks three days back with exact dates and tag 14, so queryStorageProfiles reads favorites.
	 */
	public void queryRecentDays(boolean isVideo) {
		queryStorageRange(isVideo, 3, true, 14, (short) 0);
	}

	/**
	 * Unlike the range queries, there is no connection check; without a transport, send drops the
	 * packet but the advanced word is still returned.
	 */
	public short queryStorageData(int brigade, int day, int dataType, int storageIdx, short tagWord) {
		short wordValue = 0;
		if ((AuthorizationState.getInstance().getRights() & 0x800) > 0) {
			DayQuery query = new DayQuery(brigade, day, dataType, 0);
			Packet.TagPair tag = new Packet.TagPair(0, tagWord);
			wordValue = tag.wordCounter.next();
			send(codec.encodeDefault(new Packet(7, storageIdx, 2, 0, tag,
					query.build().getBytes())));
			Log2.logDebug(this, String.format(Locale.getDefault(),
					"TO FN_STORAGE_QUERY storageIdx = %d srData query = %s", storageIdx, query.build()));
		}
		return wordValue;
	}

	/**
	 * Sends no tag, and exactMatch sets param3 to 32, the same value isVideo sets in
	 * queryStorageProfiles.
	 */
	public void queryStorageRecords(int brigade, int dataType, int storageIdx, int hours, int points, boolean exactMatch) {
		if ((AuthorizationState.getInstance().getRights() & 0x800) > 0) {
			HoursPointsQuery query = new HoursPointsQuery(brigade, dataType, hours, points);
			send(codec.encodeDefault(new Packet(7, storageIdx,
					11, exactMatch ? 32 : 0, query.build().getBytes())));
			Log2.logDebug(this, String.format(Locale.getDefault(),
					"TO FN_STORAGE_QUERY storageIdx = %d srData query = %s", storageIdx, query.build()));
		}
	}

	/**
	 * Returns 0 without rights bit 1; otherwise returns the word advanced from tagWord.
	 */
	public short queryVideoFragments(int rigId, int startTime, int endTime, int packetTag, short tagWord) {
		short wordValue = 0;
		if ((AuthorizationState.getInstance().getRights() & 1) > 0) {
			Packet.TagPair tag = new Packet.TagPair(packetTag, tagWord);
			wordValue = tag.wordCounter.next();
			send(codec.encodeDefault(new Packet(15, rigId, startTime, endTime, tag)));
			Log2.logDebug(this, String.format(Locale.getDefault(),
					"TO FN_VIDEO_FRAGMENTS rigId = %d t1 = %d, t2 = %d", rigId, startTime, endTime));
		}
		return wordValue;
	}
}
