/*
 * Holds one archive entry's display data: texts, bounds, an item list, a coarse device state and
 * download progress. setDeviceStateFrom maps a device's detailed state onto four groups, and
 * updateProgress reads that state together with a queue status to derive the percentage, its text
 * and the loading state, so the device state should be set before progress is updated. Equality
 * and hashing depend only on the bounds, and clone copies every field shallowly except the bounds,
 * which get their own copy.
 */
package app.archive.model;

import app.bridge.PackedDateTime;
import app.helpers.DateTimeCodec;
import app.util.ConvertUtils;
import xml.model.DeviceInfo;
import xml.model.QueueStatus;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

//===============================================================================================
public final class ArchiveRecord implements Serializable, Cloneable
{
  /**
   * Coarse grouping produced by setDeviceStateFrom; only eDeviceStateOnline lets updateProgress
   * report an online loading state.
   */
  public enum DeviceState
  {
    eDeviceStateOnline,       eDeviceStateIntermediate,
    eDeviceStateOffline,      eDeviceStateErrors
  }//enum DeviceState

  //---
  //Состояние загрузки архивной записи
  //---
  public enum LoadingState
  {
    /**
     * Derived in updateProgress from the queue status and the device state.
     */
    eArchiveLoadingStateOnline,
    eArchiveLoadingStateOffline,
    eArchiveLoadingStatePause
  }//enum LoadingState

  //---
  public final static class Bounds implements Serializable, Cloneable
  {
    /**
     * The four ints are private and have no setters, so a Bounds never changes after construction.
     */
    public Bounds(int aLeft, int aTop, int aRight, int aBottom)
    {
      left    = aLeft;
      top     = aTop;
      right   = aRight;
      bottom  = aBottom;
    }//constructor Bounds

    /**
     * A field-by-field copy is complete here because every field is a primitive int.
     */
    @Override
    public Bounds clone() throws CloneNotSupportedException { return (Bounds)super.clone(); }

    public final int getTop()    { return top; }
    public final int getBottom() { return bottom; }
    public final int getRight()  { return right; }
    public final int getLeft()   { return left; }

    @Override
    public boolean equals(Object object)
    {
      if (this == object) return true;
      if (null == object) return false;
      // Exact class match, so equality stays symmetric; the class is final anyway.
      if (Bounds.class != object.getClass()) return false;

      final Bounds other = (Bounds)object;

      return left == other.getLeft() && top == other.getTop() &&
             right == other.getRight() && bottom == other.getBottom();
    }//equals

    /**
     * Same comparison as equals, typed to Bounds; null gives false.
     */
    public final boolean sameBoundsAs(Bounds aBounds)
    {
      if (null == aBounds) return false;

      return left == aBounds.getLeft() && top == aBounds.getTop() &&
             right == aBounds.getRight() && bottom == aBounds.getBottom();
    }//sameBoundsAs

    @Override
    public int hashCode()
    {
      // Example: left 1, top 2, right 3, bottom 4 gives 32, then 994, then 30817, then 955331;
      // equal bounds always hash alike.
      int result = 31 + left;
      result = 31 * result + top;
      result = 31 * result + right;
      return (31 * result + bottom);
    }//hashCode
    //---

    private int left, top, right, bottom;
  }//class Bounds

  //---
  ////Коннструктор по умолчанию
  //---
  public ArchiveRecord()
  {
    deviceState = DeviceState.eDeviceStateOffline;
    bounds      = null;
    // The chained assignment sets all eight text fields to the empty string, which getDetails
    // relies on because it calls trim on details.
    title       = subtitle = details = source = comment = archiveName = dateText = timeText = "";
    enabled     = false;
    items       = null;
    percentText = "";
    progress    = 0f;
    loadingState= LoadingState.eArchiveLoadingStateOffline; //по умолчанию - отключен
    showValue   = false;
    flagged     = false;
  }//constructor ArchiveRecord

