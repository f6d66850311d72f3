package com.fenvetor.panels;

import java.util.HashMap;
import java.util.Map;

/**
 * A command sent to a content panel: an ID the panel defines, with named parameters.
 */
public class PanelCommand {
	private int commandID;
	private Map<String, Object> params = new HashMap<String, Object>();

	public PanelCommand(int commandID) {
		this.commandID = commandID;
	}

	public PanelCommand(int commandID, String paramName, Object paramValue) {
		this(commandID);
		setParam(paramName, paramValue);
	}

	public int getCommandID() {
		return commandID;
	}

	public void setParam(String name, Object value) {
		params.put(name, value);
	}

	/** Returns null when the parameter is absent. */
	public Object getParam(String name) {
		return params.get(name);
	}
}
