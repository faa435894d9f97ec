package xmlparse2;

import app.collections2.FirstLastArrayList;

/**
 * The type Alarm list.
 */
public final class AlarmList extends FirstLastArrayList<AlarmAttributes> { }
