/*
 * Callbacks DecodeTask makes when decoding finishes or is cancelled.
 */
package app.decode;

import app.nortadex.ResourceParser;

public interface DecodeListener {

    void onCancelled ();
    void onDecoded (ResourceParser decoder, boolean result);

}
