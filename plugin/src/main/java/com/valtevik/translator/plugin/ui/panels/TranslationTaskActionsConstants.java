/*
 * Shared string keys for translation-task actions and a warning-icon hover; interface fields are
 * implicitly public static final.
 */
package com.valtevik.translator.plugin.ui.panels;

interface TranslationTaskActionsConstants {

  String ACTION_RESUME = "resume";
  String ACTION_STOP = "stop";
  String ACTION_DELETE = "delete";
  String ACTION_SAVE_XLIFF = "saveXliff";
  String ACTION_DUPLICATE = "duplicate";

  /**
   * A hover key rather than an action, so it is kept apart from the action names above.
   */
  String HOVER_WARNING_ICON = "warningIcon";
}
