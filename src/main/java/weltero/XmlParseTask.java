/*
 * Decodes raw bytes as Windows-1251 text, parses it with an AuthXmlHandler, and reports through
 * the ParseCallback returned by getResult. run always reports once unless the task is cancelled:
 * empty bytes, empty text or a parse exception give a false flag and a null response. cancel
 * aborts a parse in progress and sends onCancelled instead.
 */
package weltero;

import net.brimeza.AuthResponse;
import app.auth.AuthXmlHandler;
import app.tasks.Task;
import app.util.ConvertUtils;

import java.io.StringReader;

import org.xml.sax.InputSource;

public final class XmlParseTask extends Task {

    private final byte[] data;
    private AuthXmlHandler parser = null;

    public XmlParseTask(byte[] data) {
        super();
        this.data = data;
    }

    @Override
    public final void cancel() {
        // A second cancel returns at once, so onCancelled is sent at most once.
        if (isCancelled())
            return;

        super.cancel();

        // abort only sets a flag; the parse stops at the next start tag, and run then sends no
        // result because the task is cancelled.
        if (parser != null)
            parser.abort();

        ((ParseCallback) getResult()).onCancelled();
    }

    @Override
    public void run() {
        AuthResponse response = null;
        boolean parsedSuccessfully = true;

        try {
            super.run();

            if (data == null || data.length == 0)
            {
                parsedSuccessfully = false;
                return;
            }

            String xmlData = ConvertUtils.decodeString(data, "Windows-1251");
            if (xmlData == null || xmlData.length() == 0)
            {
                parsedSuccessfully = false;
                return;
            }

            try {
                parser = new AuthXmlHandler();
                parser.parse(new InputSource(new StringReader(xmlData)));
                response = (AuthResponse) parser.getResult();
            } catch (Exception e) {
                parsedSuccessfully = false;
            }

        } finally {
            // Early returns also pass through here, so a failure still reaches the callback with
            // parsedSuccessfully false.
            if (!isCancelled())
                ((ParseCallback) getResult()).onResult(response, parsedSuccessfully);
        }
    }
}
