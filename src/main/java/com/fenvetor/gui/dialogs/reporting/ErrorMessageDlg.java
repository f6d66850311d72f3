package com.fenvetor.gui.dialogs.reporting;

import com.fenvetor.FenveTor;
import com.fenvetor.gui.jfd.JFDDialog;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextPane;

import org.jdesktop.swingx.JXImagePanel;

/**
 * This small dialog using to inform user about some errors. This dialog
 * will be opened modally. 
 *
 */
public class ErrorMessageDlg extends JFDDialog{
	private JTextPane descriptionTxt	= null;
	private JLabel messageLbl			= null;
	
	private JXImagePanel imagePnl		= null;

	public ErrorMessageDlg(){
		initComponents();
	}

	private void initComponents(){
		messageLbl					= getLabel("messageLbl");
		descriptionTxt				= getTextPane("descriptionTxt");
		// The component named imagePnl must be a JXImagePanel, or this cast throws
		// ClassCastException.
		imagePnl					= (JXImagePanel)getComponent("imagePnl");
		JButton okBtn				= getButton("okBtn");
		setDefaultButton(okBtn);

		setCloseOnEscape(true);
		// The warning image is set once, at construction.
		imagePnl.setImage(FenveTor.getSkinIcons().getImage("warning.big"));
	}

	protected void onOkBtnClicked(){
		closeDialog();
	}

	/**
	 * This method sets message of this dialog box
	 */
	public void setMsgText(String msg){
		messageLbl.setText(msg);
	}

	/**
	 * This method sets description of this dialog box.
	 * <p/>
	 * Typically description is used for exceptions. You can print out
	 * {@link Exception#toString()} or even exception stack trace.
	 *
	 * @param desc text of the description.
	 */
	public void setDescText(String desc){
		// %s formats a null description as the text "null" instead of failing.
		descriptionTxt.setText(String.format("%s", desc));
	}

	/**
	 * This method executes this dialog modally.
	 * @return This method always return <code>true</code>.
	 */
	public boolean executeModal(){
		getSelf().setModal(true);
		// Modal, so this blocks until the dialog closes. The result is true however it was closed.
		getSelf().setVisible(true);
		return true;
	}
}
