package app.model;

import app.collections2.FirstLastList;

/**
 * Representation (quality) collection.
 */
public interface RepresentationListInfo extends FirstLastList {
}
