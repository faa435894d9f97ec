/*
 * Typed list of TypeInfo entries built on FirstLastArrayList, adding no members.
 */
package xml.model;

import app.collections2.FirstLastArrayList;

public class TypeInfoList extends FirstLastArrayList<TypeInfo> {
}
