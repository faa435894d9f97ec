/*
 * A single mutable static boolean, true by default, which other classes read and may change at
 * runtime.
 */
package ru.jaldarel.ascmanager.gui.rigs.rigs_list;

/**
 * Switches of the rigs list. asyncRequests makes the screen subscribe to rig updates in onResume
 * and unsubscribe in onStop; at the first open after login that is its only subscription.
 */
public abstract class AppFlags {

    public static boolean asyncRequests = true;
}
