/*
 * Builds a target record from SAX attributes. Its kernel and module sub-records start out null and
 * are created by parseKernel and parseModule, each call replacing the previous object.
 */
package xml.model;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;

public final class TargetInfo {

  public final void parseKernel(Attributes attributes) {
    // Replaces any existing kernel, along with the devices already attached to it.
    kernel = new KernelInfo(attributes);
  }

  public final void parseModule(Attributes attributes) {
    module = new ModuleInfo(attributes);
  }

  public final int getIdx() { return idx; }

  public final KernelInfo getKernel() {
    return kernel;
  }
  public final ModuleInfo getModule() {
    return module;
  }

  private int idx;
  private String name;
  private int target;
  private boolean isStatic;
  private String token;
  private KernelInfo kernel;
  private ModuleInfo module;

  public TargetInfo(Attributes attributes) {
    String idxAttr = attributes.getValue("Idx");
    String nameAttr = attributes.getValue("Name");
    String targetAttr = attributes.getValue("Target");
    String staticAttr = attributes.getValue("Static");
    String tokenAttr = attributes.getValue("Token");

    idx = idxAttr != null ? ConvertUtils.parseIntSafe(idxAttr) : 0;
    name = nameAttr != null ? nameAttr : "";
    target = targetAttr != null ? ConvertUtils.parseIntSafe(targetAttr) : 0;
    isStatic = staticAttr != null && Boolean.parseBoolean(staticAttr);
    token = tokenAttr != null ? tokenAttr : "";
    // Null until parseKernel or parseModule runs, so both getters can return null.
    kernel = null;
    module = null;
  }

  public final String getName() {
    return name;
  }

}
