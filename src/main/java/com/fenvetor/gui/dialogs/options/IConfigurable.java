package com.fenvetor.gui.dialogs.options;

import com.fenvetor.config.LocalConfig;

/**
 * Interface for objects that react to configuration changes.
 */
public interface IConfigurable{
	/**
	 * Called when configuration parameters have been changed.
	 * 
	 * @param cfg Reference to current configuration.
	 */
	public void configUpdated(LocalConfig cfg);
}
