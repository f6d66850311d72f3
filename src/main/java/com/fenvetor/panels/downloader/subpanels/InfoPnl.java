/*
 * Shows the details of one download entity in a set of labels and text fields: title, target path,
 * state with error text and icon, speed, size progress and date. showDownloadInfo stores the
 * entity and renders it. updateDownloadInfo re-renders the stored entity, or fills every field
 * with "-" when none is stored. The error-text helpers read the stored infoEntity rather than a
 * parameter, so setState depends on infoEntity being the entity being shown. HTTP error messages
 * and skin icons are optional and injected through setters. Without them, the entity's own error
 * text is used and the state icon is left untouched.
 */
package com.fenvetor.panels.downloader.subpanels;

import com.lorsavan.IconMap;
import com.lorsavan.StrUtils;
import com.fenvetor.config.HttpErrorMessages;
import com.fenvetor.gui.jfd.JFDPanel;
import com.fenvetor.panels.downloader.DownloaderPanel;
import com.fenvetor.panels.downloader.data.DownloaderModel;
import com.fenvetor.service.requester.DownloadRequest;

import java.text.DateFormat;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.selvovia.download.Download;
import net.selvovia.manager.model.DownloadEntity;
import net.selvovia.manager.model.DownloadInfo;

public class InfoPnl extends JFDPanel {
	/**
	 * Placeholder shown for any value that is empty, zero or unknown.
	 */
	private static final String NO_INFO = "-";
	private JLabel sizeLbl;
	private JLabel speedLbl;
	private JLabel dateLbl;
	private JLabel stateLbl;
	private JTextField pathEd;
	private JTextField titleEd;
	/**
	 * Null means nothing is selected, and updateDownloadInfo then shows placeholders everywhere.
	 */
	private DownloadEntity infoEntity = null;
	/**
	 * Optional. While null, setState never touches the state label's icon.
	 */
	private IconMap skinIcons = null;
	/**
	 * Optional lookup from HTTP status code to message. While null, getHttpError always returns
	 * its default text.
	 */
	private HttpErrorMessages httpErrors = null;
	
	public InfoPnl(){
		initComponents();
	}
	
	private void initComponents() {
		sizeLbl = getLabel("sizeLbl");
		speedLbl = getLabel("speedLbl");
		dateLbl = getLabel("dateLbl");
		stateLbl = getLabel("stateLbl");
		pathEd = getTextField("pathEd");
		titleEd = getTextField("titleEd");
	}
	
	public void setHttpErrorMessages(HttpErrorMessages errorMessages) {
		httpErrors = errorMessages;
	}
	
	public void showDownloadInfo(DownloadEntity entity) {
		infoEntity = entity;
		updateDownloadInfo();
	}
	
	public DownloadEntity getShowedEntity() {
		return infoEntity;
	}
	
	/**
	 * Re-reads every field of the stored entity, so it can be called repeatedly to refresh values
	 * that change during a download.
	 */
	public void updateDownloadInfo() {
		if (infoEntity == null)
			showEmptyInfo();
		else
			showEntityInfo(infoEntity);
	}
	
	private void showEntityInfo(DownloadEntity entity) {
		titleEd.setText(entity.getTitle());
		setPath(entity.getTargetPath());
		setState(entity.getState());
		setSpeed(entity.getSpeed());
		setSize(entity.getDownloadedSize(), entity.getSize());
		setDate(entity.getDate());
	}
	
	private void setPath(String targetPath) {
		// Expects a non-null path. A blank or whitespace-only path is shown as "-".
		if (targetPath.trim().equals(""))
			targetPath = NO_INFO;
		pathEd.setText(targetPath);
		// Resetting the preferred size to null lets Swing recompute it from the new text, so
		// layout follows the path length.
		pathEd.setPreferredSize(null);
	}
	
	/**
	 * If the map has an entry for the code (say 404), that text is returned. Otherwise, or with no
	 * map, the caller's default is returned.
	 */
	private String getHttpError(int httpStatusCode, String defaultText) {
		if (httpErrors != null && httpErrors.containsKey(httpStatusCode))
			return httpErrors.get(httpStatusCode);
		else 
			return defaultText;
	}
	