  //---
  public final void setEnabled(boolean isEnabled)        { enabled = isEnabled; }
  public final void setShowValue(boolean isShowValue)    { showValue = isShowValue; }
  /**
   * A new Bounds is created because Bounds has no setters.
   */
  public final void setBoundsValues(int l, int t, int r, int b)
                                                         { bounds = new Bounds(l, t, r, b); }
  public final void setBounds(Bounds aBounds)            { bounds = aBounds; }
  /**
   * The given list itself is stored, not a copy.
   */
  public final void setItems(List aList)                 { items = aList; }
  public final void setSource(String aSource)            { source = aSource; }

  public final boolean isFlagged()                       { return flagged; }

  //---
  public final boolean sameItems(List aList)
  {
    // Order is ignored: sizes must match and each list must contain all of the other's elements.
    // Two null lists count as the same; exactly one null does not.
    if ((null != items) && (null != aList))
    return (items.size() == aList.size()) && aList.containsAll(items) && items.containsAll(aList);
    return ((null == items) && (null == aList));
  }//sameItems

  //---
  public final void appendDetail(String aDetail)
  {
    // Null, empty and "0" details are skipped; each accepted one is prefixed by a space, so adding
    // "A" then "B" gives " A B", which getDetails returns as "A B".
    if ((null != aDetail) && (aDetail.length() != 0) && !aDetail.equals("0"))
    {
      if (null == details) details = "";
      details += String.format(" %s", aDetail);
    }//if ...
  }//appendDetail

  //---
  @Override
  public ArchiveRecord clone() throws CloneNotSupportedException
  {
    //create clone
    final ArchiveRecord result = (ArchiveRecord)super.clone();
    // super.clone shares the strings and the item list with this record; only the bounds are
    // copied, and a null bounds makes getBounds().clone() throw NullPointerException.
    result.setBounds(getBounds().clone());
    return result;
  }//clone

  //---
  public final LoadingState getLoadingState()   { return loadingState; }
  public final float        getProgress()       { return progress; }
  public final String       getTitle()          { return title; }

  @Override
  public boolean equals(Object object)
  {
    if (this == object) return true;
    if (null == object) return false;
    if (ArchiveRecord.class != object.getClass()) return false;

    final ArchiveRecord other = (ArchiveRecord)object;

    // Only bounds are compared; a record with null bounds equals only itself, matching the hash of
    // 0 below.
    return (null != bounds) && bounds.equals(other.getBounds());
  }//equals

  public final String       getDateText()       { return dateText; }
  public final String       getArchiveName()    { return archiveName; }
  public final DeviceState  getDeviceState()    { return deviceState; }

  @Override
  public int hashCode() { return (null != bounds) ? bounds.hashCode() : 0; }

  public final String       getSubtitle()       { return subtitle; }
  public final String       getComment()        { return comment; }
  public final String       getPercentText()    { return percentText; }
  /**
   * The trim drops the leading space that appendDetail always adds.
   */
  public final String       getDetails()        { return details.trim(); }

  /**
   * With showValue set, the bounds top is appended in parentheses, so bounds must be set whenever
   * showValue is true and the title is not empty.
   */
  public final String       getDisplayTitle()
  {
    //check title
    if ((null == title) || title.isEmpty()) return "";

    //check  result
    return (showValue) ? (title + " (" + ConvertUtils.intToString(bounds.getTop()) + ')') : title;
  }//getDisplayTitle

  public final String       getTimeText()       { return timeText; }
  public final Bounds       getBounds()         { return bounds; }
  public final List         getItems()          { return items; }
  public final String       getSource()         { return source; }
  public final boolean      isEnabled()         { return enabled; }

