/*
 * Typed list of TargetInfo entries built on FirstLastArrayList, adding no members.
 */
package xml.model;

import app.collections2.FirstLastArrayList;

public final class TargetInfoList extends FirstLastArrayList<TargetInfo> {
}
