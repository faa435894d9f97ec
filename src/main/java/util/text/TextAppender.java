package util.text;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

public abstract class TextAppender {

  /**
   * Appends the string representation of the specified object [obj] to [builder] using the specified string representation [transform].
   *
   * If the [transform] function is specified, the object is appended as the string returned by this function.
   * Otherwise, if the object is null, the string `"null"` is appended, otherwise the result of the [Appendable.append] function for this object is appended.
   */
  public static void appendTo(Appendable builder, Object obj, final Function1<Object, ?> transform) throws IOException {
    // With no transform, CharSequence and Character values are appended directly; any other value
    // goes through String.valueOf, giving "null" for null.
    TextAppendHelper.appendElement(builder, obj, transform);
  }


}
