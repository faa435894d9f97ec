/*
 * Plays an ordered list of video locations through libVLC by wrapping the base class's MediaPlayer
 * in a MediaListPlayer backed by an ExtMediaList. setPlaylist and playUrl build media and append
 * them, and playItemAt, playItemFrom, resume, pause and stopPlayback drive playback. Two event
 * listeners, installed by the constructor, turn player events into PlayerState changes and
 * PlaylistPlayerListener callbacks. When a new item becomes current, its location is checked and
 * skipped if unreachable. release tears down the list, then the list player, then the base player.
 */
package ru.jaldarel.ascmanager.gui.video.playlist_player;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.ExtMediaList;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaListPlayer;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

import app.log.Log2;
import app.playerlistener.PlaylistPlayerListener;
import app.video.VideoPlayerBase;

import mediatag.MediaTag;

public final class PlaylistVideoPlayer extends VideoPlayerBase {
	/**
	 * Stopped is set at setup and on a real stop, Playing whenever the player reports playing,
	 * Paused on a Paused event, and EndReached when the last item ends.
	 */
	public enum PlayerState {
		ePlaylistVideoPlayerStateStopped,	// At stop state. Be ready for start
		ePlaylistVideoPlayerStatePlaying,
		ePlaylistVideoPlayerStatePaused,
		ePlaylistVideoPlayerStateEndReached
	}

	public PlaylistPlayerListener listener;

	/**
	 * Never reassigned, so addMediaToList puts the no-audio options on every media it adds.
	 */
	private boolean disableAudio = true;
	private PlayerState state;
	/**
	 * Last whole second reported through onTimeChanged. Because -1 never equals a computed second,
	 * the first position after a reset is always reported.
	 */
	private int lastPositionSec = -1;

	private MediaListPlayer mediaListPlayer = null;
	private ExtMediaList mediaList = null;

	/**
	 * Empties the list before releasing it, then nulls the field so later calls return early.
	 */
	private void releaseMediaList() {
		if (mediaList != null) {
			clearMediaList();
			mediaList.release();
			mediaList = null;
		}
	}
	/**
	 * Performs a HEAD request off the calling thread and yields a Boolean.
	 */
	private static class HeadRequestTask extends AsyncTask {
		/**
		 * Returns true only for status 200. Any exception, timeout, malformed URL or other status
		 * (404, or an unfollowed 302) gives false.
		 */
		protected Boolean isUrlReachable(String... params) {
			boolean retValue = false;
			try {
				final String url = params[0];

				// A 3xx reply is not followed and reads as unreachable.
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setInstanceFollowRedirects(false);
				con.setRequestMethod("HEAD");
				// Connect and read timeouts are 1000 ms each, so a silent host costs up to about
				// two seconds.
				con.setConnectTimeout(1000);
				con.setReadTimeout(1000);

				retValue = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
			} catch (Exception e) {
			}
			return retValue;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast holds because the caller passes a String[], which execute receives directly
			// as its varargs array.
			return isUrlReachable((String[])params);
		}
	}

