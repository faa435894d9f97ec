/*
 * Shows a libVLC MediaPlayer inside a pan-and-zoom layout, rendering into a TextureView held by a
 * black FrameLayout that is sized to the video's pixel size. setMediaPlayer builds a fresh
 * TextureView. When its surface is available, attachVout binds the player output to it and starts
 * a 300 ms timer that waits, on the UI thread, for a size: the preferred size, or else the
 * player's reported size. applyVideoSize then sizes the container, the zoom content and the VLC
 * window, and reveals the hidden texture after REVEAL_DELAY. Double taps toggle zoom, and single
 * taps go to a listener.
 */
package ru.jaldarel.ascmanager.gui.video.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.otaliastudios.zoom.ZoomApi;
import com.otaliastudios.zoom.ZoomLayout;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;
import app.ui.Size2;
import app.util.ConvertUtils;

public class CZoomableVideoView extends ZoomLayout
{
   /**
    * Задержка перед тем, как отобразить видео после изменения размера контейнера
    */
   private static final int REVEAL_DELAY = 300;

   private MediaPlayer mediaPlayer = null;
   private TextureView textureView = null;

   /**
    * Контейнер для view поверхности видео. Размер контейнера равен размеру видео
    */
   private FrameLayout videoContainer = null;

   /**
    * Желаемый размер. Именно этот размер будет задан контейнеру, в котором
    * работает видео
    */
   private Size2 preferredSize = null;
   /**
    * The timer runs on its own thread, so each tick posts its work to the UI thread; it is
    * cancelled once a size is applied or on detach.
    */
   private Timer sizePollTimer = null;

   public SingleTapListener getOnSingleTapListener()
   {
      return singleTapListener;
   }

   @Override
   public boolean performClick()
   {
      return super.performClick();
   }

   public void setOnSingleTapListener(SingleTapListener singleTapListener)
   {
      this.singleTapListener = singleTapListener;
   }

   public void setUserInteractionEnabled(boolean interactionEnabled)
   {
      // When false, touches are swallowed without reaching the gesture detector or ZoomLayout.
      this.interactionEnabled = interactionEnabled;
   }

