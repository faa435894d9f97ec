/*
 * Plain holder of one unpacked device clock reading; every field is public, set by whoever unpacks
 * the reading, and nothing checks its range.
 */
package app.bridge;

/**
 * A device clock reading (FN_DEVICE_QUERY FDV_TIME), unpacked from its 32-bit form. rigId and
 * deviceIndex are the rig and device that the reading came with.
 */
public final class PackedDateTime {
    public int second;
    public int minute;
    public int hour;
    public int day;
    public int month;
    public int year;
    public boolean flagged;
    public int deviceIndex;
    public int rigId;
}
