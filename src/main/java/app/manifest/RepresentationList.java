package app.manifest;

import app.collections2.FirstLastArrayList;
import app.model.RepresentationListInfo;

/**
 * Manifest representation collection.
 * Stream descriptor collection.
 */
public final class RepresentationList
    extends FirstLastArrayList
    implements RepresentationListInfo {
    //
    // Public Methods
    //

    /**
     * Creates an instance of the class.
     */
    public RepresentationList() {
        // Starts empty; AdaptationSet fills it through addRepresentation.
        super();
    }
}
