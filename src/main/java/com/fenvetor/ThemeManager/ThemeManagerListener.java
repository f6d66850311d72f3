/*
 * Callback for objects told after ThemeManager installs a new theme.
 */
package com.fenvetor.ThemeManager;

import java.util.EventListener;

public interface ThemeManagerListener extends EventListener {
	public void themeChanged(ThemeManagerEvent evt);
}
