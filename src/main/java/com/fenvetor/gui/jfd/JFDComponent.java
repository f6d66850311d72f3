package com.fenvetor.gui.jfd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * An external Swing form model class loaded from a
 * JFormDesigner form model file.
 * 
 * @see com.fenvetor.gui.jfd.JFDDialog
 */
public class JFDComponent {
    private FormCreator formCreator = null;
    private FormModel formModel = null;

    protected Component component = null;

    /**
     * Runs inside the superclass constructor, before any subclass field initializer, so subclass
     * fields given an initial value are assigned only after the form already exists. A form that
     * fails to load ends construction with a RuntimeException.
     */
    public JFDComponent() throws RuntimeException {
        String resPath = this.getComponentResourceName();
        component = this.createComponent(resPath);
        if (component == null) {
            throw new RuntimeException("Component file '" + resPath + "' is not found.");
        }
    }

    /**
     * Builds the path of the form file named after the child class.
     * 
     * @return the path of the JFD resource
     */
    private String getComponentResourceName() {
        // Example: class com.x.MainFrm gives com/x/MainFrm.jfd on a system whose separator is '/'.
        // Here the name only appears in the error message.
        return this.getClass().getName().replace(".", File.separator) + ".jfd";
    }

    /**
     * Creates actual Swing form component from the JFD data.
     * @param jfdPath path to the JFD resource
     *
     * @return The created component or <code>null</code> on failure
     */
    private Component createComponent(String jfdPath) {
        try {
            String name = this.getClass().getSimpleName();
            // A relative resource name resolves against the class's own package, so the .jfd file
            // must sit beside the runtime subclass under its simple name. A missing file or a load
            // error ends in the catch block and yields null.
            InputStream is = this.getClass().getResourceAsStream(name + ".jfd");
            formModel = FormLoader.load(is);
            formCreator = new FormCreator(formModel);
            // Makes this instance the target for event handlers declared in the form.
            formCreator.setTarget(this);
            return formCreator.create();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected FormCreator getFormCreator() {
        return formCreator;
    }

    /**
     * Every lookup below goes by the component name given in the form; formCreator is set whenever
     * the constructor completed.
     */
    protected JProgressBar getProgressBar(String name) {
        return formCreator.getProgressBar(name);
    }

    protected JPanel getPanel(String name) {
        return formCreator.getPanel(name);
    }

    protected JTextField getTextField(String name) {
        return formCreator.getTextField(name);
    }

    protected JTextPane getTextPane(String name) {
        return formCreator.getTextPane(name);
    }

    protected JTextArea getTextArea(String name) {
        return formCreator.getTextArea(name);
    }

    protected JPasswordField getPasswordField(String name) {
        return formCreator.getPasswordField(name);
    }

    protected JLabel getLabel(String name) {
        return formCreator.getLabel(name);
    }

    protected JCheckBox getCheckBox(String name) {
        return formCreator.getCheckBox(name);
    }

    protected JButton getButton(String name) {
        return formCreator.getButton(name);
    }

    protected JRadioButton getRadioButton(String name) {
        return formCreator.getRadioButton(name);
    }

    protected JToggleButton getToggleButton(String name) {
        return formCreator.getToggleButton(name);
    }

    protected JToolBar getToolBar(String name) {
        return formCreator.getToolBar(name);
    }

    protected Component getComponent(String name) {
        return formCreator.getComponent(name);
    }

    protected JComboBox getComboBox(String name) {
        return formCreator.getComboBox(name);
    }

    protected JScrollPane getScrollPane(String name) {
        return formCreator.getScrollPane(name);
    }

    protected JSplitPane getSplitPane(String name) {
        return formCreator.getSplitPane(name);
    }

    protected JList getList(String name) {
        return formCreator.getList(name);
    }

    protected JTabbedPane getTabbedPane(String name) {
        return formCreator.getTabbedPane(name);
    }

    protected JMenuItem getMenuItem(String name) {
        return formCreator.getMenuItem(name);
    }

    protected JMenu getMenu(String name) {
        return formCreator.getMenu(name);
    }

    protected JPopupMenu getPopupMenu(String name) {
        return formCreator.getPopupMenu(name);
    }

    protected JSlider getSlider(String name) {
        return formCreator.getSlider(name);
    }

    /**
     * Always returns null.
     */
    protected Action getAction(String name) {
        return null;
    }

    /**
     * Returns the main component (for a form it is a JFrame, for a panel
     * it is a JPanel, for a dialog it is a JDialog, and so on).
     *
     * @return the root component of the JFD form, never <code>null</code>
     */
    public Component getSelf() {
        // Never null once construction returned, since the constructor throws otherwise.
        return component;
    }

    /**
     * Shows the component on the screen.
     */
    public void show() {
        component.setVisible(true);
    }

    /**
     * Hides the component on the screen.
     */
    public void hide() {
        component.setVisible(false);
    }
}
