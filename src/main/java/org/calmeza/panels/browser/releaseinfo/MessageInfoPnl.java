package org.calmeza.panels.browser.releaseinfo;

import com.fenvetor.gui.jfd.JFDPanel;

import javax.swing.JLabel;

/**
 * This panel extends from JFormDesigner-enabled Panel
 * It allows to simply set and show a text message
 * and it is shown by ReleaseInfoPnl
 */
public class MessageInfoPnl extends JFDPanel {
  /**
   * Looked up by name in initComponents, so the form must define a label named "messageLbl".
   */
  private JLabel messageLbl = null;

  /**
   * Public constructor, initializes components
   * according to *.jfd file
   */
  public MessageInfoPnl() {
    initComponents();
  }

  /**
   * This method initializes components according to *.jfd file
   */
  private void initComponents() {
    // Obtain references of all necessary components
    messageLbl = getLabel( "messageLbl" );
  }

  /**
   * Changes the displayable message of panel
   * @param message Message to show
   */
  public void setMessage( String message ) {
    messageLbl.setText( message );
  }
}
