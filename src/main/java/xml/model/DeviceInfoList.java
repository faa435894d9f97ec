/*
 * Typed list of DeviceInfo entries built on FirstLastArrayList, adding no members.
 */
package xml.model;

import app.collections2.FirstLastArrayList;

public final class DeviceInfoList extends FirstLastArrayList<DeviceInfo> {
}
