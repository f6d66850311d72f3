package com.fenvetor.gui.dialogs;

/**
 * The dialog type interface.
 *
 */
public interface IDialog{
    /**
     * Shows dialog
     *
     * @return command id
     */
    public int showDialog();
}
