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
import app.ui.Size2;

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
        final Size2 mapSize,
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
        final Size2 mapSize,
        final float borderSize,
        final List<Integer> levelColors,
        final int speakerColor,
        final float levelRadius) {
        // NOTE: Sanity check.
        if (mapSize.getHeight() <= 0 || mapSize.getWidth() <= 0) {
            return null;
        }

        // Get icon size (as even value).
        Size2 iconSize = mapSize;
        // Odd dimensions are rounded up to even. Example: 15x20 becomes 16x20, so the squaring
        // offsets below stay on whole pixels.
        if ((iconSize.getHeight() % 2) != 0) {
            iconSize = new Size2(iconSize.getWidth(), iconSize.getHeight() + 1);
        }
        if ((iconSize.getWidth() % 2) != 0) {
            iconSize = new Size2(iconSize.getWidth() + 1, iconSize.getHeight());
        }

        // Create speaker bitmap.
        final Bitmap speakerBitmap = Bitmap.createBitmap(iconSize.getWidth(), iconSize.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(speakerBitmap);
        // Get image border size value.
        final float dotBorderSize = DisplayUtils.dpToPx(context, borderSize);
        // The border width is given in dp and converted to pixels for the stroke.
        final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(speakerColor);
        strokePaint.setStrokeWidth(dotBorderSize);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // Get size of the space where paint could be used.
        // NOTE: The stroke is centered on the shape edge, so half of its width is reserved.
        final SizeF blockSize = new SizeF(
            iconSize.getWidth() - dotBorderSize / 2f,
            iconSize.getHeight() - dotBorderSize / 2f);
        // The body takes the left two thirds and the cone the right third. Example: width 30 and
        // stroke 2 give block width 29 and a third of about 9.67.
        final float thirdWidth = blockSize.getWidth() / 3f;
        // Draw body.
        canvas.drawRoundRect(
            new RectF(
                dotBorderSize / 2f,
                dotBorderSize / 2f,
                2f * thirdWidth ,
                blockSize.getHeight()
            ),
            DisplayUtils.dpToPx(context, 2),
            DisplayUtils.dpToPx(context, 2),
            strokePaint);
        // Draw speaker.
        final Path conePath = new Path();
        // The cone's narrow end meets the body's right edge, spanning height/3.5 to height minus
        // height/3.5.
        conePath.moveTo(2f * thirdWidth + dotBorderSize / 2f, blockSize.getHeight() / 3.5f);
        conePath.lineTo(blockSize.getWidth(), dotBorderSize / 2f);
        conePath.lineTo(blockSize.getWidth(), blockSize.getHeight());
        conePath.lineTo(2f * thirdWidth + dotBorderSize / 2f, blockSize.getHeight() - blockSize.getHeight() / 3.5f);
        canvas.drawPath(conePath, strokePaint);
        // Get level meter radius.
        final float dotRadius = levelRadius > 0f ? levelRadius : blockSize.getHeight() / 9f;
        if (levelColors != null && levelColors.size() > 0) {
            // A zero radius would draw nothing, so at least 1 pixel is used.
            float meterRadius = dotRadius != 0f ? dotRadius : 1f;
            final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
            levelPaint.setStyle(Paint.Style.FILL);
            levelPaint.setColor(levelColors.get(0));
            // Check if mono.
            if (levelColors.size() == 1) {
                // Draw single level meter.
                canvas.drawCircle(
                    thirdWidth + dotBorderSize / 4f,
                    blockSize.getHeight() / 2f,// middle
                    meterRadius,
                    levelPaint
                );
            } else {
                // Draw left level meter.
                canvas.drawCircle(
                    thirdWidth - meterRadius - DisplayUtils.dpToPx(context, 1) + dotBorderSize / 4f,
                    blockSize.getHeight() / 2f,// middle
                    meterRadius,
                    levelPaint
                );
                // Adjust color for right level meter.
                levelPaint.setColor(levelColors.get(1));
                // Draw right level meter.
                canvas.drawCircle(
                    thirdWidth + meterRadius + DisplayUtils.dpToPx(context, 1) + dotBorderSize / 4f,
                    blockSize.getHeight() / 2f,// middle
                    meterRadius,
                    levelPaint
                );
            }
        }

        // Extend bitmap to square.
        final int newSize = Math.max(iconSize.getHeight(), iconSize.getWidth());
        final Bitmap squareBitmap = Bitmap.createBitmap(newSize, newSize, Bitmap.Config.ARGB_8888);
        final Canvas squareCanvas = new Canvas(squareBitmap);
        squareCanvas.drawBitmap(speakerBitmap, (newSize - iconSize.getWidth()) / 2f, (newSize - iconSize.getHeight()) / 2f, null);
        // The intermediate bitmap is released at once; the caller owns the returned one.
        speakerBitmap.recycle();

        return squareBitmap;
    }


    /**
     * Defines dimensions of something.
     */
    private static class SizeF {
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
        public SizeF(final float width, final float height) {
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
