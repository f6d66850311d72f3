/*
 * Options page for the download folder, the subfolder switch, and the subfolder and filename
 * templates, with a live preview of the relative path. The constructor fills the combo boxes with
 * preset templates and then attaches handlers. Every edit, whether a checkbox toggle, a combo
 * selection or typing in a combo editor, calls updateExample. updateExample copies the current
 * texts into a private FilenameGenerator and renders a fixed sample track into the label.
 * loadFromConfig and saveToConfig move values between the widgets and LocalConfig keys, rewriting
 * [artist] to [album_artist] in the subfolder template.
 */
package org.calmeza.panels.browser.options;

import com.fenvetor.config.LocalConfig;
import com.fenvetor.gui.dialogs.options.OptionsPagePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FilenameUtils;
import org.calmeza.models.ReleaseInfo;
import org.calmeza.models.TrackInfo;

public class BrowserOptionsPnl extends OptionsPagePanel {
	private JTextField downloadPathEd = null;
	private JButton browsePathBtn = null;
	private JCheckBox createSubdirsChk = null;
	private JComboBox subdirTplEd = null;
	private JComboBox filenameTplEd = null;
	private JLabel exampleLbl = null;
	private FilenameGenerator generator = new FilenameGenerator();
	private TrackInfo exampleTrack;
	
	public BrowserOptionsPnl() {
		super();

		initComponents();
		initHandlers();
	}

	private void initComponents() {
		// FilenameUtils.concat joins the presets with the system path separator, so the first
		// preset reads "[album_artist]/[year] - [album]" on Unix-like systems.
		String[] subdirTpls = { FilenameUtils.concat("[album_artist]", "[year] - [album]"),
								   FilenameUtils.concat("[album_artist]", "[album] ([year])"),
								   FilenameUtils.concat("[album_artist]", "[album]"),
								   "[year] - [album]",
								   "[album] ([year])",
								   "[album]"};
		String[] filenameTpls = { "[artist] - [pos] - [track]",
								   "[pos] - [artist] - [track]",
								   "[artist] - [track]",
								   "[pos] - [track]",
								   "[track]"};

		downloadPathEd = getTextField("downloadPathEd");
		browsePathBtn = getButton("browsePathBtn");
		createSubdirsChk = getCheckBox("createSubdirsChk");
		subdirTplEd = getComboBox("subdirTplEd");
		subdirTplEd.setModel(new DefaultComboBoxModel(subdirTpls));
		filenameTplEd = getComboBox("filenameTplEd");
		filenameTplEd.setModel(new DefaultComboBoxModel(filenameTpls));
		exampleLbl = getLabel("exampleLbl");

		// The sample track has to exist before any handler can call updateExample.
		initExampleTrack();
	}


	private void initHandlers() {
		createSubdirsChk.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The subfolder template is editable only while the box is ticked. The preview is
				// redrawn because the generator's addSubdirs flag changes with it.
				subdirTplEd.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
				updateExample();
			}}
		);

		// Set action for "browse path" button
		browsePathBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showSelectDirDlg();
			}
		});

		// Handlers for updating example line
		TemplateChangeHandler templateChangeHandler = new TemplateChangeHandler();
		filenameTplEd.addActionListener(templateChangeHandler);
		subdirTplEd.addActionListener(templateChangeHandler);

		// Add event listeners to editable combo-boxes
		JTextComponent tc = (JTextComponent) subdirTplEd.getEditor().getEditorComponent();
		tc.getDocument().addDocumentListener(templateChangeHandler);
		tc = (JTextComponent) filenameTplEd.getEditor().getEditorComponent();
		tc.getDocument().addDocumentListener(templateChangeHandler);

	}

	private void initExampleTrack() {
		// Position 1 shows as "01" in the preview through the generator's %02d formatting.
		exampleTrack = new TrackInfo("Push It", "Static-X", 1);
		ReleaseInfo info = new ReleaseInfo("Best", "Various Artists", 2003);
		// The track is attached to the release's track list, which links it to the release's album
		// data.
		exampleTrack.setParentList(info.getTrackList());
	}

	private void showSelectDirDlg() {
		// The chooser starts at the folder currently typed into the text field.
		File selectedFile = new File(downloadPathEd.getText());

		JFileChooser dlg = new JFileChooser();
		dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		dlg.setSelectedFile(selectedFile);

		int result = dlg.showOpenDialog(getSelf());
		if (result == JFileChooser.APPROVE_OPTION) {
			selectedFile = dlg.getSelectedFile();
			// Only a confirmed, non-null choice overwrites the field. Cancel leaves the field
			// unchanged.
			if (selectedFile != null) {
				downloadPathEd.setText(selectedFile.getAbsolutePath());
			}
		}
	}

	private void updateExample() {
		generator.setAddSubdirs(createSubdirsChk.isSelected());
		// Reads the editor text rather than the selected item, so text that is typed but not yet
		// committed is still previewed.
		generator.setFilenameTpl((String) filenameTplEd.getEditor().getItem());
		generator.setSubdirTpl((String) subdirTplEd.getEditor().getItem());

		exampleLbl.setText(generator.generateFullPathRel(exampleTrack));
	}

	@Override
	protected void loadFromConfig(LocalConfig cfg) {
		downloadPathEd.setText(cfg.getDownloadPath());
		// Subfolders are on when the key is absent.
		createSubdirsChk.setSelected(cfg.getBool("download.subdir.enabled", true));

		String str = cfg.get("download.subdir.tpl", FilenameUtils.concat("[album_artist]", "[year] - [album]") );
		// Stored subfolder templates have [artist] rewritten to [album_artist] before they are
		// shown. The same rewrite happens on save and in FilenameGenerator.setSubdirTpl.
		subdirTplEd.setSelectedItem( replaceRestrictedTags(str) );
		filenameTplEd.setSelectedItem( cfg.get("download.filename.tpl", "[artist] - [pos] - [track]") );

		updateExample();
	}

	@Override
	protected void saveToConfig(LocalConfig cfg) {
		cfg.setDownloadPath(downloadPathEd.getText());
		cfg.setBool("download.subdir.enabled", createSubdirsChk.isSelected());

		// Saves the combo's selected item, not the live editor text that updateExample previews.
		String str = replaceRestrictedTags((String)subdirTplEd.getSelectedItem());
		cfg.set("download.subdir.tpl", replaceRestrictedTags(str) );
		cfg.set("download.filename.tpl", (String)filenameTplEd.getSelectedItem());
	}

	private String replaceRestrictedTags(String s) {
		return s.replace("[artist]", "[album_artist]");
	}

	private class TemplateChangeHandler implements ActionListener, DocumentListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			updateExample();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {}

		@Override
		public void insertUpdate(DocumentEvent e) {
			updateExample();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			updateExample();
		}
		
	}

}
