/*
 * Keeps a Java-side copy of a native media list. mMediaArray holds the media in order and
 * mUuidIndexArray maps each media UUID to its position and object, so lookups by UUID need no
 * native call. Insertion and removal update both structures under the object lock, then forward
 * the change to the native list outside it. Every media added is retained by the list and released
 * on removal or when the list itself is released. Callers that get media back through getMedia or
 * getMediaItem with retention receive their own reference and must release it.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;

public class ExtMediaList extends VLCObject<ExtMediaList.Event>
{
	private static final String TAG = "LibVLC/ExtMediaList";
	/**
	 * Location codes that listMediaLocation returns in place of an index.
	 */
	public static final int eListMediaLocationLast = 0x7FFFFFFE;
	public static final int eListMediaLocationNotFound = 0x7FFFFFFF;
	private int mCount = 0;
	private final List<IMedia> mMediaArray = new ArrayList();
	/**
	 * Entries must stay in step with mMediaArray after every insert or removal.
	 */
	private final Map<UUID, Pair<Integer, IMedia>> mUuidIndexArray = new HashMap();
	private boolean mLocked = false;
	/**
	 * Get mediaitem object by UUID
	 * 
	 * @param uuid media uuid string
	 */
	public ExtMediaList.MediaItem getMediaItem(String uuid) {
			return getMediaItem(uuid, true);
	}
	@SuppressWarnings("deprecation")
	@Override
	protected synchronized ExtMediaList.Event onEventNative(int eventType, long arg1, long arg2, float argf1, String args1) {
		switch(eventType) {
			case Event.ItemAdded:
			case Event.ItemDeleted:
				// Native events with index -1 are dropped and yield no Event.
				int index = (int)arg1;
				if(index != -1)
					return new Event(eventType, index);
				break;
			case Event.EndReached:
				return new Event(eventType, -1);
		}
		// Ignore other events if type is not matched.
		return null;
	}
	/**
	 * Get mediaitem object by UUID
	 * 
	 * @param uuid media uuid string
	 * @param retainMedia retain media or not
	 **/
	public ExtMediaList.MediaItem getMediaItem(String uuid, boolean retainMedia) {
		// UUID.fromString throws IllegalArgumentException for a malformed string.
		return this.getMediaItem(UUID.fromString(uuid), retainMedia);
	}

	public ExtMediaList.MediaItem getMediaItem(UUID uuid) {
		return getMediaItem(uuid, true);
	}

	public ExtMediaList.MediaItem getMediaItem(UUID uuid, boolean retainMedia) {
		synchronized(this) {
			Pair<Integer, IMedia> itemInfo = mUuidIndexArray.get(uuid);
			ExtMediaList.MediaItem item;
			// The count is read under the same lock as the lookup, so the location matches the
			// index.
			int count = mMediaArray.size();
			if(itemInfo != null) {
				item = new ExtMediaList.MediaItem(itemInfo.second, itemInfo.first, count);
			}
			else {
				// An unknown UUID yields an empty item with index -1 and location NotFound.
				item = new ExtMediaList.MediaItem();
			}
			// With retainMedia the caller owns a reference and must call releaseMedia.
			if(retainMedia)
				item.retainMedia();
			return item;
		}
	}
	@SuppressWarnings("deprecation")
	public ExtMediaList(LibVLC libVLC) 
	{
		super(libVLC);
		nativeNewFromLibVlc(libVLC);
	}
	
	/**
	 * Maps an index to itself, except for the last item and invalid ones. With count 5, index 2
	 * gives 2, index 4 gives eListMediaLocationLast, and index 5 or -1 gives
	 * eListMediaLocationNotFound; with count 0 every index is NotFound.
	 */
	public static int listMediaLocation(int mediaIndex, int count) {
		int loc = ExtMediaList.eListMediaLocationNotFound;
		if(mediaIndex < count && count >= 0) {
			if(mediaIndex < 0)
				loc = ExtMediaList.eListMediaLocationNotFound;
			else if(mediaIndex == count - 1)
				loc = ExtMediaList.eListMediaLocationLast;
			else
				loc = mediaIndex;
		}
		return loc;
	}
	@SuppressWarnings("deprecation")
	private native void nativeNewFromLibVlc(LibVLC libVLC);
	
	public int addMedia(IMedia media) 
	{
		// Appending is an insert at the current size.
		int index = getCount();
		insertMedia(media, index);
		return index;
	}
	@SuppressWarnings("deprecation")
	private native int nativeAddMedia(IMedia media);
	
	public int getCount() 
	{
		synchronized(this) {
			return mMediaArray.size();
		}
	}
	@SuppressWarnings("deprecation")
	private native int nativeGetCount();
	/**
	 * when getting media, you must release it!
	 */
	public IMedia getMedia(int index) 
	{
		IMedia media;
		synchronized(this) {
			if(index >= 0 && index < mMediaArray.size()) {
				media = mMediaArray.get(index);
			} else
				media = null;
		}
		if(media != null) {
			// Retained outside the lock; the caller must release it.
			media.retain();
		}
		return media;
	}
	
	public int indexOfMedia(IMedia media) 
	{
		synchronized(this) {
			return mMediaArray.indexOf(media);
		}
	}
	@SuppressWarnings("deprecation")
	private native int nativeIndexOfItem(IMedia media);
	
	public void insertMedia(IMedia media, int index) 
	{
		synchronized(this) {
			int count = mMediaArray.size();
			// index must be in 0..count, otherwise ArrayList throws before the map changes.
			mMediaArray.add(index, media);
			// The list keeps its own reference, released on removal or with the list.
			media.retain();
			mUuidIndexArray.put(media.getUUID(), new Pair(Integer.valueOf(index), media));
			// Items after the insertion move up one place; inserting at 1 with count 3 remaps the
			// old items at 1 and 2 to positions 2 and 3.
			if(index != count) {
				for(int i = index + 1; i < count + 1; ++i) {
					IMedia shifted = mMediaArray.get(i);
					mUuidIndexArray.put(shifted.getUUID(), new Pair(Integer.valueOf(i), shifted));
				}
			}
		}
		nativeInsertMedia(media, index);
	}
	@SuppressWarnings("deprecation")
	private native int nativeInsertMedia(IMedia media, int index);
	
	protected synchronized boolean isLocked() 
	{
		return mLocked;
	}
	
	public synchronized void lock() {
		// Lock and unlock must alternate, and a repeated call throws IllegalStateException.
		if(mLocked)
			throw new IllegalStateException("already locked");
		else {
			mLocked = true;
			nativeLock();
		}
	}
	@SuppressWarnings("deprecation")
	private native void nativeLock();
	/**
	 * Release all held media objects, then the native list.
	 */
	@Override
	public void onReleaseNative() {
		// Releases the references taken in insertMedia.
		for(int i = 0; i < mMediaArray.size(); i++)
		{
			IMedia media = mMediaArray.get(i);
			if(media != null)
				media.release();
		}
		nativeRelease();
	}
	@SuppressWarnings("deprecation")
	private native void nativeRelease();

	public boolean removeMedia(int index) 
	{
		boolean canRemove;
		synchronized(this) {
			// An index at or past the end reports false and leaves the Java lists unchanged.
			if(index >= mMediaArray.size())
				canRemove = false;
			else
				canRemove = true;
			if(canRemove) { // we have this item
				IMedia oldMedia = mMediaArray.get(index);
				int count = mMediaArray.size();
				if(oldMedia != null) {
					mUuidIndexArray.remove(oldMedia.getUUID());
					oldMedia.release();
				}
				mMediaArray.remove(index);
				count -= 1;
				// Items after the removed one move down; removing index 1 from four items remaps
				// positions 1 and 2 of the shortened list.
				for(int i = index; i < count; i++) {
					IMedia shifted = mMediaArray.get(i);
					mUuidIndexArray.put(shifted.getUUID(), new Pair(Integer.valueOf(i), shifted));
				}
			}
		}
		// The native removal is issued whatever canRemove is.
		nativeRemoveIndex(index);
		return canRemove;
	}
	@SuppressWarnings("deprecation")
	private native int nativeRemoveIndex(int index);
	
	public void setEventListener(ExtMediaList.EventListener listener, Handler handler) {
		super.setEventListener(listener, handler);
	}

	@SuppressWarnings("deprecation")
	private native void nativeSetMedia(IMedia media);

	public synchronized void unlock() {
		if(!mLocked)
			throw new IllegalStateException("not locked");
		else {
			mLocked = false;
			nativeUnlock();
		}
	}
	
	private native void nativeUnlock();
    /**
     * Custom item that contains UUID index location
     */
	public static class MediaItem {
		public final IMedia media;
		public final int index;
		/**
		 * Derived by listMediaLocation, so the last item reads eListMediaLocationLast rather than
		 * its index.
		 */
		public final int location;

		public MediaItem() {
			media = null;
			index = -1;
			location = ExtMediaList.eListMediaLocationNotFound;
		}

		public MediaItem(IMedia media, int index, int count) {
			this.media = media;
			this.index = index;
			location = ExtMediaList.listMediaLocation(index, count);
		}

		public void releaseMedia() {
			// Media already released is skipped.
			if(media != null && !media.isReleased())
				media.release();
		}

		public void retainMedia() {
			if(media != null)
				media.retain();
		}
	}

	public interface EventListener extends AbstractVLCEvent.Listener<Event> {
	}

	public static class Event extends AbstractVLCEvent {
		/**
		 * Native event type codes matched in onEventNative.
		 */
		public static final int ItemAdded = 512;
		public static final int ItemDeleted = 514;
		public static final int EndReached = 516;
		/**
		 * -1 for EndReached, otherwise the native item index.
		 */
		public final int index;

		protected Event(int type, int index) {
			super(type);
			this.index = index;
		}
	}
}
