/*
 * Stand-in for the monitoring server, which cannot be had here (test code, not part of the app).
 * Builds one day's channel data as the "ASC " file the app's ResourceParser reads, and the hourly
 * preview values, both from the data set's sample rule, so that day lists, previews and a day's
 * archive agree.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class ArchiveFile {
    static final int MAGIC = 0x20435341; // "ASC "
    static final int TYPE = 0x0200;
    static final int RECORD = 64;
    /** Record flags: gap before this record, flagged time, 4-byte entries, entries beyond the first 8. */
    static final int GAP = 0x1, FLAGGED = 0x40, INT_ENTRIES = 0x200, EXTRA = 0x8000;
    /** File flags: records deflated, first 4 record bytes XORed with the checksum. */
    static final int DEFLATED = 0x1, SCRAMBLED = 0x2;
    static final int NO_VALUE = 0x7FFFFFFF;

    private ArchiveFile() {
    }

    /**
     * The file for one rig, data type and day (local midnight, epoch seconds): the channel list as
     * deflated Windows-1251 XML, then one record per recorded sample time (every Step seconds up
     * to now), holding the raw value of channel Number k as entry k.
     */
    static byte[] day(DataSet data, DataSet.Rig rig, DataSet.DataType type, long dayStart, long now) {
        byte[] xml = deflate(channelsXml(type).getBytes(Answers.WIN1251));

        int entries = 0;
        for (DataSet.Channel c : type.channels) entries = Math.max(entries, c.number + 1);
        entries = Math.max(entries, 8);
        int extra = entries - 8;
        DataSet.Channel first = type.channels.isEmpty() ? null : type.channels.get(0);

        ByteArrayOutputStream records = new ByteArrayOutputStream();
        long end = Math.min(DataSet.nextDay(dayStart), now + 1);
        boolean gap = false;
        int id = 1;
        for (long t = dayStart; t < end; t += rig.step) {
            if (!DataSet.isRecorded(rig, t, now)) {
                gap = true;
                continue;
            }
            int[] values = new int[entries];
            java.util.Arrays.fill(values, NO_VALUE);
            for (DataSet.Channel c : type.channels) values[c.number] = DataSet.sample(rig, c, t);
            int flags = INT_ENTRIES | (extra > 0 ? EXTRA : 0) | (gap && id > 1 ? GAP : 0)
                    | (first != null && values[first.number] > first.high ? FLAGGED : 0);
            byte[] r = new byte[RECORD + extra * 4];
            putShort(r, 0, id & 0xFFFF);
            putInt(r, 2, 0);
            putInt(r, 6, (int) (t - dayStart));
            putShort(r, 10, rig.id);
            putShort(r, 12, data.workAt(rig, t));
            putInt(r, 22, r.length);
            putShort(r, 26, r.length);
            r[28] = (byte) extra;
            r[29] = 0;
            putShort(r, 30, flags);
            for (int k = 0; k < entries; k++) putInt(r, 32 + k * 4, values[k]);
            records.write(r, 0, r.length);
            gap = false;
            id++;
        }
        byte[] raw = records.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(raw);
        int checksum = (int) crc.getValue();
        byte[] area = deflate(raw);
        byte[] key = new byte[] {(byte) (checksum >> 24), (byte) (checksum >> 16), (byte) (checksum >> 8), (byte) checksum};
        for (int i = 0; i < 4 && i < area.length; i++) area[i] ^= key[i];

        byte[] file = new byte[RECORD + xml.length + area.length];
        putInt(file, 0, MAGIC);
        putShort(file, 4, TYPE);
        putInt(file, 6, raw.length);
        putInt(file, 10, RECORD + xml.length);
        file[14] = 0;
        putShort(file, 54, DEFLATED | SCRAMBLED);
        putInt(file, 56, checksum);
        putInt(file, 60, xml.length);
        System.arraycopy(xml, 0, file, RECORD, xml.length);
        System.arraycopy(area, 0, file, RECORD + xml.length, area.length);
        return file;
    }

    /** The channel list: Number, names, scale and the high and low alarm levels of each channel. */
    static String channelsXml(DataSet.DataType type) {
        StringBuilder x = new StringBuilder("<Extra><Channels>");
        for (DataSet.Channel c : type.channels) {
            x.append("<Channel");
            Xml.channelAttrs(x, c);
            Xml.attr(x, "Type", type.id);
            x.append("><High");
            Xml.attr(x, "Alarm", c.high);
            Xml.attr(x, "Limit", c.max);
            x.append("/><Low");
            Xml.attr(x, "Alarm", c.low);
            Xml.attr(x, "Limit", c.min);
            x.append("/></Channel>");
        }
        return x.append("</Channels></Extra>").toString();
    }

    /**
     * Preview of the data type's first channel: the last `hours` hours up to now split into
     * `points` equal slots, each the mean of the recorded samples in it, or NO_VALUE.
     */
    static int[] preview(DataSet.Rig rig, DataSet.DataType type, int hours, int points, long now) {
        if (hours <= 0 || points <= 0 || type.channels.isEmpty()) return new int[0];
        DataSet.Channel c = type.channels.get(0);
        long from = now - hours * 3600L;
        double slot = hours * 3600.0 / points;
        int[] values = new int[points];
        for (int i = 0; i < points; i++) {
            long a = from + (long) Math.floor(i * slot);
            long b = from + (long) Math.floor((i + 1) * slot);
            long sum = 0;
            int n = 0;
            // the rig's own sample times inside the slot
            long t = a + Math.floorMod(-(a - DataSet.dayStart(a)), (long) rig.step);
            for (; t < b; t += rig.step) {
                if (!DataSet.isRecorded(rig, t, now)) continue;
                sum += DataSet.sample(rig, c, t);
                n++;
            }
            values[i] = n == 0 ? NO_VALUE : (int) Math.round((double) sum / n);
        }
        return values;
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            out.write(buffer, 0, n);
        }
        deflater.end();
        return out.toByteArray();
    }

    private static void putShort(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
    }

    private static void putInt(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
        b[o + 2] = (byte) (v >> 16);
        b[o + 3] = (byte) (v >> 24);
    }
}