   /**
    * Колбэк на прослушивание событий поверхности текстуры
    */
   private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, int width, int height) {
         // Fires for every new TextureView once its surface exists, so each recreateTextureView
         // leads back here.
         attachVout();
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
      }

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
         // Returning true lets the TextureView release the old SurfaceTexture. The rebuild waits
         // 300 ms and is skipped if the current view's listener has been cleared, as
         // detachMediaPlayer does.
         CZoomableVideoView.this.postDelayed(new Runnable() {
            @Override
            public void run() {
               // Пересоздаем поверхность, только если TextureView еще существует и слушатель установлен
               if (textureView != null && textureView.getSurfaceTextureListener() != null) {
                  recreateTextureView();
               }
            }
         }, 300);
         return true;
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
      }
   };
   private SingleTapListener singleTapListener;
   private boolean interactionEnabled = true;

   // ================================================================================================================
   // Работа с видеопотоком
   // ================================================================================================================

   private void attachVout() {
      // Video View
      if (mediaPlayer == null)
         return;

      // Останавливаем предыдущий опрос размера видео
      if (sizePollTimer != null)
      {
         sizePollTimer.cancel();
         sizePollTimer.purge();
         sizePollTimer = null;
      }
      // Опрашиваем размер видео, пока он не станет известен, затем изменяем размер контейнера видео (videoContainer)
      sizePollTimer = new Timer();
      // The first tick runs at once, then one every 300 ms until a size is found.
      sizePollTimer.scheduleAtFixedRate(new TimerTask() {
         @Override
         public void run() {
            post(new Runnable() {
               @Override
               public void run() {
                  // The player may have been detached between the timer tick and this posted run.
                  if (mediaPlayer != null) {
                     Size2 videoSize;
                     if (preferredSize != null) {
                        videoSize = preferredSize;
                     } else {
                        videoSize = null;
                        String rawVideoSize = mediaPlayer.getVideoSize();
                        if (rawVideoSize != null) {
                           // The reported size is split at the first 'x' into width and height.
                           // Unless both are positive, the timer keeps polling.
                           String[] split = rawVideoSize.split("x", 2);
                           int width  = ConvertUtils.parseIntSafe(split[0]),
                               height = ConvertUtils.parseIntSafe(split[1]);

                           if (   width  >  0
                               && height >  0)
                              videoSize = new Size2(width, height);
                        }
                     }

                     if (videoSize != null) {
                        // The timer is cancelled but the field is kept; the next attachVout or
                        // detach cancels and replaces it.
                        if (sizePollTimer != null) {
                           sizePollTimer.cancel();
                           sizePollTimer.purge();
                        }
                        applyVideoSize(videoSize);
                     }
                  }
               }
            });
         }
      }, 0, 300);

      // Привязываемся к поверхности TextureView
      IVLCVout vlcVout = mediaPlayer.getVLCVout();
      // Needs textureView to exist, which holds when this runs from the surface listener.
      vlcVout.setVideoView(textureView);
      vlcVout.attachViews();
      // Drops a reveal still pending from an earlier size, so the new surface stays transparent
      // until applyVideoSize schedules its own.
      removeCallbacks(revealRunnable);
      textureView.setAlpha(0); // Скрываем TextureView до получения размера видео (см. REVEAL_DELAY)
   }

   private FrameLayout.LayoutParams createSmallLayoutParams() {
      // A 10×10 px placeholder keeps the container tiny until the real size is known.
      return new FrameLayout.LayoutParams(10, 10);
   }

   private FrameLayout.LayoutParams createFillLayoutParams() {
      return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
   }

   // ================================================================================================================
   // Внутренняя конфигурация
   // ================================================================================================================

   private void configureZoom() {
      // Корневая позиция видео
      setTransformation(ZoomApi.TRANSFORMATION_CENTER_INSIDE, ZoomApi.TRANSFORMATION_GRAVITY_AUTO);
      setAlignment(com.otaliastudios.zoom.Alignment.CENTER);

      // Ограничение исходя из размеров контейнера
      setOverScrollHorizontal(false);
      setOverScrollVertical(false);
      setOverPinchable(true);

      // Жесты
      setHorizontalPanEnabled(true);
      setVerticalPanEnabled(true);
      setZoomEnabled(true);
      setFlingEnabled(true);

      // Управление
      setScrollEnabled(true);
      setOneFingerScrollEnabled(true);
      setTwoFingersScrollEnabled(false);
      setThreeFingersScrollEnabled(false);
      setMinZoom(1.0f, ZoomApi.TYPE_ZOOM);
      // Zoom is limited to 1×–4× relative to the centre-inside fit, so the double-tap target is
      // the midpoint, 2.5.
      setMaxZoom(4.0f, ZoomApi.TYPE_ZOOM);

      // Анимация
      setAnimationDuration(280);

      // Дочерние элементы могут быть кликабельными
      setHasClickableChildren(true);

      // Полосы прокрутки
      setHorizontalScrollBarEnabled(true);
      setVerticalScrollBarEnabled(true);
      // ZoomLayout 1.9.0 already observes its own size changes (ZoomEngine.setContainer in its constructor)

      // Видео-контейнер
      videoContainer = new FrameLayout(getContext());
      videoContainer.setBackgroundColor(Color.BLACK);
      // The container is added once here; recreateTextureView later swaps only the TextureView
      // inside it.
      addView(videoContainer, createFillLayoutParams());

      // Обработка жестов: двойное нажатие меняет зум, одиночное передается слушателю
      setOnTouchListener(new View.OnTouchListener() {
         private GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
               float zoom = getZoom();
               try
               {
                  // Округляем зум до двух знаков после запятой
                  zoom = Float.parseFloat(String.format(Locale.US, "%.2f", getZoom()));
               }
               catch (Exception ignored){}

               // The two-decimal rounding lets a zoom that has drifted slightly from the minimum
               // still count as the minimum, which switches between zooming in and resetting.
               if (zoom == getMinZoom())
               {
                  float targetZoom = ( getMinZoom() + getMaxZoom() ) / 2;

                  // Двойное нажатие - это зум в точку касания
                  if (getZoom() != 0)
                  {
                     float ratioZoom;
                     float x;
                     float y;
                     // ratioZoom is the real zoom after reaching targetZoom, and x and y are half
                     // the content width and height visible at that zoom. The zero check above
                     // guards the division.
                     ratioZoom = getRealZoom() * targetZoom / getZoom();
                     x =  getEngine().getContainerWidth()  / ratioZoom / 2; // Половина видимой ширины
                     y = getEngine().getContainerHeight() / ratioZoom / 2;  // Половина видимой высоты


                     float relativeX = e.getX()
                                     * getEngine().getContentWidth()
                                     / getEngine().getContainerWidth()  - x ;  // Смещение по X
                     float relativeY = e.getY()
                                     * getEngine().getContentHeight()
                                     / getEngine().getContainerHeight() - y;   // Смещение по Y

                     // Example: with container and content both 1000 px wide and real zoom and
                     // zoom both 1, ratioZoom is 2.5 and x is 200. A tap at 600 gives relativeX
                     // 400, a pan of −400 that shows content 400 to 800, centred on the tap.
                     moveTo(targetZoom, -relativeX, -relativeY, true);
                  }
                  else
                     moveToCenter(targetZoom, true);
               }
               else
                  zoomTo(getMinZoom(), true);

               return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
               // The tap is forwarded only after the detector has ruled out a double tap.
               if (singleTapListener != null)
                  singleTapListener.onSingleTap(e);

               return super.onSingleTapConfirmed(e);
            }
         });

         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Every event is consumed. The detector sees it first, then ZoomLayout's own handler
            // for pinch and pan.
            if (interactionEnabled) {
               detector.onTouchEvent(event);
               CZoomableVideoView.this.onTouchEvent(event); // Передаем событие в ZoomLayout
            }
            return true;
         }
      });
   }

   // ================================================================================================================
   // Внутренние процедуры
   // ================================================================================================================

   /**
    * Воссоздать окно отрисовки
    * Удалить старую поверхность текстуры и заменить на новую
    */
   private void recreateTextureView() {
      if (textureView != null)
         videoContainer.removeView(textureView);
      // The new view gets the shared listener, so attachVout runs once its surface is ready.
      textureView = new TextureView(getContext());
      textureView.setSurfaceTextureListener(textureListener);
      // On every rebuild the container is shown and shrunk to the placeholder size; applyVideoSize
      // later gives it the video size.
      if (videoContainer.getVisibility() != View.VISIBLE) // Показываем контейнер, если он был скрыт
         videoContainer.setVisibility(View.VISIBLE);
      {
         // Временные минимальные размеры до получения размера видео
         videoContainer.setLayoutParams(createSmallLayoutParams());
      }
      videoContainer.addView(textureView, createFillLayoutParams());
   }

   private void applyVideoSize(Size2 videoSize) {
      // Ignored when there is no player or the size is not positive.
      if (   videoSize      == null
          || mediaPlayer     == null
          || videoSize.getWidth() <= 0
          || videoSize.getHeight()<= 0)
      {
         return;
      }

      // Задаем контейнеру размер видео
      videoContainer.setLayoutParams(new FrameLayout.LayoutParams(videoSize.getWidth(), videoSize.getHeight()));
      // Clears the zoom engine state before the content size becomes the video size, so pan and
      // zoom bounds match the new content.
      getEngine().clear();
      getEngine().setContentSize(videoSize.getWidth(), videoSize.getHeight());

      // Настраиваем целевое окно отрисовки, чтобы изменить размер плеера
      IVLCVout vout = mediaPlayer.getVLCVout();
      // VLC renders at the same size as the container.
      vout.setWindowSize(videoSize.getWidth(), videoSize.getHeight());

      // Показываем видео с задержкой
      postDelayed(revealRunnable, REVEAL_DELAY);
   }

   /**
    * A single shared task, so that removeCallbacks in attachVout and detachMediaPlayer can cancel
    * a pending reveal.
    */
   private Runnable revealRunnable = new Runnable() {
      @Override
      public void run() {
         if (textureView != null)
            textureView.setAlpha(1.0f);
      }
   };

   // ================================================================================================================
   // Публичное API
   // ================================================================================================================

   public void setMediaPlayer(MediaPlayer mediaPlayer) {
      // A null player is ignored and the current one is kept.
      if (mediaPlayer == null)
         return;

      this.mediaPlayer = mediaPlayer;
      recreateTextureView(); // Воссоздаем поверхность текстуры и линкуем с медиа плеером
   }

   /**
    * Присоединить обратно текущий медиаплеер. Предварительно отлинковав
    */
   public void reattachMediaPlayer()
   {
      // Kept locally because detachMediaPlayer clears the field.
      MediaPlayer currentPlayer = mediaPlayer;
      if (currentPlayer == null)
         return;

      detachMediaPlayer();
      setMediaPlayer(currentPlayer);
   }

   /**
    * Отключить текущий медиа плеер
    */
   public void detachMediaPlayer()
   {
      if (mediaPlayer == null)
         return;

      // The order matters. The timer stops first so no late tick resizes anything. The listener is
      // cleared before removal so the destroy callback skips its rebuild. The pending reveal is
      // dropped before VLC detaches. textureView must exist, as setMediaPlayer ensures.
      if (sizePollTimer != null)
      {
         sizePollTimer.cancel();
         sizePollTimer.purge();
         sizePollTimer = null;
      }

      textureView.setSurfaceTextureListener(null);
      videoContainer.removeView(textureView);
      removeCallbacks(revealRunnable);
      IVLCVout vlcVout = mediaPlayer.getVLCVout();
      vlcVout.detachViews();
      mediaPlayer = null;
   }

   public void setPreferredSize(Size2 videoSize) {
      if (videoSize == null)
         return;

      // Only a positive size is kept. Once set, it overrides the player's size on every later
      // attach and cannot be cleared.
      if (   videoSize.getWidth() > 0
          && videoSize.getHeight()> 0)
         preferredSize = videoSize;
   }

   // ================================================================================================================
   // Конструкторы
   // ================================================================================================================

   public CZoomableVideoView(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Zoom settings and the video container are set up once, right after ZoomLayout's own
      // construction.
      configureZoom();
   }

   // ================================================================================================================
   // Контракты
   // ================================================================================================================

   public interface SingleTapListener
   {
      void onSingleTap(MotionEvent event);
   }
}
