package com.fenvetor.gui.dialogs.options;

import com.fenvetor.config.LocalConfig;
import com.fenvetor.gui.jfd.JFDPanel;

/**
 * The one page of the options dialog.
 * This is base abstract class for all pages.
 *
 */
public abstract class OptionsPagePanel extends JFDPanel{

	/**
	 * Subclasses need a public no-argument constructor, because OptionsManager creates pages with
	 * Class.newInstance.
	 */
	public OptionsPagePanel(){
		super();
	}

	/**
	 * This method loads page data from configuration.
	 * 
	 * @param cfg application configuration to load the settings from.
	 */
	protected abstract void loadFromConfig(LocalConfig cfg);

	/**
	 * This method saves page data to configuration.
	 * 
	 * @param cfg application configuration to save the settings into.
	 */
	protected abstract void saveToConfig(LocalConfig cfg);
}
