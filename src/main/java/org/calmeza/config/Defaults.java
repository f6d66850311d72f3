/*
 * Seeds a local config with download defaults: subfolders on, a folder path of album artist, then
 * year and album, and file names built from bracketed tags.
 */
package org.calmeza.config;

import com.fenvetor.config.LocalConfig;

import org.apache.commons.io.FilenameUtils;

public class Defaults {

	public static void initDefaults(LocalConfig c) {

        c.setBool("download.subdir.enabled", true);
        c.set("download.subdir.tpl", FilenameUtils.concat("[album_artist]", "[year] - [album]"));
        c.set("download.filename.tpl", "[artist] - [pos] - [track]");
		
	}

}
