/*
 * A Java wrapper over a native list player that plays the items of an ExtMediaList through a
 * MediaPlayer. The constructor creates the native object and binds the player, and setMediaList
 * hands a list to it; both are held as retained references that onReleaseNative releases. Most
 * control methods forward straight to native calls, while getState and setRepeatMode clamp
 * out-of-range values and the repeat mode is cached on the Java side. onEventNative turns native
 * events into Event objects, and getReportForCurrentMedia describes the current item's place in
 * the list.
 */
package org.videolan.libvlc;

import androidx.annotation.Nullable;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class MediaListPlayer extends VLCObject<MediaListPlayer.Event> 
{
	/**
	 * Retained in the constructor and released with this object.
	 */
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Retained in setMediaList, and a replaced reference is released there.
	 */
	private ExtMediaList mMediaList;
	/**
	 * Last mode passed to the native side, which repeatMode reads back without a native call.
	 */
	private int mRepeatMode = 0;
	
    /**
     * Values accepted by setRepeatMode; any other value is stored as NotRepeat.
     */
    public static class RepeatMode {
        public static final int NotRepeat = 0x0;
        public static final int AllItems = 0x1;
        public static final int CurrentItem = 0x2;
    }
    
    public static class Event extends AbstractVLCEvent {
        /**
         * Native event type codes matched in onEventNative.
         */
        public static final int NextItemSet = 0x401;
        public static final int Played = 0x400;
        public static final int Stopped = 0x402;

        protected Event(int type) {
            super(type);
        }

        protected Event(int type, long arg1) {
            super(type, arg1);
        }

        protected Event(int type, long arg1, @Nullable String args1) {
            super(type, arg1, args1);
        }

        public int index() {
            // The narrowing cast keeps the low 32 bits of arg1.
            return (int)arg1;
        }

        @Nullable
        public String getUUID() {
            return args1;
        }
    }


    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public static class ListMediaReport {
        public final int index;
        public final int count;
        public final String uuid;
        public final int loc;

        public ListMediaReport() {
            index = -1;
            count = 0;
            uuid = null;
            // An empty report with no item, no count and location NotFound.
            loc = ExtMediaList.eListMediaLocationNotFound;
        }

        public ListMediaReport(int index, int count, @Nullable String uuid) {
            this.index = index;
            this.count = count;
            this.uuid = uuid;
            // Location is derived the same way as for ExtMediaList.MediaItem; with count 3, index
            // 2 gives eListMediaLocationLast.
            this.loc = ExtMediaList.listMediaLocation(index, count);
        }
    }

    public static class State {
        /**
         * State codes returned by getState; getState passes 2 through, though no constant here
         * names it.
         */
        public static final int NothingSpecial = 0x0;
        public static final int Opening = 0x1;
        public static final int Playing = 0x3;
        public static final int Paused = 0x4;
        public static final int Stopped = 0x5;
        public static final int Ended = 0x6;
        public static final int Error = 0x7;
    }
    
    /**
     * Maps a native list player event to an {@link Event}.
     * @param eventType native event type
     * @param data1 first numeric argument, the item index for NextItemSet
     * @param data2 second numeric argument
     * @param data3 float argument
     * @param args string argument, the media uuid for NextItemSet
     */
	@SuppressWarnings("deprecation")
	@Override
	protected synchronized MediaListPlayer.Event onEventNative(int eventType, long data1, long data2, float data3, String args) {
		switch (eventType) {
		case MediaListPlayer.Event.Played:
		case MediaListPlayer.Event.Stopped:
			return new Event(eventType);
		case MediaListPlayer.Event.NextItemSet:
			return new Event(eventType, data1, args);
		default:
			break;
		}
		// Other event types produce no Event.
		return null;
	}
    
    /**
     * Play an item with new time
     * 
     * @param index expect item index
     * @param time start time
     */
	public void playItem(int index, long time) {
		// The native result is ignored, and the seek is issued right after the item is started.
		nativePlayItemAtIndex(index);
		mMediaPlayer.setTime(time);
	}
	/**
	 * Play the given media.
	 * @param media the media to play.
	 */
	public void playItem(IMedia media) {
		nativePlayItem(media);
	}
	@SuppressWarnings("deprecation")
	private native void nativePlayItem(IMedia media);
	/**
	 * Play an item at index location of {@link ExtMediaList}.
	 * @param index of the item to play.
	 * @return true if the operation was successful, false otherwise.
	 */
	public boolean playItem(int index) {
		return nativePlayItemAtIndex(index);
	}
	@SuppressWarnings("deprecation")
	private native boolean nativePlayItemAtIndex(int index);
	@SuppressWarnings("deprecation")
	public MediaListPlayer(MediaPlayer mediaPlayer)
	{
		super(mediaPlayer.getLibVLC());
		nativeNewFromLibVlc(mediaPlayer.getLibVLC());
		// Retained before it is stored, so the reference that onReleaseNative releases is this
		// object's own.
		mediaPlayer.retain();
		mMediaPlayer = mediaPlayer;
		nativeSetMediaPlayer(mediaPlayer);
	}
	@SuppressWarnings("deprecation")
	private native void nativeSetMediaPlayer(MediaPlayer mediaPlayer);
	@SuppressWarnings("deprecation")
	private native void nativeNewFromLibVlc(ILibVLC libVLC);
	/**
	 * 
	 * @param index report position index.
	 * @param count report item count.
	 * @param uuid media file uuid in list.
	 */
	private static ListMediaReport createListMediaReport(int index, int count, @Nullable String uuid) {
	    // The constructor derives loc from index and count.
	    return new ListMediaReport(index, count, uuid);
	}
	/**
	 * 
	 * @return current playerstate.
	 */
	public int getState() {
		int state = nativeGetState();
		// Values outside 0..7 from the native side are reported as NothingSpecial.
		if(state < 0 || state > 7)
			state = State.NothingSpecial;
		return state;
	}

	@SuppressWarnings("deprecation")
	private native int nativeGetState();

	public boolean isPlaying() {
		return nativeIsPlaying();
	}
	
	@SuppressWarnings("deprecation")
	private native boolean nativeIsPlaying();
	
	public boolean next()
	{
		return nativeNext();
	}
	@SuppressWarnings("deprecation")
	private native boolean nativeNext();
	@SuppressWarnings("deprecation")
	@Override
	protected void onReleaseNative()
	{
		// The list is released before the player, then the native object.
		if(mMediaList != null)
			mMediaList.release();
		if(mMediaPlayer != null)
			mMediaPlayer.release();
		nativeRelease();
	}
	@SuppressWarnings("deprecation")
	private native void nativeRelease();

	public void pause() 
	{
		nativePause();
	}
	@SuppressWarnings("deprecation")
	private native void nativePause();

	public void play()
	{
		nativePlay();
	}
	@SuppressWarnings("deprecation")
	private native void nativePlay();

	public boolean previous()
	{
		return nativePrevious();
	}
	@SuppressWarnings("deprecation")
	private native boolean nativePrevious();
	
	public int repeatMode() 
	{
		return this.mRepeatMode;
	}

	public synchronized void setEventListener(MediaListPlayer.EventListener listener) 
	{
		super.setEventListener(listener);
	}
	@SuppressWarnings("deprecation")
	private native void nativeSetPlaybackMode(int repeatMode);
	@SuppressWarnings("deprecation")
	private native void nativeSetMediaList(@Nullable ExtMediaList mediaList);
	
	public void setMediaList(@Nullable ExtMediaList mediaList) 
	{
		// Passing the current list again does nothing, so its reference count stays unchanged.
		if(mMediaList == mediaList)
			return;
		// A released list is rejected before the native side sees it, while null clears the list.
		if(mediaList != null && mediaList.isReleased())
			throw new IllegalArgumentException("Media list is released");
		else {
			// The native side is switched first, and the Java reference is swapped under the lock
			// afterwards.
			nativeSetMediaList(mediaList);
			synchronized(this) {
				if(mMediaList != null)
					mMediaList.release();
				if(mediaList != null) {
					mediaList.retain();
				}
				mMediaList = mediaList;
			}
		}
	}
	
	public void setRepeatMode(int repeatMode) 
	{
		// For example 5 or -1 becomes NotRepeat.
		if(repeatMode < 0 || repeatMode > 2)
			repeatMode = RepeatMode.NotRepeat;
		nativeSetPlaybackMode(repeatMode);
		mRepeatMode = repeatMode;
	}
	
	public ExtMediaList getMediaList()
	{
		// The caller receives its own reference and must release it.
		if(mMediaList != null)
			mMediaList.retain();
		return mMediaList;
	}
	
	private native ListMediaReport nativeListMediaReport();

	public ListMediaReport getReportForCurrentMedia() {
		ListMediaReport report = nativeListMediaReport();
		// The native report is replaced by an empty one when it is missing, no list is set, or the
		// list is empty.
		if(report == null || mMediaList == null || mMediaList.getCount() == 0)
			report = new ListMediaReport();
		return report;
	}

	public void stop() 
	{
		nativeStop();
	}
	
	@SuppressWarnings("deprecation")
	private native void nativeStop();
}
