/*
 * Holds three int constants, assigned in a static initializer when the class is first loaded.
 */
package app.ids;

public abstract class ResourceIds
{
  static
  {
    firstResId = 0x7f060085;
    secondResId = 0x7f060086;
    thirdResId = 0x7f060087;
  }
  public static final int firstResId;
  public static final int secondResId;
  public static final int thirdResId;
}
