package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public abstract class InflateUtils
{
    /**
     * Decompresses a zlib-wrapped stream. The output buffer starts at the input size and grows as
     * needed. Input that ends before the compressed stream does, or that needs a preset dictionary,
     * throws DataFormatException.
     */
    public static byte[] inflate(byte[] data) throws IOException, DataFormatException
    {
        Inflater inflater = new Inflater();
        try
        {
            inflater.setInput(data);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
            byte[] buffer = new byte[1024];
            // Drains the inflater in 1024-byte chunks until it reports the end of the compressed
            // stream.
            while(!inflater.finished())
            {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                {
                    throw new DataFormatException("incomplete compressed data");
                }
                outputStream.write(buffer, 0, count);
            }
            outputStream.close();

            return outputStream.toByteArray();
        }
        finally
        {
            inflater.end();
        }
    }
}
