/*
 * Builds a kernel record from SAX attributes, with the same defaults as the device record: 0, ""
 * or the neutral state when an attribute is missing. Device records are attached later through
 * addDevice or addDeviceInfo, in the order they are added.
 */
package xml.model;

import android.util.SparseArray;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;

public final class KernelInfo {

  public KernelInfo(Attributes attributes) {
    String idxAttr = attributes.getValue("Idx");
    String nameAttr = attributes.getValue("Name");
    String versionAttr = attributes.getValue("Version");
    String stateAttr = attributes.getValue("State");
    String groupAttr = attributes.getValue("Group");

    idx = idxAttr != null ? ConvertUtils.parseIntSafe(idxAttr) : 0;
    name = nameAttr != null ? nameAttr : "";
    version = versionAttr != null ? versionAttr : "";
    // A state code with no matching constant maps to eKernelStateNeutrally.
    state = stateAttr != null ? KernelState.fromCode(ConvertUtils.parseIntSafe(stateAttr)) : KernelState.eKernelStateNeutrally;
    group = groupAttr != null ? ConvertUtils.parseIntSafe(groupAttr) : 0;
    devices = null;
  }

  public final void addDevice(Attributes attributes) {
    addDeviceInfo(new DeviceInfo(attributes));
  }

  public final void addDeviceInfo(DeviceInfo deviceInfo) {
    // The list is created on the first device only, so it stays null for a kernel with no devices.
    if (devices == null) {
      devices = new DeviceInfoList();
    }
    devices.add(deviceInfo);
  }

  public final DeviceInfoList getDevices() {
    // Returns null, not an empty list, when no device was ever added.
    return devices;
  }

  public enum KernelState {

    eKernelStateNeutrally(0),
    eKernelStateStarted(1),
    eKernelStateStopped(2),
    eKernelStateError(3),
    eKernelStateStarting(4),
    eKernelStateStopping(5),
    eKernelStatePause(6),
    eKernelStateExclusive(7),
    eKernelStateWaiting(8);

    /**
     * Maps each numeric code to its constant; filled once by the static block after all constants
     * exist.
     */
    private static final SparseArray stateByCode = new SparseArray();
    static {
      for (KernelState kernelState : KernelState.values()) {
        stateByCode.put(kernelState.code, kernelState);
      }
    }

    private int code;
    KernelState(int code) {
      this.code = code;
    }

    public static KernelState fromCode(int code) {
      // A missing entry, such as code 9, falls back to the neutral state.
      KernelState result = (KernelState) stateByCode.get(code);
      return result != null ? result : eKernelStateNeutrally;
    }

  }

  private KernelState state;
  private String name;
  private String version;
  private int group;
  private int idx;
  private DeviceInfoList devices;

}