	private void setState(PlayerState state) {
		this.state = state;
	}
	public final PlayerState getState() {
		return state;
	}
	/**
	 * A null media or a missing list adds nothing. Each element of extraOpts is cast to String, so
	 * a non-String element throws ClassCastException.
	 */
	private void addMediaToList(IMedia media, List extraOpts) {
		if (media == null) {
			return;
		}
		if (mediaList == null) {
			return;
		}
		if (disableAudio) {
			media.addOption(":no-audio");
			media.addOption(":no-sout-audio");
		}
		if (extraOpts != null && extraOpts.size() > 0) {
			for (Object option : extraOpts) {
				media.addOption((String) option);
			}
		}
		mediaList.lock();
		mediaList.addMedia(media);
		mediaList.unlock();
		// The list holds its own reference now.
		media.release();
	}
	/**
	 * Removes index 0 until the list is empty. If a removal fails, the loop stops, because the
	 * count would never shrink.
	 */
	private void clearMediaList() {
		if (mediaList == null) {
			return;
		}
		mediaList.lock();
		while (mediaList.getCount() != 0) {
			if (!mediaList.removeMedia(0)) {
				break;
			}
		}
		mediaList.unlock();
	}
	/**
	 * Server locations are parsed into a Uri and anything else is passed as a path string. The
	 * attached MediaTag is what NextItemSet and playItemFrom read back later.
	 */
	private IMedia createMedia(String loc) {
		final MediaTag.LocationType locType = detectLocationType(loc);
		Media media;
		if (locType == MediaTag.LocationType.eVideoFileLocationOnServer) {
			media = new Media(libVlc, Uri.parse(loc));
		} else {
			media = new Media(libVlc, loc);
		}
		final MediaTag tag = new MediaTag(0, locType);
		media.setObject(tag);
		return media;
	}
	private MediaTag.LocationType detectLocationType(String loc) {
		final Uri uri = Uri.parse(loc);
		if (uri != null && uri.getScheme() != null &&
				(uri.getScheme().equalsIgnoreCase("http")
				|| uri.getScheme().equalsIgnoreCase("https")
				|| uri.getScheme().equalsIgnoreCase("ftp"))) {
			if (uri.getHost() != null) {
				return MediaTag.LocationType.eVideoFileLocationOnServer;
			}
			return MediaTag.LocationType.eVideoFileLocationOnDevice;
		}
		return MediaTag.LocationType.eVideoFileLocationOnDevice;
	}
	/**
	 * Must run before any other method, since it creates the list player and list used everywhere
	 * else. mediaPlayer and libVlc come from the base class.
	 */
	private void setupPlayers() {
		setState(PlayerState.ePlaylistVideoPlayerStateStopped);
		// MediaPlayer
		mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
			@Override
			public void onEvent(MediaPlayer.Event event) {
				// Only 0 and 100 percent trigger callbacks; intermediate buffering values are just
				// logged.
				if (event.type == MediaPlayer.Event.Buffering) {
					Log2.logDebug(this, String.format(Locale.getDefault(), "Buffering = %f", event.getBuffering()));
					if(listener != null) {
						if (event.getBuffering() == 0.0f) {
							listener.onBufferingStarted(PlaylistVideoPlayer.this);
						} else if (event.getBuffering() == 100.0f) {
							listener.onBufferingEnded(PlaylistVideoPlayer.this);
						}
					}
				}
				// Checked on every event, not just one type. The state test ensures onPlaying
				// fires once per transition into Playing.
				if (mediaPlayer.isPlaying()) {
					if (state != PlayerState.ePlaylistVideoPlayerStatePlaying) {
						Log2.logDebug(this, "playerPlaying");
						setState(PlayerState.ePlaylistVideoPlayerStatePlaying);
						if (listener != null) {
							listener.onPlaying(PlaylistVideoPlayer.this);
						}
					}
				}
				switch (event.type) {
					case MediaPlayer.Event.Paused:
						Log2.logDebug(this, "playerPaused");
						setState(PlayerState.ePlaylistVideoPlayerStatePaused);
						if (listener != null) {
							listener.onPaused(PlaylistVideoPlayer.this);
						}
						break;
					case MediaPlayer.Event.Vout:
						if (event.getVoutCount() <= 0 || listener == null) {
							break;
						}
						listener.onVideoOutput(PlaylistVideoPlayer.this);
						break;
					case MediaPlayer.Event.EncounteredError:
						if (listener != null) {
							listener.onEncounteredError(PlaylistVideoPlayer.this);
						}
						break;
					case MediaPlayer.Event.EndReached:
						if (mediaList == null) {
							break;
						}
						mediaList.lock();
						ExtMediaList.MediaItem endItem = mediaList.getMediaItem(event.getMediaUUID(), false);
						mediaList.unlock();
						// Items whose location is eListMediaLocationNotFound are ignored.
						// eListMediaLocationLast marks the end of the whole playlist; any other
						// location is a single item's end.
						if (endItem.location == ExtMediaList.eListMediaLocationNotFound) {
							break;
						}
						if (listener == null) {
							break;
						}
						if (endItem.location == ExtMediaList.eListMediaLocationLast) {
							setState(PlayerState.ePlaylistVideoPlayerStateEndReached);
							listener.onComplete(PlaylistVideoPlayer.this);
							Log2.logDebug(this, "playerEndReached");
						} else {
							listener.onItemEndReached(PlaylistVideoPlayer.this, endItem.location);
							Log2.logDebug(this, String.format(Locale.getDefault(), "playerItemEndReached index=%d", endItem.location));
						}
						break;
					case MediaPlayer.Event.Stopped:
						// The list player's state and its report on the current item decide
						// whether this Stopped event ends a single item or the whole playback.
						int playerState = mediaListPlayer.getState();
						MediaListPlayer.ListMediaReport currItemReport = mediaListPlayer.getReportForCurrentMedia();
						// Stopping on error or end of an ordinary item advances to the next item,
						// or stops when none is left. Ended on the last item does nothing. Every
						// other stop is a real stop.
						if ((playerState == Media.State.Error || playerState == Media.State.Ended) && currItemReport.loc != ExtMediaList.eListMediaLocationNotFound) {
							if (playerState == Media.State.Ended && currItemReport.loc == ExtMediaList.eListMediaLocationLast) {
								Log2.logDebug(this, "Do nothing. This is last item");
								break;
							}
							// next returning false means no item is left to advance to, so the
							// list player is stopped.
							if (!mediaListPlayer.next()) {
								mediaListPlayer.stop();
							}
						} else {
							setState(PlayerState.ePlaylistVideoPlayerStateStopped);
							if (listener != null) {
								listener.onStopped(PlaylistVideoPlayer.this);
							}
							Log2.logDebug(this, "playerStopped");
						}
						break;
					case MediaPlayer.Event.PositionChanged:
						if (mediaList != null) {
							if (listener != null) {
								listener.onPositionChanged(PlaylistVideoPlayer.this);
							}
							mediaList.lock();
							final ExtMediaList.MediaItem currMediaItem = mediaList.getMediaItem(event.getMediaUUID(), false);
							mediaList.unlock();
							if (currMediaItem.location == ExtMediaList.eListMediaLocationNotFound) {
								break;
							}
							// getTime is in milliseconds, and a negative value counts as 0. Both
							// 12345 ms and 12900 ms give 12, so the second produces no new
							// onTimeChanged. onPositionChanged still fires on every event.
							int posSec = (mediaPlayer.getTime() >= 0) ? (int) (mediaPlayer.getTime() / 1000) : 0;
							if (posSec != lastPositionSec) {
								if (listener != null) {
									listener.onTimeChanged(PlaylistVideoPlayer.this, posSec, currMediaItem.index);
								}
								Log2.logDebug(this, String.format(Locale.getDefault(), "playerPositionEqualSecChangedAtItem pos=%d index=%d", posSec, currMediaItem.index));
							}
							lastPositionSec = posSec;
						}
						break;
					default:
						break;
				}
			}
		});

		// MediaListPlayer
		mediaListPlayer = new MediaListPlayer(mediaPlayer);
		mediaListPlayer.setRepeatMode(MediaListPlayer.RepeatMode.NotRepeat);
		mediaList = new ExtMediaList(libVlc);
		mediaListPlayer.setMediaList(mediaList);
		mediaListPlayer.setEventListener(new MediaListPlayer.EventListener() {
			@Override
			public void onEvent(MediaListPlayer.Event event) {
				switch (event.type) {
					// A new item became current, so the per-second position tracking starts over.
					case MediaListPlayer.Event.NextItemSet:
						if (listener != null) {
							listener.onNextItemSet(PlaylistVideoPlayer.this);
						}
						lastPositionSec = -1;
						if (mediaList == null) {
							break;
						}
						IMedia media;
						final int nextMediaItemIndex = event.index();
						media = getMediaAt(nextMediaItemIndex);
						int mediaItemIndex = nextMediaItemIndex;
						// If the media at the event's index is missing or has a different UUID,
						// the item is looked up by the event's UUID instead, which also supplies
						// its real index.
						if (media == null || !media.getUUID().toString().equals(event.getUUID())) {
							if (media != null) {
								media.release();
							}
							mediaList.lock();
							final ExtMediaList.MediaItem currMediaItem = mediaList.getMediaItem(event.getUUID(), true);
							media = currMediaItem.media;
							mediaItemIndex = currMediaItem.index;
							mediaList.unlock();
						}
						if (media != null) {
							MediaTag tag = null;
							if (media.getObject() != null && (media.getObject() instanceof MediaTag)) {
								tag = (MediaTag) media.getObject();
							}
							// Only tagged items with a known location type and a startTimeSecs
							// other than Integer.MAX_VALUE are checked. For any other item, only
							// the media reference is released.
							if (tag != null && tag.locationType != MediaTag.LocationType.eVideoFileLocationUnknown && tag.startTimeSecs != Integer.MAX_VALUE) {
								String locationPath = null;
								boolean streamReachable = false;
								if (media.getUri() != null && media.getUri().toString().length() > 0) {
									locationPath = media.getUri().toString();
								}
								// Device items must exist as files. Non-ftp server items need a
								// HEAD reply of 200, and get() blocks this listener until the
								// request finishes. ftp items count as reachable, and a server URI
								// without a scheme stays unreachable.
								if (tag.locationType == MediaTag.LocationType.eVideoFileLocationOnDevice) {
									if (locationPath != null) {
										// A media made from a path reads back as its file:// URI.
										streamReachable = new File(media.getUri().getPath()).exists();
									}
								} else if (tag.locationType == MediaTag.LocationType.eVideoFileLocationOnServer) {
									if (media.getUri() != null && media.getUri().getScheme() != null) {
										if (!media.getUri().getScheme().equalsIgnoreCase("ftp")) {
											if (locationPath != null) {
												// ping
												try {
													streamReachable = (Boolean) new HeadRequestTask().execute(new String[]{locationPath}).get();
												} catch (Exception e) {
													streamReachable = false;
												}
											}
										} else {
											streamReachable = true;
										}
									}
								}
								if (streamReachable) {
									if (listener != null) {
										listener.onItemStarted(PlaylistVideoPlayer.this, mediaItemIndex, tag.startTimeSecs);
									}
									Log2.logDebug(this, String.format(Locale.getDefault(), "playerMediaListPlayerNextItemSetWithStartTimeSecs itemIndex=%d secs=%d", mediaItemIndex, tag.startTimeSecs));
								} else {
									// An unreachable item is skipped, or playback stops if it was
									// the last, and the listener gets its path and index.
									if (!mediaListPlayer.next()) {
										mediaListPlayer.stop();
									}
									if (listener != null) {
										listener.onItemUnreachable(PlaylistVideoPlayer.this, locationPath, mediaItemIndex);
									}
								}
							}
							// Releases the reference taken from getMediaAt or getMediaItem.
							media.release();
						}
						break;
				}
			}
		});
	}
	/**
	 * Replaces the list's contents without stopping playback. Empty strings are skipped, and
	 * server items get network caching. A null list or a null element throws.
	 */
	public final void setPlaylist(List<String> list) {
		clearMediaList();
		for (String item : list) {
			if (item.length() == 0) {
				continue;
			}
			final IMedia media = createMedia(item);
			final MediaTag.LocationType locType = detectLocationType(item);
			List opts = null;
			if (locType == MediaTag.LocationType.eVideoFileLocationOnServer) {
				opts = networkCachingOptions();
			}
			addMediaToList(media, opts);
		}
	}
	public void stopPlayback() {
		if (mediaListPlayer == null) {
			return;
		}
		mediaListPlayer.stop();
	}
	/**
	 * Appends these flags to the libVLC option list that the base class builds.
	 */
	@Override
	protected void addVlcOptions(ArrayList options) {
		options.add("--no-color");
		options.add("--no-osd");
		options.add("--no-video-title-show");
		options.add("--no-snapshot-preview");
		options.add("--http-reconnect");
		options.add("--text-renderer=freetype");
	}
	/**
	 * The listener is detached before the list player is released, so no callbacks arrive
	 * afterwards. The base class is released last because it owns the underlying player.
	 */
	@Override
	public void release() {
		releaseMediaList();
		if (mediaListPlayer != null) {
			mediaListPlayer.stop();
			mediaListPlayer.setEventListener(null);
			mediaListPlayer.release();
			mediaListPlayer = null;
		}
		super.release();
	}
	/**
	 * Gives server items 2000 ms of network caching.
	 */
	private List networkCachingOptions() {
		List extraOpts = new ArrayList();
		extraOpts.add(":network-caching=2000");
		return extraOpts;
	}
	/**
	 * Appends a single location without clearing the list or starting playback. A null or empty
	 * url is ignored.
	 */
	public final void playUrl(String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		final IMedia media = createMedia(url);
		final MediaTag.LocationType locType = detectLocationType(url);
		List extraOpts = null;
		if (locType == MediaTag.LocationType.eVideoFileLocationOnServer) {
			extraOpts = networkCachingOptions();
		}
		addMediaToList(media, extraOpts);
	}
	/**
	 * Integer.MAX_VALUE maps to the last item. With 3 items, MAX_VALUE gives index 2, while 3 or
	 * -1 gives null. The caller must release any non-null result.
	 */
	private IMedia getMediaAt(int position) {
		if (mediaList == null || mediaListPlayer == null) {
			return null;
		}
		mediaList.lock();
		int mediaListCount = mediaList.getCount();
		IMedia media = null;
		if (mediaListCount > 0) {
			int pos = position;
			if (position == Integer.MAX_VALUE) {
				pos = mediaListCount - 1;
			}
			if (pos >= 0 && pos < mediaListCount) {
				media = mediaList.getMedia(pos);
			}
		}
		mediaList.unlock();
		return media;
	}
	/**
	 * Returns true only if the list player was playing. The state changes later, when the Paused
	 * event arrives.
	 */
	public final boolean pause() {
		if (mediaListPlayer == null) {
			return false;
		}
		if (mediaListPlayer.isPlaying()) {
			mediaListPlayer.pause();
			return true;
		}
		return false;
	}
	/**
	 * The MAX_VALUE-1 sentinel makes playItemAt call plain play() instead of selecting an item.
	 */
	public final void resume() {
		playItemAt(Integer.MAX_VALUE-1);
	}
	/**
	 * Refused while Stopped. fromSecs is stored on the tag so NextItemSet reports it through
	 * onItemStarted, and it is converted to milliseconds (90 becomes 90000).
	 */
	public final boolean playItemFrom(int itemIndex, int fromSecs) {
		if (mediaListPlayer == null || mediaList == null || state == PlayerState.ePlaylistVideoPlayerStateStopped) {
			return false;
		}
		final IMedia media = mediaList.getMedia(itemIndex);
		if (media == null) {
			return false;
		}
		MediaTag tag = null;
		if (media.getObject() != null && (media.getObject() instanceof MediaTag)) {
			tag = (MediaTag)media.getObject();
		}
		if (tag == null) {
			media.release();
			return false;
		}
		tag.startTimeSecs = fromSecs;
		mediaListPlayer.playItem(itemIndex, fromSecs * 1000);
		media.release();
		return true;
	}
	/**
	 * Acts only when Paused or Stopped. Paused always resumes with play(), whatever the index.
	 * Stopped reattaches the list first, then plays the item at itemIndex, or falls back to play()
	 * if no media exists at that index.
	 */
	public final void playItemAt(int itemIndex) {
		boolean play = false;
		if (mediaList == null || mediaListPlayer == null) {
			setState(PlayerState.ePlaylistVideoPlayerStateStopped);
			return;
		}
		if (state == PlayerState.ePlaylistVideoPlayerStatePaused) {
			play = true;
		} else if (state == PlayerState.ePlaylistVideoPlayerStateStopped) {
			mediaListPlayer.setMediaList(mediaList);
			play = true;
		}
		if (play) {
			if (itemIndex == Integer.MAX_VALUE-1 || state == PlayerState.ePlaylistVideoPlayerStatePaused) {
				mediaListPlayer.play();
			} else {
				final IMedia media = getMediaAt(itemIndex);
				if (media != null) {
					mediaListPlayer.playItem(media);
					media.release();
				} else {
					mediaListPlayer.play();
				}
			}
		}
	}

	/**
	 * The base constructor runs first, so the player and libVLC instance exist when setupPlayers
	 * attaches to them.
	 */
	public PlaylistVideoPlayer(View videoView) {
		super(videoView);
		setupPlayers();
	}
}
