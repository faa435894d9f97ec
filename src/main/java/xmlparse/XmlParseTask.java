/*
 * Task that decodes a byte array as Windows-1251 text, parses it with a StorageXmlHandler and
 * reports to the XmlParseListener returned by getResult(). run calls onParsed(result, success)
 * once from its finally block unless the task is cancelled. Empty input, empty decoded text or a
 * parse exception give success false with a null result. cancel aborts a parser that is running
 * and calls onCancelled, and a second cancel does nothing.
 */
package xmlparse;

import app.storage.parse.StorageXmlHandler;
import app.tasks.Task;
import app.util.ConvertUtils;
import xmlparser.XmlParserBase;
import app.storage.ParseResult;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * Задача на разбор XML-документа.
 */
public final class XmlParseTask extends Task {

    private final byte[] data;

    /**
     * Set by run and read by cancel, so a cancel during parsing can abort the parser.
     */
    private StorageXmlHandler parser = null;

    /**
     * Конструктор
     *
     * @param data xml-документ
     */
    public XmlParseTask(final byte[] data) {
        this.data = data;
    }

    @Override
    public final void cancel() {
        if (isCancelled()) {
            return;
        }

        super.cancel();

        final XmlParserBase parser = this.parser;

        if (parser != null) {
            parser.abort();
        }

        ((XmlParseListener) getResult()).onCancelled();
    }

    @Override
    public void run() {
        ParseResult result = null;

        boolean success = true;

        try {
            super.run();

            if (data == null || data.length == 0) {
                success = false;
                return;
            }

            final String xmlStr = ConvertUtils.decodeString(data, "Windows-1251");

            if (xmlStr == null || xmlStr.length() == 0) {
                success = false;
                return;
            }

            try {
                parser = new StorageXmlHandler();

                parser.parse(new InputSource(new StringReader(xmlStr)));

                result = (ParseResult) parser.getResult();
            } catch (final Exception e) {
                success = false;
            }
        } finally {
            if (!isCancelled()) {
                ((XmlParseListener) getResult()).onParsed(result, success);
            }
        }
    }
}
