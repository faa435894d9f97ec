/*
 * Parses Devices XML with EntryListParser into an EntryList of TypedRecord items. Each Field
 * element is attached to the Record it sits in, and a Field outside any Record is dropped.
 */
package app.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

import app.model2.DataField;
import app.model2.EntryList;
import app.model2.TypedRecord;

/**
 * A directory list (FN_DIRECTORIES_DEVICES): Record elements with their Field children.
 */
public class EntryListParserTest {

    private static EntryList parse(String xml) throws Exception {
        EntryListParser parser = new EntryListParser();
        parser.parse(new InputSource(new StringReader(xml)));
        return (EntryList) parser.getResult();
    }

    @Test
    public void recordsCarryTheirFields() throws Exception {
        EntryList list = parse("<Devices>"
                + "<Record Idx=\"1\" Name=\"Pump\" DataType=\"3\">"
                + "<Field Idx=\"0\" Number=\"0\" Name=\"Pressure\" Measure=\"MPa\"/><Field Idx=\"1\" Number=\"1\" Name=\"Flow\"/>"
                + "</Record>"
                + "<Record Idx=\"2\" DataType=\"4\">Winch</Record>"
                + "</Devices>");

        // Each Record becomes one entry. Its name comes from the Name attribute, or otherwise from
        // the element's text, as with Winch.
        assertEquals(2, list.size());
        TypedRecord pump = (TypedRecord) list.get(0);
        assertEquals(3, pump.getDataType());
        assertEquals(2, pump.getFields().size());
        DataField pressure = (DataField) pump.getFields().get(0);
        assertEquals("Pressure", pressure.getName());
        assertEquals("MPa", pressure.getMeasure());
        assertEquals("Winch", ((TypedRecord) list.get(1)).getName());
        // A record without Field children has null fields, not an empty list.
        assertNull(((TypedRecord) list.get(1)).getFields());
    }

    @Test
    public void fieldOutsideRecordIsIgnored() throws Exception {
        // The stray Field comes before any Record. It is neither kept nor attached to the Record
        // that follows it.
        EntryList list = parse("<Devices><Field Idx=\"0\" Name=\"Stray\"/><Record Idx=\"1\" DataType=\"3\"/></Devices>");

        assertEquals(1, list.size());
        assertNull(((TypedRecord) list.get(0)).getFields());
    }
}
