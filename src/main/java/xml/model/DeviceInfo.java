/*
 * Builds a device record from one XML element's SAX attributes. Numeric attributes are parsed with
 * ConvertUtils.parseIntSafe, and each missing attribute becomes 0, "", false or the neutral state.
 * Report, status and the list of type entries start out null. Each is then built from its own
 * Attributes set, through setReport, setStatus and addType, and a later call to setReport or
 * setStatus replaces the earlier object.
 */
package xml.model;

import android.util.SparseArray;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;

public final class DeviceInfo {

  public enum DeviceState {

    eDeviceStateNeutrally(0),
    eDeviceStateConnected(1),
    eDeviceStateDisconnected(2),
    eDeviceStateNoConnection(3),
    eDeviceStateConnecting(4),
    eDeviceStateDisconnecting(5),
    eDeviceStateSuspended(6),
    eDeviceStateExclusive(7),
    eDeviceStateWaiting(8);

    /**
     * Lookup from numeric code to constant, filled once by the static block after all constants
     * exist. The raw SparseArray means fromCode must cast.
     */
    private static final SparseArray stateByCode = new SparseArray();
    static {
      for (DeviceState deviceState : DeviceState.values()) {
        stateByCode.put(deviceState.code, deviceState);
      }
    }

    private int code;
    DeviceState(int code) {
      this.code = code;
    }

    /**
     * Codes outside 0 to 8 have no entry; for example, 9 or -1 both yield eDeviceStateNeutrally.
     */
    public static DeviceState fromCode(int code) {
      DeviceState result = (DeviceState) stateByCode.get(code);
      return result != null ? result : eDeviceStateNeutrally;
    }
  }

  private DeviceState state;
  private String name;
  private String number;
  private String firmware;
  private String modem;
  private String deviceName;
  private String version;
  private int rigId;
  private int index;
  private int netAddress;
  private int deviceType;
  private Boolean netCode;
  private Report report;
  private QueueStatus status;
  private TypeInfoList types;

  public DeviceInfo(Attributes attributes) {
    String rigIdAttr = attributes.getValue("RigId");
    String idxAttr = attributes.getValue("Idx");
    String nameAttr = attributes.getValue("Name");
    String deviceNameAttr = attributes.getValue("DeviceName");
    String versionAttr = attributes.getValue("Version");
    String netAddressAttr = attributes.getValue("NetAddress");
    String stateAttr = attributes.getValue("State");
    String typeAttr = attributes.getValue("Type");
    String numberAttr = attributes.getValue("Number");
    String firmwareAttr = attributes.getValue("Firmware");
    String modemAttr = attributes.getValue("Modem");
    String netCodeAttr = attributes.getValue("NetCode");
    rigId = rigIdAttr != null ? ConvertUtils.parseIntSafe(rigIdAttr) : 0;
    index = idxAttr != null ? ConvertUtils.parseIntSafe(idxAttr) : 0;
    name = nameAttr != null ? nameAttr : "";
    deviceName = deviceNameAttr != null ? deviceNameAttr : "";
    version = versionAttr != null ? versionAttr : "";
    netAddress = netAddressAttr != null ? ConvertUtils.parseIntSafe(netAddressAttr) : 0;
    // A State attribute whose number has no matching constant falls back to eDeviceStateNeutrally
    // through fromCode.
    state = stateAttr != null ? DeviceState.fromCode(ConvertUtils.parseIntSafe(stateAttr)) : DeviceState.eDeviceStateNeutrally;
    deviceType = typeAttr != null ? ConvertUtils.parseIntSafe(typeAttr) : 0;
    number = numberAttr != null ? numberAttr : "";
    firmware = firmwareAttr != null? firmwareAttr : "";
    modem = modemAttr != null ? modemAttr : "";
    // True only when the attribute is present and equals "true" ignoring case; autoboxed, so never
    // null here.
    netCode = netCodeAttr != null && Boolean.parseBoolean(netCodeAttr);
    // These stay null until setReport, setStatus or addType is called, and their getters return
    // null until then.
    report = null;
    status = null;
    types = null;
  }

  public final void addType(Attributes attributes) {
    addTypeInfo(new TypeInfo(attributes));
  }

  public final void addTypeInfo(TypeInfo type) {
    // Created lazily on the first add, so a device with no type entries keeps types null.
    if (types == null)
      types = new TypeInfoList();
    types.add(type);
  }

  public final QueueStatus getStatus() {
    return status;
  }

  public final Report getReport() {
    return report;
  }

  public final String getFirmware() {
    return firmware;
  }

  public final int getIndex() {
    return index;
  }

  public final String getNumber() {
    return number;
  }

  public final int getRigId() {
    return rigId;
  }

  public final DeviceState getState() {
    return state;
  }

  public final void setStatus(Attributes attributes) {
    // Replaces any earlier status object instead of merging with it.
    status = new QueueStatus(attributes);
  }

  public final void setReport(Attributes attributes) {
    report = new Report(attributes);
  }

}
