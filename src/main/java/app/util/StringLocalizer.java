/*
 * Removes the braces around each {...} token, left to right. When the default language is "ru" and
 * LabelDictionary.labels has the token, braces included, as a key, the mapped value replaces the
 * token. Null or empty input gives "".
 */
package app.util;

import java.util.Locale;

import app.packet.LabelDictionary;

public abstract class StringLocalizer
{
  public static String localizeBraces(String s)
  {
    if ( ( s != null ) && ( s.length() != 0 ) )
    {
      boolean hasSubstitutions = true;
      while (hasSubstitutions)
      {
        int idxOpen = s.indexOf('{');
        int idxClose = s.indexOf('}');
        // The loop ends once no '{' comes before the first '}', so "a}{b}" is returned unchanged.
        hasSubstitutions = (idxOpen >= 0) && (idxClose > 0) && (idxOpen < idxClose);

        if (hasSubstitutions) {
          StringBuilder sb = new StringBuilder(s);

          String newStr = s.substring(idxOpen, idxClose + 1);
          if ((Locale.getDefault().getLanguage().compareTo("ru") == 0) && (LabelDictionary.labels.containsKey(newStr))) {
            newStr = (String) LabelDictionary.labels.get(newStr);
            sb.replace(idxOpen, idxClose + 1, newStr);
          } else {
            // Removing the '{' shifts the '}' one place left, hence idxClose - 1.
            sb.deleteCharAt(idxOpen).deleteCharAt(idxClose - 1);
          }
          s = sb.toString();
        }
      }
      return s;
    }
    return "";
  }
}
