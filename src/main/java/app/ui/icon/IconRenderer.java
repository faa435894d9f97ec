package app.ui.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import streams.MediaStreamStatus;
import app.ui.DisplayUtils;

import java.util.List;

/**
 * Icon rendering helper.
 */
public abstract class IconRenderer {
    //
    // Public Static Methods
    //

    /**
     * Gets status color.
     * @param status Status value.
     * @return Status color or zero if unknown.
     */
    public static int getStatusColor(final MediaStreamStatus status) {
        // Return corresponding color.
        switch (status) {
        // A null status throws NullPointerException, since switching on an enum dereferences it.
        case eMediaStreamStatusNotAvail:
            return Color.parseColor("#f9b702");
        case eMediaStreamStatusOffline:
            return Color.parseColor("#ff5151");
        case eMediaStreamStatusOnline:
            return Color.parseColor("#22b14c");
        default:
            // Zero is a fully transparent color, which callers can test for an unknown status.
            return 0;
        }
    }

    /**
     * Creates speaker bitmap.
     * @param context Context object.
     * @param mapSize Icon size.
     * @param borderSize Border thickness.
     * @param levelColors Level meter colors (1 or 2 colors, one for mono).
     * @return Bitmap object or null.
     */
    public static Bitmap createSpeakerIcon(
        final Context context,
        final app.ui.Size2 mapSize,
        final float borderSize,
        final List<Integer> levelColors) {
        // Default speaker color.
        final int speakerColor = Color.BLACK;

        // Create bitmap.
        return renderSpeakerIcon(context, mapSize, borderSize, levelColors, speakerColor, -1f);
    }

    /**
     * Renders speaker icon.
     * @param context Context object.
     * @param mapSize Icon size.
     * @param borderSize Border thickness.
     * @param levelColors Level meter colors (1 or 2 colors, one for mono).
     * @param speakerColor Speaker color.
     * @param levelRadius Level meter radius (to use default one if not positive).
     * @return Bitmap object or null.
     */
    public static Bitmap renderSpeakerIcon(
        final Context context,
        final app.ui.Size2 mapSize,
        final float borderSize,
        final List<Integer> levelColors,
        final int speakerColor,
        final float levelRadius) {
        // NOTE: Sanity check.
        if (mapSize.getHeight() <= 0 || mapSize.getWidth() <= 0) {
            return null;
        }

        // Get icon size (as even value).
        app.ui.Size2 iconSize = mapSize;
        // Odd dimensions are rounded up to even. Example: 15x20 becomes 16x20, so the squaring
        // offsets below stay on whole pixels.
        if ((iconSize.getHeight() % 2) != 0) {
            iconSize = new app.ui.Size2(iconSize.getWidth(), iconSize.getHeight() + 1);
        }
        if ((iconSize.getWidth() % 2) != 0) {
            iconSize = new app.ui.Size2(iconSize.getWidth() + 1, iconSize.getHeight());
        }

        // Create speaker bitmap.
        final Bitmap bitmap2 = Bitmap.createBitmap(iconSize.getWidth(), iconSize.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas2 = new Canvas(bitmap2);
        // Get image border size value.
        final float dotBorderSize = DisplayUtils.dpToPx(context, borderSize);
        // The border width is given in dp and converted to pixels for the stroke.
        final Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setColor(speakerColor);
        paint2.setStrokeWidth(dotBorderSize);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        paint2.setStrokeJoin(Paint.Join.ROUND);
        // Get size of the space where paint could be used.
        // NOTE: The stroke is centered on the shape edge, so half of its width is reserved.
        final Size2 blockSize2 = new Size2(
            iconSize.getWidth() - dotBorderSize / 2f,
            iconSize.getHeight() - dotBorderSize / 2f);
        // The body takes the left two thirds and the cone the right third. Example: width 30 and
        // stroke 2 give block width 29 and a third of about 9.67.
        final float vedgeSize = blockSize2.getWidth() / 3f;
        // Draw body.
        canvas2.drawRoundRect(
            new RectF(
                dotBorderSize / 2f,
                dotBorderSize / 2f,
                2f * vedgeSize ,
                blockSize2.getHeight()
            ),
            DisplayUtils.dpToPx(context, 2),
            DisplayUtils.dpToPx(context, 2),
            paint2);
        // Draw speaker.
        final Path path2 = new Path();
        // The cone's narrow end meets the body's right edge, spanning height/3.5 to height minus
        // height/3.5.
        path2.moveTo(2f * vedgeSize + dotBorderSize / 2f, blockSize2.getHeight() / 3.5f);
        path2.lineTo(blockSize2.getWidth(), dotBorderSize / 2f);
        path2.lineTo(blockSize2.getWidth(), blockSize2.getHeight());
        path2.lineTo(2f * vedgeSize + dotBorderSize / 2f, blockSize2.getHeight() - blockSize2.getHeight() / 3.5f);
        canvas2.drawPath(path2, paint2);
        // Get level meter radius.
        final float dotRadius = levelRadius > 0f ? levelRadius : blockSize2.getHeight() / 9f;
        if (levelColors != null && levelColors.size() > 0) {
            // A zero radius would draw nothing, so at least 1 pixel is used.
            float levelRadius2 = dotRadius != 0f ? dotRadius : 1f;
            final Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
            paint3.setStyle(Paint.Style.FILL);
            paint3.setColor(levelColors.get(0));
            // Check if mono.
            if (levelColors.size() == 1) {
                // Draw single level meter.
                canvas2.drawCircle(
                    vedgeSize + dotBorderSize / 4f,
                    blockSize2.getHeight() / 2f,// middle
                    levelRadius2,
                    paint3
                );
            } else {
                // Draw left level meter.
                canvas2.drawCircle(
                    vedgeSize - levelRadius2 - DisplayUtils.dpToPx(context, 1) + dotBorderSize / 4f,
                    blockSize2.getHeight() / 2f,// middle
                    levelRadius2,
                    paint3
                );
                // Adjust color for right level meter.
                paint3.setColor(levelColors.get(1));
                // Draw right level meter.
                canvas2.drawCircle(
                    vedgeSize + levelRadius2 + DisplayUtils.dpToPx(context, 1) + dotBorderSize / 4f,
                    blockSize2.getHeight() / 2f,// middle
                    levelRadius2,
                    paint3
                );
            }
        }

        // Extend bitmap to square.
        final int newSize = Math.max(iconSize.getHeight(), iconSize.getWidth());
        final Bitmap bitmap3 = Bitmap.createBitmap(newSize, newSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas3 = new Canvas(bitmap3);
        canvas3.drawBitmap(bitmap2, (newSize - iconSize.getWidth()) / 2f, (newSize - iconSize.getHeight()) / 2f, null);
        // The intermediate bitmap is released at once; the caller owns the returned one.
        bitmap2.recycle();

        return bitmap3;
    }


    /**
     * Defines dimensions of something.
     */
    private static class Size2 {
        //
        // Private Data Members
        //

        // Height
        private final float height;

        // Width
        private final float width;


        //
        // Public Methods
        //

        /**
         * Creates an instance of the class.
         * @param width Initial width.
         * @param height Initial height.
         */
        public Size2(final float width, final float height) {
            // Float dimensions keep the fractional half-stroke margins.
            this.width = width;
            this.height = height;
        }

        /**
         * The height of something.
         * @return Height value.
         */
        public float getHeight() {
            return height;
        }

        /**
         * The width of something.
         * @return Width value.
         */
        public float getWidth() {
            return width;
        }
    }
}
