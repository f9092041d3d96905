package ro.sync.exml.workspace.api.standalone.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Stand-in for the host editor's dialog with OK and Cancel buttons: the buttons sit at the south
 * of the content pane, the centre is left to the subclass. OK sets the result to 1 and hides the
 * dialog; Cancel sets it to 0 and hides it.
 */
public class OKCancelDialog extends JDialog {
  private static final long serialVersionUID = 1L;

  private final JButton okButton = new JButton("OK");
  private final JButton cancelButton = new JButton("Cancel");
  private int result;

  /**
   * @param parent The owner frame, may be null.
   * @param title  The title.
   * @param modal  Whether the dialog is modal.
   */
  public OKCancelDialog(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
    okButton.addActionListener(e -> doOK());
    cancelButton.addActionListener(e -> doCancel());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);
    getContentPane().add(buttons, BorderLayout.SOUTH);
  }

  /**
   * Called when OK is pressed.
   */
  protected void doOK() {
    result = 1;
    setVisible(false);
  }

  /**
   * Called when Cancel is pressed.
   */
  protected void doCancel() {
    result = 0;
    setVisible(false);
  }

  /**
   * @return 1 when the dialog was closed with OK, else 0.
   */
  public int getResult() {
    return result;
  }

  public JButton getOkButton() {
    return okButton;
  }

  public void setOkButtonText(String text) {
    okButton.setText(text);
  }

  public void setCancelButtonText(String text) {
    cancelButton.setText(text);
  }
}
