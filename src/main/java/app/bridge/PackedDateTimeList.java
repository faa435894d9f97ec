/*
 * Gives a final, named FirstLastArrayList type for PackedDateTime values.
 */
package app.bridge;

import app.collections2.FirstLastArrayList;

public final class PackedDateTimeList extends FirstLastArrayList<PackedDateTime> {
}
