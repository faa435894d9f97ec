/*
 * Callback for parse outcomes: onParsed gets the result and a success flag, and onCancelled
 * reports cancellation.
 */
package xmlparse;

import app.storage.ParseResult;

public interface XmlParseListener {

    void onParsed(final ParseResult result,
                  final boolean success);

    void onCancelled();
}
