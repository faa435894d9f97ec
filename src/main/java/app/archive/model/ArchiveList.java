/*
 * A list of ArchiveRecord entries whose deepCopy builds a new list of cloned records; any
 * exception while cloning discards the partial copy and yields null, so callers must check the
 * result.
 */
package app.archive.model;

import app.collections2.FirstLastArrayList;

//===============================================================================================
public final class ArchiveList extends FirstLastArrayList<ArchiveRecord>
{
  public ArchiveList() {}

//=======================================================================================

  public ArchiveList deepCopy()
  {
    ArchiveList result = null;

    try
    {
      //create copy
      result = new ArchiveList();

      for (ArchiveRecord item : this) result.add(item.clone());
    }
    catch (Exception e)
    {
      result = null;
    }//try

    return result;
  }//deepCopy
}//class ArchiveList
