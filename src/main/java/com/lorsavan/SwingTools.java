package com.lorsavan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class SwingTools {

	/**
	 * Runs the task at once when called on the Swing thread, else queues it there.
	 */
	public static void invokeOptimal(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	public static void centerWindow(Window window) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = window.getSize();
		window.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
	}

	/**
	 * Enables or disables the container and everything inside it.
	 */
	public static void setAllEnabled(Container container, boolean enabled) {
		container.setEnabled(enabled);
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				setAllEnabled((Container) child, enabled);
			} else {
				child.setEnabled(enabled);
			}
		}
	}
}
