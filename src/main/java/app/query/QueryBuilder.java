/*
 * Assembles a self-closing Query XML element in a StringBuilder. Subclasses call writeHeader,
 * append their own attributes, call closeElement, then return build; writeHeader clears the
 * buffer, so each build call starts fresh.
 */
package app.query;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public abstract class QueryBuilder {

    private final StringBuilder mXml;
    private final int mDataType;
    private final int mBrigade;
    private final int mCrc;
    /**
     * Extra integer attributes from putParam; HashMap iteration means their order in the XML is
     * unspecified, and putting the same name again replaces its value.
     */
    private final Map mParams;

    public QueryBuilder(int brigade, int dataType, int crc) {
        mParams = new HashMap();
        mXml = new StringBuilder();
        mBrigade = brigade;
        mDataType = dataType;
        mCrc = crc;
    }

    public void putParam(String name, Integer value) {
        mParams.put(name, value);
    }

    protected final void append(String s) {
        mXml.append(s);
    }

    /**
     * Skips the closing mark when nothing was written, so build on an empty buffer returns an
     * empty string.
     */
    protected final void closeElement() {
        if (mXml.length()==0)
            return;
        mXml.append("/>");
    }

    protected final void writeHeader() {
        // Clearing first keeps a repeated build call from appending a second element.
        mXml.setLength(0);
        Locale loc = Locale.ROOT;
        mXml.append("<Query ");
        mXml.append(String.format(loc, "Brigade=\"%d\" ", mBrigade));
        mXml.append(String.format(loc, "DataType=\"%d\" ", mDataType));
        mXml.append(String.format(loc, "CRC=\"%d\" ", mCrc));
        Iterator<Map.Entry> it = mParams.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry pair = it.next();
            mXml.append(String.format(loc, "%s=\"%d\" ", pair.getKey(), pair.getValue()));

        }
    }

    public String build() {
        return mXml.toString();
    }

}
