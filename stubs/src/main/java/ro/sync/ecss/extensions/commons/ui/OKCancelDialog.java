package ro.sync.ecss.extensions.commons.ui;

import java.awt.Frame;

/**
 * Stand-in for the host editor's OK/Cancel dialog of its extensions API: the same as the
 * workspace one.
 */
public class OKCancelDialog extends ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog {
  private static final long serialVersionUID = 1L;

  /**
   * @param parent The owner frame, may be null.
   * @param title  The title.
   * @param modal  Whether the dialog is modal.
   */
  public OKCancelDialog(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
  }
}
