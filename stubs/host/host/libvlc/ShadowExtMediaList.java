/*
 * Plain stand-in for the natives of org.videolan.libvlc.ExtMediaList, which belong to libVLC (the
 * video renderer) whose native libraries cannot run on a JVM: a Robolectric shadow keeping the
 * native list in Java.
 */
package host.libvlc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.ExtMediaList;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * The native media list: the media in order, a lock, ItemAdded and ItemDeleted events with the
 * index. The list player reads it through mediaAt and indexOf.
 */
@Implements(value = ExtMediaList.class, isInAndroidSdk = false)
public class ShadowExtMediaList {
    @RealObject
    private ExtMediaList realList;

    private final List<IMedia> items = new ArrayList<IMedia>();
    private final ReentrantLock lock = new ReentrantLock();
    private IMedia listMedia = null;

    /**
     * Empty in this stub: the real binding creates a native libVLC media list here, but this list
     * lives only in the items field.
     */
    @Implementation
    protected void nativeNewFromLibVlc(LibVLC libVLC) {
    }

    @Implementation
    protected int nativeAddMedia(IMedia media) {
        int index;
        synchronized (items) {
            items.add(media);
            index = items.size() - 1;
        }
        dispatch(ExtMediaList.Event.ItemAdded, index);
        return index;
    }

    @Implementation
    protected int nativeGetCount() {
        synchronized (items) {
            return items.size();
        }
    }

    @Implementation
    protected int nativeIndexOfItem(IMedia media) {
        return indexOf(media);
    }

    @Implementation
    protected int nativeInsertMedia(IMedia media, int index) {
        synchronized (items) {
            if (index < 0 || index > items.size())
                return -1;
            items.add(index, media);
        }
        dispatch(ExtMediaList.Event.ItemAdded, index);
        return 0;
    }

    @Implementation
    protected int nativeRemoveIndex(int index) {
        synchronized (items) {
            if (index < 0 || index >= items.size())
                return -1;
            items.remove(index);
        }
        dispatch(ExtMediaList.Event.ItemDeleted, index);
        return 0;
    }

    @Implementation
    protected void nativeLock() {
        lock.lock();
    }

    @Implementation
    protected void nativeUnlock() {
        lock.unlock();
    }

    @Implementation
    protected void nativeRelease() {
        synchronized (items) {
            items.clear();
        }
        listMedia = null;
    }

    @Implementation
    protected void nativeSetMedia(IMedia media) {
        listMedia = media;
    }

    /**
     * The media at index, or null when out of range.
     */
    IMedia mediaAt(int index) {
        synchronized (items) {
            return (index >= 0 && index < items.size()) ? items.get(index) : null;
        }
    }

    int indexOf(IMedia media) {
        synchronized (items) {
            return items.indexOf(media);
        }
    }

    int count() {
        synchronized (items) {
            return items.size();
        }
    }

    private void dispatch(int type, int index) {
        ReflectionHelpers.callInstanceMethod(realList, "dispatchEventFromNative",
                ClassParameter.from(int.class, type), ClassParameter.from(long.class, (long) index),
                ClassParameter.from(long.class, 0L), ClassParameter.from(float.class, 0f),
                ClassParameter.from(String.class, null));
    }
}
