/*
 * Stand-in for the form designer's runtime (not served by any registry). A form file is a
 * java.beans XML document (XMLDecoder) whose first object is the root component. After it,
 * <void property="owner"> (this creator) holds <void method="bind"> calls that declare event
 * handlers: the component (idref), the listener interface, optionally the one listener method
 * that triggers, and the name of the target's handler method (any visibility, with or without
 * the event parameter). They come after the components, so no handler fires while properties
 * are set.
 */
package com.jformdesigner.runtime;

import com.jformdesigner.model.FormModel;

import java.awt.Component;
import java.awt.Container;
import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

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

public class FormCreator {
	private final FormModel model;
	private Object target;
	private final Map<String, Component> components = new HashMap<String, Component>();

	public FormCreator(FormModel model) {
		this.model = model;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	/** Builds the component tree and returns its root. */
	public Component create() throws Exception {
		final Exception[] failure = new Exception[1];
		XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(model.getContent()), this,
				new ExceptionListener() {
					public void exceptionThrown(Exception e) {
						if (failure[0] == null) failure[0] = e;
					}
				});
		Component root;
		try {
			root = (Component) decoder.readObject();
		} finally {
			decoder.close();
		}
		if (failure[0] != null) {
			throw failure[0];
		}
		collect(root);
		return root;
	}

	private void collect(Component comp) {
		if (comp.getName() != null && !components.containsKey(comp.getName())) {
			components.put(comp.getName(), comp);
		}
		if (comp instanceof JMenu) {
			collect(((JMenu) comp).getPopupMenu());
		}
		if (comp instanceof Container) {
			for (Component child : ((Container) comp).getComponents()) {
				collect(child);
			}
		}
	}

	/** Calls the handler on every event of the listener. */
	public void bind(Object source, String listenerType, String handler) throws Exception {
		bind(source, listenerType, null, handler);
	}

	/** Calls the handler when the listener method of that name is called. */
	public void bind(Object source, String listenerType, final String listenerMethod, String handler)
			throws Exception {
		Class<?> type = Class.forName(listenerType);
		final Method method = findHandler(target.getClass(), handler);
		method.setAccessible(true);
		Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method called, Object[] args) throws Throwable {
						if (called.getDeclaringClass() == Object.class) {
							if (called.getName().equals("equals")) return proxy == args[0];
							if (called.getName().equals("hashCode")) return System.identityHashCode(proxy);
							return "handler " + method.getName();
						}
						if (listenerMethod == null || listenerMethod.equals(called.getName())) {
							try {
								method.invoke(target, method.getParameterTypes().length == 0 ? new Object[0] : args);
							} catch (InvocationTargetException e) {
								throw e.getCause();
							}
						}
						return null;
					}
				});
		source.getClass().getMethod("add" + type.getSimpleName(), type).invoke(source, listener);
	}

	private static Method findHandler(Class<?> cls, String name) throws NoSuchMethodException {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length <= 1) {
					return m;
				}
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + name);
	}

	public Component getComponent(String name) {
		return components.get(name);
	}

	public JProgressBar getProgressBar(String name) { return (JProgressBar) getComponent(name); }
	public JPanel getPanel(String name) { return (JPanel) getComponent(name); }
	public JTextField getTextField(String name) { return (JTextField) getComponent(name); }
	public JTextPane getTextPane(String name) { return (JTextPane) getComponent(name); }
	public JTextArea getTextArea(String name) { return (JTextArea) getComponent(name); }
	public JPasswordField getPasswordField(String name) { return (JPasswordField) getComponent(name); }
	public JLabel getLabel(String name) { return (JLabel) getComponent(name); }
	public JCheckBox getCheckBox(String name) { return (JCheckBox) getComponent(name); }
	public JButton getButton(String name) { return (JButton) getComponent(name); }
	public JRadioButton getRadioButton(String name) { return (JRadioButton) getComponent(name); }
	public JToggleButton getToggleButton(String name) { return (JToggleButton) getComponent(name); }
	public JToolBar getToolBar(String name) { return (JToolBar) getComponent(name); }
	public JComboBox getComboBox(String name) { return (JComboBox) getComponent(name); }
	public JScrollPane getScrollPane(String name) { return (JScrollPane) getComponent(name); }
	public JSplitPane getSplitPane(String name) { return (JSplitPane) getComponent(name); }
	public JList getList(String name) { return (JList) getComponent(name); }
	public JTabbedPane getTabbedPane(String name) { return (JTabbedPane) getComponent(name); }
	public JMenuItem getMenuItem(String name) { return (JMenuItem) getComponent(name); }
	public JMenu getMenu(String name) { return (JMenu) getComponent(name); }
	public JPopupMenu getPopupMenu(String name) { return (JPopupMenu) getComponent(name); }
	public JSlider getSlider(String name) { return (JSlider) getComponent(name); }
}
