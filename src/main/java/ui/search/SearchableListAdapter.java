/*
 * Array adapter that shows a filterable view of ArchiveRecord items. items is the list handed to
 * ArrayAdapter and is what gets displayed. sourceItems holds an unfiltered deep copy, stored by
 * setItems, from which filter rebuilds items using a case-insensitive title match. saveState and
 * restoreState round-trip sourceItems and filterText as a two-element list. Selection is kept as
 * record bounds, and changing it triggers notifyDataSetChanged, which calls the subclass hook
 * onContentChanged when the list isn't empty.
 */
package ui.search;

import android.content.Context;
import android.widget.ArrayAdapter;

import app.archive.model.ArchiveList;
import app.archive.model.ArchiveRecord;
import app.util.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchableListAdapter extends ArrayAdapter {

  public interface ItemSelectedListener {
    void onItemSelected(int position);
  }

  /**
   * Unfiltered snapshot; null after construction and after clear, and then filter leaves items
   * unchanged for any key.
   */
  private ArchiveList sourceItems;
  private boolean autoNotify;
  private String filterText;
  protected ArchiveList items;
  private ItemSelectedListener selectionListener;

  protected ArchiveRecord.Bounds selection = null;
  protected List<Integer> columnWidths = null;
  protected List<Integer> columnWeights = null;
  protected int resource;
  protected Context context;

  public final void filter(String key) {

    filterText = key;

    // A null key throws NullPointerException here. A non-empty key with no source items does
    // nothing, so items keeps its current contents.
    if (key.length() > 0 && sourceItems != null && sourceItems.size() > 0) { // filter items by key

      key = key.toLowerCase(); // pre-convert key to lower case
      items.clear();

      // A numeric key is dropped when none of its occurrences is at the start of the title or
      // after a character that fails ConvertUtils.isNumeric.
      final boolean isNumericKey = ConvertUtils.isNumeric(key);
      for (ArchiveRecord item : sourceItems) {
        String itemText = item.getTitle().toLowerCase();
        int pos;
        if ((itemText.contains(key))) {
          pos = itemText.indexOf(key);
          // Skips occurrences preceded by a numeric character. Example: key "12" in "a112 b12"
          // first hits index 2, which follows '1', then index 6, which follows 'b', so the item is
          // kept.
          while (isNumericKey && pos > 0 && ConvertUtils.isNumeric(itemText.substring(pos - 1, pos))) {
            pos = itemText.indexOf(key, pos + 1);
          }
          // Drops the item when the loop ran out of matches. Example: for "112", indexOf from
          // index 2 returns -1, so pos is neither 0 nor preceded by a non-numeric character.
          if (isNumericKey &&
              ((pos != 0) &&
              (pos <= 0 || ConvertUtils.isNumeric(itemText.substring(pos - 1, pos))))) {
            continue;
          }
          items.add(item);
        }
      }

    } else // copy all items
    if (key.isEmpty() && (sourceItems != null)) { // see clear() below
      items.clear();
      items.addAll(sourceItems);
    }
  }

  public final ArchiveList getItems() {
    return items;
  }

  public SearchableListAdapter(Context context, int textViewResourceId, ArchiveList objects) {
    super(context, textViewResourceId, objects);
    this.selection = null;
    resource = textViewResourceId;
    this.context = context;
    autoNotify = true;
    columnWidths = null;
    columnWeights = null;
    // The same list object is passed to super, so edits to items are what the ArrayAdapter shows.
    items = objects;
    sourceItems = null;
    filterText = "";
    selectionListener = null;
  }

  public void clear() {
    sourceItems = null;
    super.clear();
  }

  public final ArchiveRecord.Bounds getSelection() { return selection; }

  public final ItemSelectedListener getSelectionListener() { return selectionListener;}

  public final void clearSelection() {
    if (selection != null) {
      selection = null;
      notifyDataSetChanged();
    }
  }

  /**
   * Returns false on any cast or index failure. sourceItems may already be replaced by then. items
   * itself is not rebuilt here.
   */
  public final boolean restoreState(Object state) {
    boolean result = false;
    try {
      List list = (List) state;
      sourceItems = (ArchiveList) list.get(0);
      filterText = (String) list.get(1);
      result = true;
    }
    catch(Exception e) { /* do nothing */ }
    return result;
  }

  public final Object saveState() {
    List list = new ArrayList();
    // Element order must match what restoreState reads: source list first, then filter text.
    list.add(sourceItems != null ? sourceItems : new ArchiveList());
    list.add(filterText != null ? filterText : "");
    return list;
  }

  public final void setSelection(ArchiveRecord.Bounds value) {
    // A null value keeps the current selection; only clearSelection resets it.
    if (value == null)
      return;
    selection = value;
    notifyDataSetChanged();
  }

  public final void selectItem(ArchiveRecord itemToSelect) {
    if (itemToSelect == null)
      return;
    setSelection(itemToSelect.getBounds());
  }

  public final void setSelectionListener(ItemSelectedListener listener) {
    selectionListener = listener;
  }

  public final void setAutoNotify(final boolean value) {
    autoNotify = value;
  }

  public final void setItems(ArchiveList newItems, boolean clearFirst) {
    if (clearFirst)
      items.clear();

    // A deep copy is stored, so later changes to newItems don't reach the filter source. newItems
    // must not be null.
    sourceItems = newItems.deepCopy();

    if (!filterText.isEmpty())
      filter(filterText);
    else {
      // With clearFirst false, the new items are appended after whatever items already held.
      items.addAll(newItems);
    }
  }

  /**
   * The base notify always runs. onContentChanged is held back while autoNotify is off and
   * columnWidths is set, and whenever items is empty.
   */
  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    if (!autoNotify && columnWidths != null)
      return;

    if (items.size() != 0)
      onContentChanged();
  }

  abstract protected void onContentChanged();

}
