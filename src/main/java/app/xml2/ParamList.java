/*
 * A FirstLastArrayList of ValueList entries whose deepCopy builds a new list holding a clone of
 * each entry.
 */
package app.xml2;

import app.collections2.FirstLastArrayList;

import java.util.Iterator;

public final class ParamList extends FirstLastArrayList {

    public ParamList deepCopy() throws CloneNotSupportedException {
        final ParamList result = new ParamList();
        for (Iterator iter = iterator(); iter.hasNext();) {
            // Every element must be a ValueList, or the cast throws ClassCastException.
            result.add(((ValueList) iter.next()).clone());
        }
        return result;
    }
}
