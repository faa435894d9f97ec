/*
 * Plain stand-in for the third-party zoomable image view the app bundled here (no registry serves
 * it): a small ImageView with pinch zoom and pan, with the members the app calls.
 */
package ru.jaldarel.ascmanager.thirdparty.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its image fitted to the view; pinching zooms between the minimum and maximum zoom (1 = the
 * fitted image) and dragging pans a zoomed image inside the view.
 */
public class TouchImageView extends ImageView {
    private float minZoom = 1f;
    private float maxZoom = 3f;
    private float zoom = 1f;
    /** Centre of the view in image-fit coordinates, relative to the fitted image's size. */
    private float focusX = 0.5f;
    private float focusY = 0.5f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
        // Only pinch and drag are handled here; the library's view also zooms on double tap and
        // flings.
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                RectF fit = fitRect();
                if (fit.width() > 0 && fit.height() > 0) {
                    focusX += distanceX / (fit.width() * zoom);
                    focusY += distanceY / (fit.height() * zoom);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float min) {
        minZoom = min;
        setZoom(zoom);
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
        setZoom(zoom);
    }

    /**
     * Zooms about the current centre, kept within the minimum and maximum.
     */
    public void setZoom(float scale) {
        // This keeps the current centre, while the library's setZoom(float) also recentres on the
        // middle of the image.
        zoom = Math.max(minZoom, Math.min(maxZoom, scale));
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress())
            panDetector.onTouchEvent(event);
        return true;
    }

    /**
     * The image fitted (aspect kept) and centred in the view, at zoom 1.
     */
    private RectF fitRect() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return new RectF();
        float fit = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
        float w = d.getIntrinsicWidth() * fit, h = d.getIntrinsicHeight() * fit;
        return new RectF((vw - w) / 2, (vh - h) / 2, (vw + w) / 2, (vh + h) / 2);
    }

    private void applyMatrix() {
        Drawable d = getDrawable();
        RectF fit = fitRect();
        if (d == null || fit.width() <= 0)
            return;
        // Keep the visible part inside the image: the centre may move half a view less than the zoomed image.
        float halfX = 0.5f / zoom, halfY = 0.5f / zoom;
        focusX = Math.max(halfX, Math.min(1 - halfX, focusX));
        focusY = Math.max(halfY, Math.min(1 - halfY, focusY));
        float scale = fit.width() / d.getIntrinsicWidth() * zoom;
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(getWidth() / 2f - focusX * fit.width() * zoom, getHeight() / 2f - focusY * fit.height() * zoom);
        setImageMatrix(m);
    }
}
