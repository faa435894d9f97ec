/*
 * Plain stand-in for the natives of org.videolan.libvlc.MediaListPlayer, which belong to libVLC (the
 * video renderer) whose native libraries cannot run on a JVM: a Robolectric shadow playing the list
 * through the stand-in MediaPlayer.
 */
package host.libvlc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.ExtMediaList;
import org.videolan.libvlc.MediaListPlayer;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * The native list player: a current index into the native list; playing an item sends NextItemSet
 * (index and media UUID), puts the media into the player and plays it. When the player reaches the
 * end of an item the next one plays (by the repeat mode); the last one stays ended. The state is the
 * player's, in MediaListPlayer.State codes.
 */
@Implements(value = MediaListPlayer.class, isInAndroidSdk = false)
public class ShadowMediaListPlayer {
    @RealObject
    private MediaListPlayer realPlayer;

    private MediaPlayer player = null;
    private ExtMediaList list = null;
    private int mode = MediaListPlayer.RepeatMode.NotRepeat;
    private int current = -1;

    private final MediaPlayer.EventListener endListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            if (event.type != MediaPlayer.Event.EndReached)
                return;
            if (mode == MediaListPlayer.RepeatMode.CurrentItem)
                playIndex(current);
            else if (!playIndex(current + 1) && mode == MediaListPlayer.RepeatMode.AllItems)
                playIndex(0);
        }
    };

    /**
     * Empty in this stub: the real binding creates a native libVLC list player here, but this
     * player keeps only the Java fields below.
     */
    @Implementation
    protected void nativeNewFromLibVlc(ILibVLC libVLC) {
    }

    @Implementation
    protected void nativeSetMediaPlayer(MediaPlayer mediaPlayer) {
        setNativeListener(false);
        player = mediaPlayer;
        setNativeListener(true);
    }

    @Implementation
    protected void nativeSetMediaList(ExtMediaList mediaList) {
        list = mediaList;
        current = -1;
    }

    @Implementation
    protected void nativeSetPlaybackMode(int repeatMode) {
        mode = repeatMode;
    }

    @Implementation
    protected void nativePlay() {
        if (player == null)
            return;
        if (getState() == MediaListPlayer.State.Paused)
            player.play();
        else if (!player.isPlaying())
            playIndex((current >= 0) ? current : 0);
    }

    @Implementation
    protected void nativePlayItem(IMedia media) {
        ShadowExtMediaList items = items();
        if (items != null)
            playIndex(items.indexOf(media));
    }

    @Implementation
    protected boolean nativePlayItemAtIndex(int index) {
        return playIndex(index);
    }

    @Implementation
    protected void nativePause() {
        if (player != null)
            player.pause();
    }

    @Implementation
    protected void nativeStop() {
        if (player != null)
            player.stop();
    }

    @Implementation
    protected boolean nativeNext() {
        ShadowExtMediaList items = items();
        if (items == null)
            return false;
        if (current + 1 < items.count())
            return playIndex(current + 1);
        return (mode == MediaListPlayer.RepeatMode.AllItems) && playIndex(0);
    }

    @Implementation
    protected boolean nativePrevious() {
        if (current - 1 >= 0)
            return playIndex(current - 1);
        ShadowExtMediaList items = items();
        return (mode == MediaListPlayer.RepeatMode.AllItems) && (items != null) && playIndex(items.count() - 1);
    }

    @Implementation
    protected int nativeGetState() {
        return getState();
    }

    @Implementation
    protected boolean nativeIsPlaying() {
        return (player != null) && player.isPlaying();
    }

    @Implementation
    protected MediaListPlayer.ListMediaReport nativeListMediaReport() {
        ShadowExtMediaList items = items();
        IMedia media = (items != null) ? items.mediaAt(current) : null;
        if (media == null)
            return null;
        return new MediaListPlayer.ListMediaReport(current, items.count(), media.getUUID().toString());
    }

    @Implementation
    protected void nativeRelease() {
        setNativeListener(false);
        player = null;
        list = null;
        current = -1;
    }

    private ShadowExtMediaList items() {
        return (list != null) ? (ShadowExtMediaList) Shadow.extract(list) : null;
    }

    private int getState() {
        if (player == null)
            return MediaListPlayer.State.NothingSpecial;
        return (Integer) ReflectionHelpers.callInstanceMethod(player, "getPlayerState");
    }

    private boolean playIndex(int index) {
        ShadowExtMediaList items = items();
        IMedia media = (items != null) ? items.mediaAt(index) : null;
        if (media == null || player == null)
            return false;
        current = index;
        ReflectionHelpers.callInstanceMethod(realPlayer, "dispatchEventFromNative",
                ClassParameter.from(int.class, MediaListPlayer.Event.NextItemSet),
                ClassParameter.from(long.class, (long) index), ClassParameter.from(long.class, 0L),
                ClassParameter.from(float.class, 0f),
                ClassParameter.from(String.class, media.getUUID().toString()));
        player.setMedia(media);
        player.play();
        return true;
    }

    private void setNativeListener(boolean add) {
        if (player == null)
            return;
        ReflectionHelpers.callInstanceMethod(player, add ? "addNativeListener" : "removeNativeListener",
                ClassParameter.from(AbstractVLCEvent.Listener.class, endListener));
    }
}