	/**
	 * Reads infoEntity for the target path and the fallback text, so it must be called only while
	 * an entity is stored. Codes not listed fall through to the entity's own error text.
	 */
	private String getErrorText(int errorCode) {
		String errorText;
		switch (errorCode) {
		case Download.ERR_FILE_CREATE:
			errorText = "Failed to create target file: " + infoEntity.getTargetPath();
			break;
		case Download.ERR_BAD_RESPONSE:
			// An HTTP-specific message is only possible when the entity carries a status code. It
			// falls back to the entity's error text when the code is not in the map.
			if (infoEntity instanceof DownloadInfo) {
				errorText = getHttpError(((DownloadInfo)infoEntity).getHttpStatusCode(), infoEntity.getErrorText());
			} else {
				errorText = "Bad response.";
			}
			break;
		case Download.ERR_BAD_PROTOCOL:
			errorText = "Bad protocol.";
			break;
		case Download.ERR_BAD_URL:
			errorText = "Bad url.";
			break;
		case Download.ERR_CONTENT_RANGE_EXPECTED:
			errorText = "There's no Content-Range header in Partial Content response.";
			break;
		case Download.ERR_BAD_CONTENT_RANGE:
			errorText = "Wrong content range received.";
			break;
		case Download.ERR_NEED_PROXY_AUTH:
			errorText = "Proxy authentication required. Please check connection settings.";
			break;
		case Download.ERR_CONN_TIMEOUT:
			errorText = "Connection failed. Possibly target server is busy or under maintenance. Please, try back later.";
			break;
		// Three network-level failures share one generic connectivity message.
		case Download.ERR_NO_ROUTE_TO_HOST:
		case Download.ERR_UNKNOWN_HOST_IP:
		case Download.ERR_SOCKET_ERROR:
			errorText = "Connection failed. Please, check your internet connection.";
			break;
		case Download.ERR_SOCKET_TIMEOUT:
			errorText = "Socket timeout.";
			break;
		case Download.ERR_FILE_NOT_FOUND:
			errorText = "File not found on server.";
			break;
		default:
			errorText = infoEntity.getErrorText();
			break;
		}
		return errorText;
	}
	
	/**
	 * In the error state, a DownloadInfo gets " #<code>: <text>" with text translated by
	 * getErrorText. A DownloadRequest gets its own untranslated error text. Any other entity type
	 * shows only the state string.
	 */
	private void setState(int state) {
		String stateStr = DownloaderModel.getStateStr(state);
		if (state == DownloadEntity.STATE_ERROR) {
			if (infoEntity instanceof DownloadInfo) {
				DownloadInfo ent = (DownloadInfo)infoEntity;
				stateStr += String.format(" #%d: %s", ent.getErrorCode(), getErrorText(ent.getErrorCode()));
			} else 	if (infoEntity instanceof DownloadRequest) {
				DownloadRequest req = (DownloadRequest)infoEntity;
				stateStr += String.format(" #%d: %s", req.getErrorCode(), req.getErrorText());
			}
		}
		stateLbl.setText(stateStr);
		if (skinIcons != null) {
			// Containers and single items use different state-to-icon mappings.
			if (infoEntity.isContainer()) {
				stateLbl.setIcon(skinIcons.getIcon(DownloaderPanel.groupStateToIconID(state)));
			} else {
				stateLbl.setIcon(skinIcons.getIcon(DownloaderPanel.itemStateToIconID(state)));
			}
		}
	}
	
	private void setSpeed(long speed) {
		String s;
		// Only exactly zero counts as "no speed". Any other value goes to the scaling formatter.
		if (speed == 0)
			s = NO_INFO;
		else
			s = StrUtils.getScaledSpeedStr(speed, 1);
		speedLbl.setText(s);
	}
	
	private void setSize(long downloadedSize, long size) {
		String s;
		// "-" appears only when both values are non-positive. For example, downloaded 0 and size
		// -1 gives "-", while downloaded 512 and size -1 formats both values.
		if ((downloadedSize <= 0) && (size <= 0)) {
			s = NO_INFO;
		} else {
			s = String.format("%s / %s", 
					StrUtils.getScaledSizeStr(downloadedSize, 2),
					StrUtils.getScaledSizeStr(size, 2));
		}
		sizeLbl.setText(s);
	}
	
	private void setDate(long date) {
		String text;
		// Dates at or below zero are treated as unknown.
		if (date > 0)
			text = StrUtils.formatDateLocal(DateFormat.MEDIUM, DateFormat.MEDIUM, date);
		else 
			text = NO_INFO;
		dateLbl.setText(text);
	}
	
	private void showEmptyInfo() {
		titleEd.setText(NO_INFO);
		pathEd.setText(NO_INFO);
		stateLbl.setText(NO_INFO);
		// Clears the icon too, so a previous entity's state icon does not linger.
		stateLbl.setIcon(null);
		sizeLbl.setText(NO_INFO);
		dateLbl.setText(NO_INFO);
		speedLbl.setText(NO_INFO);
	}

	public void setSkinIcons(IconMap iconMap) {
		skinIcons = iconMap;
	}
	
}
