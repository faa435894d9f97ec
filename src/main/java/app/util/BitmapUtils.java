/*
 * Helpers to snapshot a view into a bitmap and to store a bitmap as a PNG file.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BitmapUtils
{
    /**
     * Draws the view as it is now into a new bitmap of the view's size.
     */
    public static Bitmap captureView( View view )
    {
        // createBitmap throws when the view has zero width or height, so the view must be laid out
        // first.
        Bitmap bitmap = Bitmap.createBitmap( view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888 );
        view.draw( new Canvas( bitmap ) );
        return bitmap;
    }

    /**
     * Writes the bitmap as a PNG. A write error leaves the file missing or incomplete.
     */
    public static void saveBitmap( Bitmap bitmap, File file )
    {
        // Try-with-resources closes the stream even when compress fails; an error on opening the
        // file is swallowed too.
        try ( FileOutputStream out = new FileOutputStream( file ) )
        {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        catch ( IOException ignored )
        {
        }
    }
}
