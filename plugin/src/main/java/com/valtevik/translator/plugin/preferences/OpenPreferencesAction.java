package com.valtevik.translator.plugin.preferences;

import com.valtevik.translator.plugin.internationalization.Translator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Action that opens the plugin's preferences page in Oxygen's preferences dialog.
 */
public class OpenPreferencesAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a new action with the translated "Open Preferences" text.
   */
  public OpenPreferencesAction() {
    // The label is resolved once, when the action is created.
    super(Translator.getInstance().getTranslation("Open_Preferences"));
  }
  
  /**
   * Creates a new action with a custom action text.
   * 
   * @param actionText The text to display for this action.
   */
  public OpenPreferencesAction(String actionText) {
    super(actionText);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    openPreferencesPage();
  }
  
  /**
   * Opens the plugin's preferences page in Oxygen's preferences dialog.
   */
  public static void openPreferencesPage() {
    // The page key must match the key the plugin's preferences page is registered under. The same
    // key is passed both as the only page listed and as the page to select.
    PluginWorkspaceProvider.getPluginWorkspace().showPreferencesPages(
        new String[]{"Xliff_Translator_plugin_preferences_page"},
        "Xliff_Translator_plugin_preferences_page", true);
  }
  
}
