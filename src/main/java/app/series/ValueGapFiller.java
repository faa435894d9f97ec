/*
 * Inserts a step before each change of value, changing both lists in place. For indices [1, 2] and
 * values [10, 20], it makes values [10, 10, 20] and indices [1, 2, 2].
 */
package app.series;

import callbacks.ListChangeListener;

import java.util.List;

public final class ValueGapFiller extends ListChangeListener {
    @Override
    public void onListsChanged(List indices, List values) {
        if (indices.size() > 1) {
            int i = 0;
            while (i < indices.size() - 1) {
                if (values.get(i) != null && values.get(i + 1) != null && !values.get(i).equals(values.get(i + 1))) {
                    values.add(i + 1, values.get(i));
                    indices.add(i + 1, indices.get(i + 1));
                    i++;
                }
                i++;
            }
        }
    }
}
