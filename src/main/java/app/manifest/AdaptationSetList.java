package app.manifest;

import app.collections2.FirstLastArrayList;
import app.model.AdaptationSetInfo;
import app.model.AdaptationSetListInfo;

/**
 * Manifest adaptation set collection.
 * Media data set descriptor collection.
 */
public class AdaptationSetList extends FirstLastArrayList<AdaptationSetInfo>
    implements AdaptationSetListInfo {

}
