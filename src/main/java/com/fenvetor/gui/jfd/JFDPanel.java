package com.fenvetor.gui.jfd;

import javax.swing.JPanel;

/**
 * Base class for all panels using JFormDesigner.
 *
 * An implementation of the panels based on JPanel components
 * designed in JFormDesigner.
 *
 * @see com.fenvetor.gui.jfd.JFDComponent
 */
public class JFDPanel extends JFDComponent {
    /**
     * Throws ClassCastException unless the form's root component is a JPanel.
     */
    @Override
    public JPanel getSelf() {
        return (JPanel)super.getSelf();
    }
}
