package xmlparse2;

/**
 * The possible encapsulated tag data.
 * <p>Currently, this stores the parse state regarding strings, alarms, string stack,<br>
 * and font specs.<br>
 */
public final class TagData {
    /** The current strings. */
                                            private StringList                  stringList;
    /** The current string stack. */
                                            private StringStack                 stack;
    /** The current alarms. */
                                            private AlarmList                   alarms;
    /** The specs. */
                                            private FontSpecList                specs;

    /**
     * Adds an Alarm instance to the current set of alarms.
     * <p>Null alarms are ignored.<br>
     * @param alarm   {@link AlarmAttributes}
     */
    public final void addAlarm(final AlarmAttributes alarm) {
        // Lists are created lazily, so getAlarms and getStack return null until the first non-null
        // add. setAlarms may also set null, and the next addAlarm then starts a new list.
        if (alarm == null)
            return;

        // Create the alarm list
        if (this.alarms == null)
            this.alarms = new AlarmList();

        this.alarms.add(alarm);
    }
    /**
     * Adds a new string to the current list.
     * <p>Null strings are ignored.<br>
     * @param str   {@link String} The new entry to add
     */
    public final void addString(final String str) {
        if (str == null)
            return;

        // Make sure the strings list exists
        if (this.stringList == null)
            this.stringList = new StringList();

        // Add the string
        this.stringList.add(str);
    }
    /**
     * Push the given string onto the string stack.
     * @param str   {@link String}
     */
    public final void pushString(final String str) {
        // A null push adds no entry, so a later popString removes the last real entry instead.
        if (str == null)
            return;

        // Make sure the stringStack exists
        if (this.stack == null)
            this.stack = new StringStack();

        this.stack.add(str);
    }

    /**
     * Adds the given font spec to the current list.
     * @param spec   {@link FontSpec}
     */
    public final void addSpec(final FontSpec spec) {
        if (spec == null)
            return;

        // If no list exists, create one before adding
        if (this.specs == null)
            this.specs = new FontSpecList();

        this.specs.add(spec);
    }

    /**
     * Get all alarms.
     * @return <b>{@link AlarmList}</b>
     */
    public final AlarmList getAlarms() { return (this.alarms); }
    /**
     * Get the list of a string stack.
     * @return <b>{@link StringStack}</b>
     */
    public final StringStack getStack() { return (this.stack); }

    /**
     * Pop a string off the end of the stack, if the stack holds one.
     */
    public final void popString() {
        if ((this.stack == null) || (this.stack.size() == 0))
            return;
        // Removes the entry at size() - 1, the one most recently pushed, so push and pop work last
        // in, first out.
        this.stack.remove(this.stack.size() - 1);
    }
    /**
     * Set the list of alarms.
     * @param alarms   {@link AlarmList}
     */
    public final void setAlarms(final AlarmList alarms) { this.alarms = alarms; }

    @SuppressWarnings("javadoc")
    public TagData() {
        super();

        this.stringList = null;
        this.stack = null;
        this.alarms = null;
        this.specs = null;
    }
}
