package app.manifest;

import app.collections2.FirstLastArrayList;
import app.model.NamedValue;
import app.model.NamedValueList;

/**
 * Manifest adaptation set collection.
 * Media data set descriptor collection.
 */
public class AdaptationSetList extends FirstLastArrayList<NamedValue>
    implements NamedValueList {

}
