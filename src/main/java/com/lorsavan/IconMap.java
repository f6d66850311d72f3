/*
 * Keeps icons keyed by a string id and loads them from classpath resources through
 * ResourceLoader.loadResImageIcon. Icons are added one at a time by a path relative to the base
 * path, or all at once from a properties file whose values are paths relative to that file's
 * folder. Lookups by an unknown id return null.
 */
package com.lorsavan;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.io.FilenameUtils;

public class IconMap {
	
	private Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();
	private String basePath = "";
	
	public IconMap() {
		this("");
	}

	public IconMap(String basePath) {
		// An empty base path is left as it is because trSlash reads the last character and would
		// fail on an empty string.
		if (!basePath.equals("")) {
			this.basePath = StrUtils.trSlash(basePath);
		}
	}
	
	public void loadIconRel(String id, String iconResName) {
		try {
			icons.put(id ,ResourceLoader.loadResImageIcon(basePath + iconResName));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void loadIconsFileRes(String iconsFileName) throws IOException {
		// Clear current list.
		clear();
		// Load set of source icons keys and file names.
		Properties props = new Properties();
		InputStream is = getClass().getClassLoader().getResourceAsStream(iconsFileName);
		if (is == null) throw new IOException("Skin icons file is not found: " + iconsFileName);
		try {
			props.load(is);
		} finally {
			is.close();
		}
		
		// Load images itself.
		String skinFilePath = FilenameUtils.getPath(iconsFileName);
		Set keys = props.keySet();
		for (Object aKey : keys) {
			String iconPath = props.getProperty((String)aKey);
			icons.put((String)aKey, ResourceLoader.loadResImageIcon(skinFilePath + iconPath));
		}
	}
	
	public Icon getIcon(String id) {
		return icons.containsKey(id) ? icons.get(id) : null;
	}
	
	public Image getImage(String id) {
		return icons.containsKey(id) ? icons.get(id).getImage() : null;
	}
	
	public void clear() {
		icons.clear();
	}

}
