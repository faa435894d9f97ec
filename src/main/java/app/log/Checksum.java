/*
 * Builds a tag that is equal for devices of the same build: the CRC-32 of the three Build strings
 * joined by a vertical bar.
 */
package app.log;

import android.os.Build;

import java.util.zip.CRC32;

/**
 * A short tag of the device build for feedback reports: the CRC-32 of manufacturer, model and
 * build fingerprint, as 8 hex digits.
 */
public abstract class Checksum {

    public static String get() {
        CRC32 crc = new CRC32();
        crc.update((Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT).getBytes());
        // getBytes uses the platform default charset, and %08X zero-pads the value, so a CRC of
        // 0x1A2B gives 00001A2B.
        return String.format("%08X", crc.getValue());
    }
}
