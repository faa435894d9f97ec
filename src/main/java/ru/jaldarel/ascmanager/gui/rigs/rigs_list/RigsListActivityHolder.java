/*
 * Wraps a CRigsListActivity reference in a ListCallback implementation that declares no methods.
 */
package ru.jaldarel.ascmanager.gui.rigs.rigs_list;

public final class RigsListActivityHolder implements CRigsListActivity.ListCallback
{
  public final CRigsListActivity activity;

  public RigsListActivityHolder(CRigsListActivity activity)
  {
    this.activity = activity;
  }
}
