/*
 * Appends one element to an Appendable. A given transform's result takes priority; otherwise
 * CharSequences are appended as they are, Characters as single chars, and anything else via
 * String.valueOf, so null becomes "null".
 */
package util.text;

import java.io.IOException;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

abstract class TextAppendHelper {

  public static void appendElement(Appendable builder, Object element, final Function1<Object, ?> transform) throws IOException {
    Intrinsics.checkNotNullParameter(builder, "<this>");
    if ((transform != null)) {
      builder.append((CharSequence) transform.invoke(element));
    } else {
      if (element instanceof CharSequence) {
        builder.append((CharSequence) element);
      } else {
        if (element instanceof Character) {
          builder.append(((java.lang.Character) element).charValue());
        } else {
          builder.append(String.valueOf(element));
        }
      }
    }
  }


}
