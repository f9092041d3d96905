package com.valtevik.translator.plugin.util;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Finds and inserts menu items in the menu bar by their Oxygen action ID.
 * Only items directly inside top-level menus are scanned.
 */
public final class MenuUtil {

  /**
   * Only the static methods are used, so the class is never instantiated.
   */
  private MenuUtil() {
  }

  /**
   * Checks if a menu item with the given action ID is present in the menu bar.
   *
   * @param workspace The plugin workspace, which gives the action IDs.
   * @param menuBar   The menu bar to scan.
   * @param actionId  The action ID to look for.
   * @return <code>true</code> if a menu item with the action ID is present.
   */
  public static boolean isActionPresent(StandalonePluginWorkspace workspace, JMenuBar menuBar, String actionId) {
    for (int i = 0; i < menuBar.getMenuCount(); i++) {
      if (indexOfAction(workspace, menuBar.getMenu(i), actionId) >= 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Inserts a menu item right after the menu item with the given action ID, in the same menu.
   *
   * @param workspace     The plugin workspace, which gives the action IDs.
   * @param menuBar       The menu bar to scan.
   * @param menuItem      The menu item to insert.
   * @param afterActionId The action ID of the menu item to insert after.
   * @return <code>true</code> if the menu item was inserted, <code>false</code> if the action was not found.
   */
  public static boolean insertMenuItemAfterActionInMenuBar(StandalonePluginWorkspace workspace, JMenuBar menuBar,
      JMenuItem menuItem, String afterActionId) {
    for (int i = 0; i < menuBar.getMenuCount(); i++) {
      JMenu menu = menuBar.getMenu(i);
      int index = indexOfAction(workspace, menu, afterActionId);
      if (index >= 0) {
        menu.insert(menuItem, index + 1);
        return true;
      }
    }
    return false;
  }

  /**
   * Finds the position of the menu item with the given action ID in a menu.
   *
   * @param workspace The plugin workspace, which gives the action IDs.
   * @param menu      The menu to scan, may be null.
   * @param actionId  The action ID to look for.
   * @return The index of the menu item, or -1 if not found.
   */
  private static int indexOfAction(StandalonePluginWorkspace workspace, JMenu menu, String actionId) {
    if (menu != null) {
      for (int j = 0; j < menu.getItemCount(); j++) {
        // getItem returns null for entries that are not menu items, such as separators.
        JMenuItem item = menu.getItem(j);
        Action action = item != null ? item.getAction() : null;
        if (action != null && actionId.equals(workspace.getOxygenActionID(action))) {
          return j;
        }
      }
    }
    return -1;
  }
}
