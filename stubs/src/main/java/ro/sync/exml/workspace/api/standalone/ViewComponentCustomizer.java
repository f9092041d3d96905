package ro.sync.exml.workspace.api.standalone;

/**
 * Stand-in for the host editor's hook that fills a view.
 */
@FunctionalInterface
public interface ViewComponentCustomizer {

  /**
   * @param viewInfo The view being built.
   */
  void customizeView(ViewInfo viewInfo);
}
