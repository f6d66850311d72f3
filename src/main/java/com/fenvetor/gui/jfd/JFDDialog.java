package com.fenvetor.gui.jfd;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Base class for all dialogs created on a JFD component
 * basis.
 *
 * Inherit from this class in order to create a Swing dialog.
 * JFormDesigner is recommended. Provides basic features
 * such as closing on escape. Can be a modal dialog
 * (with OK, Cancel, etc buttons) and non-modal dialogs.
 *
 * @see #getSelf()
 * @see com.fenvetor.gui.jfd.JFDComponent
 */
public class JFDDialog extends JFDComponent {
    /**
     * Throws ClassCastException unless the form's root component is a JDialog.
     */
    @Override
    public JDialog getSelf() {
        return (JDialog)super.getSelf();
    }

    protected void setDefaultButton(JButton btn) {
        getSelf().getRootPane().setDefaultButton(btn);
    }

    /**
     * Hides the dialog before disposing of it, so the close looks the same whether it comes from a
     * button or from Escape.
     */
    protected void closeDialog() {
        getSelf().setVisible(false);
        getSelf().dispose();
    }

    // escape handling
    private final String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";

    private Action escapeAction = null;

    /**
     * Created once and reused, so enabling Escape repeatedly maps the key to the same action
     * instance.
     */
    private Action getEscapeCloseAction() {
        if (escapeAction == null) {
            escapeAction =
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        closeDialog();
                    }
                };
        }
        return escapeAction;
    }

    /**
     * The binding sits on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape fires
     * whichever child has focus. Disabling removes only the action; the keystroke entry stays and
     * resolves to nothing.
     */
    public void setCloseOnEscape(boolean value) {
        JRootPane rootPane = getSelf().getRootPane();
        if (value) {
            int noModifiers = 0;
            // false binds the key press, not its release.
            KeyStroke escapeKey =
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, noModifiers,
                                       false);
            InputMap inputMap =
                rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            inputMap.put(escapeKey, CANCEL_ACTION_KEY);
            rootPane.getActionMap().put(CANCEL_ACTION_KEY,
                                        getEscapeCloseAction());
        } else {
            rootPane.getActionMap().remove(CANCEL_ACTION_KEY);
        }
    }

}
