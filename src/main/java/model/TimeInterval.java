/*
 * A plain mutable pair of public ints; the constructor stores both values without any checks.
 */
package model;

/**
 * A span on the time axis, in seconds: where it starts and how long it lasts.
 */
public class TimeInterval {
    public int start;
    public int duration;

    public TimeInterval(int start, int duration) {
        this.start = start;
        this.duration = duration;
    }
}
