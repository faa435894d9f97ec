/*
 * Scans an XML string with a namespace-aware pull parser and collects the values of the requested
 * attribute names from start tags, in document order. The first value seen for each name is kept.
 * Scanning stops once every requested name has a value or the document ends.
 */
package app.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlAttributes
{
  public static Map findAttributes(String xml, List attrs)
  {
      // Null or empty input, or an empty attribute list, gives null.
      if ( ( xml == null ) || ( xml.length() == 0 ) ) return null;
      if ( ( attrs == null ) || ( attrs.size() == 0 ) ) return null;

      Map result = new HashMap();
      try
      {
          XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
          factory.setNamespaceAware(true);
          XmlPullParser xpp = factory.newPullParser();

          xpp.setInput( new StringReader ( xml ) );

          boolean found = false;
          while ( ( xpp.getEventType() != XmlPullParser.END_DOCUMENT ) && ( !found ) )
          {
              if ( xpp.getEventType() == XmlPullParser.START_TAG )
              {
                  for ( int index = 0; index < xpp.getAttributeCount(); index++)
                  {
                      // With namespace awareness on, this is the local name without any prefix.
                      String attrName = xpp.getAttributeName(index);
                      String attrValue = xpp.getAttributeValue(index);

                      if ( ( attrs.contains( attrName ) ) && ( !result.containsKey( attrName ) ) )
                        result.put(attrName, attrValue);

                      // If attrs holds a name twice, the sizes never match and the scan runs to
                      // the end.
                      if( result.size() == attrs.size() )
                      {
                          found = true;
                          break;
                      }
                  }
              }
              // Skipping next() after a full match lets the loop exit on the current tag.
              if (!found) xpp.next();
          }
      }
      catch (XmlPullParserException ignored) {  }
      catch (IOException ignored) {  }

      // Values found before a parse error are kept; an empty result gives null rather than an
      // empty map.
      return ( result.size() > 0 ) ? result : null;
  }
}
