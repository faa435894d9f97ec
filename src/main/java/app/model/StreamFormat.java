package app.model;

import app.collections2.FirstLastList;

/**
 * Segment collection of one representation.
 */
public interface StreamFormat extends FirstLastList {
}
