/*
 * Checks that StorageXmlHandler turns Storage elements into a ParseResult ordered by Idx, with
 * Kernel and DataBase nested under each storage, and that a storage without a DataBase is left
 * out.
 */
package app.storage.parse;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

import app.storage.ParseResult;

/**
 * The storage profile (FN_STORAGE_PROFILE answer): Storage elements with Kernel and DataBase.
 */
public class StorageXmlHandlerTest {

    /**
     * Feeds the XML text to a fresh handler through a StringReader and casts the untyped result;
     * each call builds its own handler, so no parse state carries over between tests.
     */
    private static ParseResult parse(String xml) throws Exception {
        StorageXmlHandler handler = new StorageXmlHandler();
        handler.parse(new InputSource(new StringReader(xml)));
        return (ParseResult) handler.getResult();
    }

    @Test
    public void storagesAreReadAndSortedByIdx() throws Exception {
        // Idx 7 comes before Idx 3 in the text, so finding id 3 at index 0 shows the result is
        // ordered by Idx and not by document order.
        ParseResult result = parse("<Storages>"
                + "<Storage Idx=\"7\" Name=\"B\"><Kernel Name=\"K\" Version=\"2\"/><DataBase Name=\"D\" Version=\"9\"/></Storage>"
                + "<Storage Idx=\"3\" Name=\"A\"><Kernel Name=\"K1\"/><DataBase Name=\"D1\"/></Storage>"
                + "</Storages>");

        assertEquals(2, result.size());
        assertEquals(3, result.get(0).id);
        assertEquals("A", result.get(0).name);
        assertEquals(7, result.get(1).id);
        // The Kernel's attributes land on kernel and the DataBase's on kernel.dataBase of the same
        // storage record.
        assertEquals("2", result.get(1).kernel.version);
        assertEquals("D", result.get(1).kernel.dataBase.name);
        assertEquals("9", result.get(1).kernel.dataBase.version);
    }

    @Test
    public void storageWithoutDataBaseIsDropped() throws Exception {
        ParseResult result = parse("<Storages>"
                + "<Storage Idx=\"1\" Name=\"NoDb\"><Kernel Name=\"K\"/></Storage>"
                + "<Storage Idx=\"2\" Name=\"Ok\"><Kernel Name=\"K\"/><DataBase Name=\"D\"/></Storage>"
                + "</Storages>");

        // Only the storage that has both Kernel and DataBase is counted; the one with just a
        // Kernel is not in the result.
        assertEquals(1, result.size());
        assertEquals("Ok", result.get(0).name);
    }
}