  //---
  public final void         updateProgress(final QueueStatus aStatus)
  {
    //calc progress
    progress = 0.0f;

    // Progress is computed only when unread differs from size and 0 <= unread < used. Example:
    // used 200, unread 50 gives (200 - 50) / 200 * 100 = 75. In that case the result lies above 0
    // and at most 100; every other case leaves 0.
    if (null != aStatus)
    if (aStatus.getUnread() != aStatus.getSize())
    if ((aStatus.getUsed() > aStatus.getUnread()) && (aStatus.getUnread() >= 0))
    {
      if (aStatus.getUsed() > 0)
      progress = (float)(((double)(aStatus.getUsed() - aStatus.getUnread())) / ((double)aStatus.getUsed()) * 100.0);
    }
    else
    progress = 0.0f;

    // The int cast truncates, so 66.67 shows as "66%".
    percentText = String.format(Locale.getDefault(), "%d%%", (int)progress);

    // An unfinished status means pause; otherwise an online device with a status is online, and a
    // null status always yields offline.
    loadingState = ((null != aStatus) && !aStatus.isFinished()) ? LoadingState.eArchiveLoadingStatePause :
                    ((DeviceState.eDeviceStateOnline == deviceState) && (null != aStatus) ? LoadingState.eArchiveLoadingStateOnline :
                     LoadingState.eArchiveLoadingStateOffline);
  }//updateProgress

  //---
  public final void setTitle(String aTitle)
  {
    // Plain title updates always clear the flag.
    setTitleAndFlag(aTitle, false);
  }//setTitle

  //---
  public final void setTitleAndFlag(String aTitle, boolean bFlagged)
  {
    title   = aTitle;
    flagged = bFlagged;
  }//setTitleAndFlag

  //---
  public final void setDateAndTime(PackedDateTime aDateTime)
  {
    dateText  = DateTimeCodec.formatDate(aDateTime, DateFormat.SHORT);
    timeText  = DateTimeCodec.formatTime(aDateTime, DateFormat.SHORT);
  }//setDateAndTime

  //---
  public final void setArchiveName(String aArchiveName) { archiveName = aArchiveName; }

  //---
  public final void setDeviceStateFrom(DeviceInfo.DeviceState aDeviceState)
  {
    // Neutrally, connected and exclusive map to online; connecting, no connection, disconnecting
    // and waiting map to intermediate; disconnected and suspended map to offline; any other value,
    // null included, maps to errors.
    deviceState = ((DeviceInfo.DeviceState.eDeviceStateNeutrally == aDeviceState) ||
                   (DeviceInfo.DeviceState.eDeviceStateConnected == aDeviceState) ||
                   (DeviceInfo.DeviceState.eDeviceStateExclusive == aDeviceState)) ?
                  DeviceState.eDeviceStateOnline :
                  (((DeviceInfo.DeviceState.eDeviceStateConnecting == aDeviceState) ||
                    (DeviceInfo.DeviceState.eDeviceStateNoConnection == aDeviceState) ||
                    (DeviceInfo.DeviceState.eDeviceStateDisconnecting == aDeviceState) ||
                    (DeviceInfo.DeviceState.eDeviceStateWaiting == aDeviceState)) ? DeviceState.eDeviceStateIntermediate :
                   (((DeviceInfo.DeviceState.eDeviceStateDisconnected == aDeviceState) ||
                     (DeviceInfo.DeviceState.eDeviceStateSuspended == aDeviceState)) ? DeviceState.eDeviceStateOffline : DeviceState.eDeviceStateErrors));
  }//setDeviceStateFrom

  //---
  public final void setSubtitle(String aSubtitle) { subtitle = aSubtitle; }
  public final void setComment(String aComment)   { comment = aComment; }

//=======================================================================================
  private DeviceState  deviceState;
  private Bounds       bounds;
  private String       title, subtitle, details, source, comment, archiveName, dateText, timeText;
  private boolean      enabled;
  private List         items;
  private String       percentText;
  /**
   * Percentage in the range 0 to 100, set by updateProgress.
   */
  private float        progress;            //прогресс загрузки
  private LoadingState loadingState;        //состояние загрузки
  /**
   * showValue decides whether getDisplayTitle adds the bounds top; flagged is written only
   * together with the title.
   */
  private boolean      showValue, flagged;
}//class ArchiveRecord
