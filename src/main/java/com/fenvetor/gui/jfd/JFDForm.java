package com.fenvetor.gui.jfd;

import javax.swing.JFrame;

/**
 * Base class for all forms using JFormDesigner form.
 *
 * @see com.fenvetor.gui.jfd.JFDComponent
 */
public class JFDForm extends JFDComponent {
    /**
     * Throws ClassCastException unless the form's root component is a JFrame.
     */
    @Override
    public JFrame getSelf() {
        return (JFrame)super.getSelf();
    }
}
