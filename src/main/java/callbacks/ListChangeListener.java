/*
 * Abstract callback with one method that receives a list before and after a change.
 */
package callbacks;

import java.util.List;

/**
 * Слушатель изменения списка
 */
public abstract class ListChangeListener {

    public abstract void onListsChanged(final List oldList,
                                        final List newList);
}
