/*
 * Builds relative and absolute file paths for downloaded tracks from templates containing
 * bracketed tags. Setters hold the templates, the extension, the download root and the subfolder
 * flag. The generate methods join the subfolder and filename templates with FilenameUtils.concat,
 * and replaceTags then substitutes track values and appends the extension. generateFullPath
 * prefixes downloadPath to the result. getDefault lazily creates and then reuses one shared
 * instance.
 */
package org.calmeza.panels.browser.options;

import com.lorsavan.StrUtils;

import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;
import org.calmeza.models.TrackInfo;

public class FilenameGenerator {
	private String downloadPath = "";
	private String filenameTpl = "";
	private String subdirTpl = "";
	private String extension = ".mp3";
	/**
	 * Created on the first getDefault call and returned from then on.
	 */
	private static FilenameGenerator defaultGenerator = null;
	private boolean addSubdirs = true;
	
	public FilenameGenerator() {
	}

	public static FilenameGenerator getDefault() {
		if (defaultGenerator == null) {
			defaultGenerator = new FilenameGenerator();
		}
		return defaultGenerator;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public String getFilenameTpl() {
		return filenameTpl;
	}

	public void setFilenameTpl(String filenameTpl) {
		this.filenameTpl = filenameTpl;
	}

	public String getSubdirTpl() {
		return subdirTpl;
	}

	public void setSubdirTpl(String subdirTpl) {
		// Any [artist] tag in a subfolder template resolves to the album artist instead.
		subdirTpl = subdirTpl.replace("[artist]", "[album_artist]");
		this.subdirTpl = subdirTpl;
	}

	/**
	 * Заменяет все символы из строки template на подчеркивание, если эти символы точно не могут быть использованы в имени файла
	 */
	private String cleanRestrictedChars(String template) {
		String restrictedChars = "\"*?<>|:";
		char[] arr = template.toCharArray();
		// Each listed character becomes an underscore, so "a:b?" turns into "a_b_".
		for (int i = 0; i < arr.length; i++) {
			if (restrictedChars.indexOf(arr[i]) >= 0) {
				arr[i] = '_';
			}
		}

		return new String(arr);
	}

	private String replaceTags(String template, TrackInfo track) {
		String result = template;
		// With a null track the template comes back unchanged and without the extension.
		if (track != null) {
			HashMap<String, String> map = new HashMap<String, String>();

			String artist = StrUtils.normalizeFilename(track.getArtist());
			map.put("[track]", StrUtils.normalizeFilename( track.getTitle() ) );
			map.put("[artist]", artist);
			// Positions are zero-padded to two digits, so 1 becomes "01" and 12 stays "12", while
			// 123 keeps all three digits.
			map.put("[pos]", String.format("%02d", track.getPosition()) );
			map.put("[year]", Integer.toString(track.getAlbumYear()) );
			map.put("[album]", StrUtils.normalizeFilename(track.getAlbumTitle()) );
			artist = StrUtils.normalizeFilename(track.getAlbumArtist());
			map.put("[album_artist]", artist);

			// The extension is appended once, after substitution, to the whole joined path, giving
			// for example "[album]/[track]" then "Best/Push It.mp3".
			result = StrUtils.replace(template, map) + extension;
		}

		return result;
	}

	public String generateFileName(TrackInfo track) {
		return replaceTags(filenameTpl, track);
	}

	public String generateFullPathRel(TrackInfo track) {
		String tpl = filenameTpl;

		if (addSubdirs) {
			// The filename template is placed inside the subfolder template before tags are
			// replaced, so one substitution pass covers both.
			tpl = FilenameUtils.concat(subdirTpl, tpl);
		}

		return replaceTags(tpl, track);
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		// A value without a leading dot gets one, so "mp3" becomes ".mp3". An empty string throws
		// at charAt(0).
		if (extension.charAt(0) != '.') {
			extension = "." + extension;
		}
		this.extension = extension;
	}

	public void setAddSubdirs(boolean bool) {
		this.addSubdirs = bool;
	}

	public boolean isAddSubdirs() {
		return this.addSubdirs;
	}

	public String generateFullPath(TrackInfo info) {
		return generateFullPath(info, addSubdirs);
	}

	public String generateFullPath(TrackInfo info, boolean addSubdir) {
		// The explicit flag overrides the addSubdirs field. Without subfolders only the file name
		// is produced.
		String relPath = addSubdir ? generateFullPathRel(info) : generateFileName(info);

		// The relative result is joined under downloadPath with FilenameUtils.concat.
		return FilenameUtils.concat( downloadPath, relPath );
	}
}
