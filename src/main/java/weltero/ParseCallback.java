/*
 * Receives the outcome of an XML parse task: a cancel notice, or a result with a success flag.
 */
package weltero;

import net.brimeza.AuthResponse;

public interface ParseCallback {

    void onCancelled();

    void onResult(AuthResponse authResponse, boolean parsedSuccessfully);

}
