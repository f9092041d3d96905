package ro.sync.exml.plugin;

/**
 * Stand-in for the host editor's description of a plug-in, as its host reads it.
 */
public class PluginDescriptor {
  private final String version;
  private final String vendor;

  /**
   * @param version The plug-in version.
   * @param vendor  The plug-in vendor.
   */
  public PluginDescriptor(String version, String vendor) {
    this.version = version;
    this.vendor = vendor;
  }

  public String getVersion() {
    return version;
  }

  public String getVendor() {
    return vendor;
  }
}
