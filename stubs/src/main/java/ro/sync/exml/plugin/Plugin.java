package ro.sync.exml.plugin;

/**
 * Stand-in for the host editor's base class of a plug-in.
 */
public class Plugin {
  private final PluginDescriptor descriptor;

  /**
   * @param descriptor The plug-in's descriptor.
   */
  public Plugin(PluginDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public PluginDescriptor getDescriptor() {
    return descriptor;
  }
}
