package com.fenvetor.gui.jfd;

import javax.swing.JToolBar;

/**
 * Base class for all JToolBars which are created using JFormDesigner.
 *
 * Use it in order to create a new toolbar pane component that will
 * have root component of the type JToolBar within.
 *
 * @see com.fenvetor.gui.jfd.JFDComponent
 */
public class JFDToolbar extends JFDComponent {
    /**
     * Throws ClassCastException unless the form's root component is a JToolBar.
     */
    @Override
    public JToolBar getSelf() {
        return (JToolBar)super.getSelf();
    }
}
