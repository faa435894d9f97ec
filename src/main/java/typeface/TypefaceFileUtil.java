/*
 * Turns font data from a raw resource or a content URI into a read-only memory-mapped ByteBuffer,
 * and returns null on any failure. createFromResource makes a uniquely named empty file in the app
 * cache directory. It copies the resource into that file through writeResourceToFile and
 * copyToFile, maps the file, then deletes it whatever the outcome. mapFromUri maps the descriptor
 * that the content resolver opens, with no temporary copy. closeQuietly lets the copy steps close
 * streams without raising close errors.
 */
package typeface;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public abstract class TypefaceFileUtil {
    /**
     * Null is accepted and does nothing, and an IOException from close is swallowed, so cleanup in
     * finally blocks never throws.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) try {
            stream.close();
        }
        catch (final IOException ignored) { }
    }

    public static ByteBuffer createFromResource(final Context context, final Resources resources, final int id) {
        final File      tmpFile = TypefaceFileUtil.createTempFile(context);
        if (tmpFile == null)
            return (null);
        try {
            if (TypefaceFileUtil.writeResourceToFile(tmpFile, resources, id) == false)
                return (null);
            return (TypefaceFileUtil.mapFile(tmpFile));
        }
        finally {
            // Runs on every path, including the early null return when the copy fails, so no
            // temporary file is left in the cache directory.
            tmpFile.delete();
        }
    }

    public static boolean writeResourceToFile(final File file, final Resources resources, final int id) {
        InputStream      stream = null;
        try {
            stream = resources.openRawResource(id);
            return (TypefaceFileUtil.copyToFile(file, stream));
        }
        finally {
            TypefaceFileUtil.closeQuietly(stream);
        }
    }

    public static boolean copyToFile(final File file, final InputStream inputStream) {
        // Disk writes are briefly allowed under StrictMode, so copying on a thread whose policy
        // forbids them raises no violation; the old policy is restored in finally.
        final StrictMode.ThreadPolicy   old = StrictMode.allowThreadDiskWrites();
        FileOutputStream              out = null;
        boolean                       ret = false;
        try {
            // Opening with append set to false truncates any earlier content, so the file holds
            // only this stream's bytes.
            out = new FileOutputStream(file, false);
            final byte[]               buffer = new byte[1024];
            while (true) {
                // read gives up to 1024 bytes, or -1 at end of stream; only the l bytes actually
                // read are written.
                final int              l = inputStream.read(buffer);
                if (l == -1)
                    break;
                out.write(buffer, 0, l);
            }
            ret = true;
        }
        catch (final IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            ret = false;
        }
        finally {
            TypefaceFileUtil.closeQuietly(out);
            StrictMode.setThreadPolicy(old);
        }
        return (ret);
    }

    public static File createTempFile(final Context context) {
        // Names combine the process id, the thread id and a counter, for example
        // ".font1234-5678-0", then ".font1234-5678-1". createNewFile succeeds only for a name that
        // did not yet exist, and after 100 failed names null is returned.
        final String    prefix = ".font" + Process.myPid() + '-'
                + Process.myTid() + '-';
        for (int i = 0; i < 100; ++i) {
            final File      file = new File(context.getCacheDir(),
                    prefix + i);
            try {
                if (file.createNewFile() == true)
                    return (file);
            }
            catch (final IOException e) {
                // Continue
            }
        }
        return (null);
    }

    public static ByteBuffer mapFromUri(final Context context, final CancellationSignal signal, final Uri uri) {
        final ContentResolver content = context.getContentResolver();
        try (ParcelFileDescriptor desc =
                     content.openFileDescriptor(uri, "r", signal)) {
            // A null descriptor counts as failure, just like an IOException.
            if (desc == null)
                return (null);
            try (FileInputStream stream = new FileInputStream(
                    desc.getFileDescriptor())) {
                final FileChannel channel = stream.getChannel();
                final long size = channel.size();
                // The whole file is mapped from offset 0 before try-with-resources closes the
                // stream and descriptor; a mapped buffer stays valid after its channel closes.
                return (channel.map(FileChannel.MapMode.READ_ONLY, 0L, size));
            }
        }
        catch (final IOException e) {
            return (null);
        }
    }

    private static ByteBuffer mapFile(final File file) {
        try (FileInputStream stream = new FileInputStream(file)) {
            final FileChannel channel = stream.getChannel();
            final long size = channel.size();
            return (channel.map(FileChannel.MapMode.READ_ONLY, 0L, size));
        }
        catch (final IOException e) {
            return (null);
        }
    }
}
