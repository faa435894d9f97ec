/*
 * Abstract base that connects a LibVLC player to an Android view. The constructor builds LibVLC
 * with options from the subclass's addVlcOptions, creates a muted MediaPlayer and attaches it to
 * the view. The view may be a CZoomableVideoView or a VLCVideoLayout. release detaches the view,
 * then frees the player before the LibVLC core.
 */
package app.video;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

import ru.jaldarel.ascmanager.gui.video.common.CZoomableVideoView;

//== Базовый класс медиа-плеера
public abstract class VideoPlayerBase {

  protected View view;                //!< Виджет для отображения видео
  protected LibVLC libVlc;            //!< Ядро плеера
  protected MediaPlayer mediaPlayer;  //!< Медиаплеер


  //--------------------------------------------------
  //------------------ Конструкторы и методы
  //--------------------------------------------------

  //-- Конструктор
  public VideoPlayerBase( View view ){
    // With a null view the constructor returns early and both players stay null, so attachView,
    // detachView and release do nothing.
    this.libVlc = null;
    this.mediaPlayer = null;
    if( view == null )
      return;
    final ArrayList<String> args = new ArrayList<>();
    // addVlcOptions is called from the constructor before subclass fields are initialised, so
    // overrides must not rely on their own instance state.
    addVlcOptions( args );
    Context context = view.getContext();
    this.libVlc = new LibVLC(context, args);
    this.mediaPlayer = new MediaPlayer(this.libVlc);
    // Volume 0 makes playback start muted.
    mediaPlayer.setVolume( 0 );
    // The view is set only after the player exists, which attachView needs before it can connect
    // them.
    this.view = view;
    attachView();
  }

  //-- Параметры Вlс-плеера
  protected abstract void addVlcOptions( ArrayList options );

  //-- Подключить виджет отображения видео
  protected void attachView(){
    if( this.view == null || this.mediaPlayer == null )
      return;
    // View types other than these two are left unattached.
    if( this.view instanceof CZoomableVideoView ){
      CZoomableVideoView zoomableView = (CZoomableVideoView)this.view;
      zoomableView.setMediaPlayer(mediaPlayer);
    }
    else if( this.view instanceof VLCVideoLayout ){
      this.mediaPlayer.attachViews( (VLCVideoLayout)this.view, null, false, false );
    }
  }

  //-- Отключить виджет отображения видео
  protected void detachView(){
    if( this.view == null )
      return;
    if( this.view instanceof CZoomableVideoView ){
      CZoomableVideoView zoomableView = (CZoomableVideoView)this.view;
      zoomableView.detachMediaPlayer();
    }
    else if( this.view instanceof VLCVideoLayout && this.mediaPlayer != null ){
      this.mediaPlayer.detachViews();
    }
  }

  //-- Полностью отключить объект
  public void release(){
    detachView();
    if( this.mediaPlayer != null ){
      // The listener is cleared before release so no further events reach it from a freed player.
      this.mediaPlayer.setEventListener( null );
      this.mediaPlayer.release();
      this.mediaPlayer = null;
    }
    if( this.libVlc != null ){
      // LibVLC is released last because the MediaPlayer was created from it.
      this.libVlc.release();
      this.libVlc = null;
    }
  }


}
