/*
 * Static helpers that build a plain-text error report and show it to the user. getReportText
 * clears one shared ReportInfo and writes an error section with the stack trace. Unless only the
 * trace is wanted, it then adds an application section from the registered appender and a system
 * section from JVM properties. Because the builder is shared, report building is synchronized.
 * launch runs a start-up routine; if it throws an Exception, it shows a fatal-error dialog that
 * can copy the full report to the clipboard. The appender, dialog caption and console logging are
 * configured through static setters.
 */
package com.fenvetor.reporterr;

import com.fenvetor.FenveTor;
import com.fenvetor.reporterr.dialog.ReportErrDlg;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ReportErr {
	private static IReportAppender appender = null;
	/**
	 * One builder reused for every report. getReportText clears it first and returns a String copy
	 * of the finished text.
	 */
	private static ReportInfo info = new ReportInfo();
	private static String dlgCaption = "";
	private static boolean logToOutput = false;

	/**
	 * Glue separates lines, for example "\n" or "<br/>". Each frame is indented four spaces, and
	 * only the given throwable's own frames are written, not its causes.
	 */
	private static void appendStackTrace(StringBuilder b, Throwable ex, String glue) {
		b.append(ex.getClass().getName());
		b.append(": ");
		b.append(ex.getMessage());
		b.append(glue);
		for (StackTraceElement elem : ex.getStackTrace()) {
			b.append("    ");
			b.append(elem.toString());
			b.append(glue);
		}
	}
	
	public static String getStackTrace(Throwable ex, String glue) {
		StringBuilder b = new StringBuilder();
		appendStackTrace(b, ex, glue);
		return b.toString();
	}
	
	/**
	 * A missing property is recorded as "[null]" so every row still appears.
	 */
	private static void addSysParam(String paramName, String title) {
		String value = System.getProperty(paramName);
		if (value == null)
			value = "[null]";
		info.addParam(title, value);
	}
	
	private static void fillSystemInfo() {
		addSysParam("os.arch", "OS architecture");
		addSysParam("os.name", "OS name");
		addSysParam("os.version", "OS version");
		addSysParam("java.runtime.name", "Java runtime");
		addSysParam("java.runtime.version", "Java runtime version");
		addSysParam("java.specification.name", "Java specification name");
		addSysParam("java.specification.vendor", "Java specification vendor");
		addSysParam("java.specification.version", "Java specification version");
		addSysParam("java.version", "Java version");
		addSysParam("java.vm.info", "VM info");
		addSysParam("java.vm.name", "VM name");
		addSysParam("java.vm.specification.name", "VM specification name");
		addSysParam("java.vm.specification.vendor", "VM specification vendor");
		addSysParam("java.vm.specification.version", "VM specification version");
		addSysParam("java.vm.vendor", "VM vendor");
		addSysParam("java.vm.version", "VM version");
		addSysParam("sun.arch.data.model", "Data model");
		addSysParam("sun.boot.class.path", "Boot classpath");
		addSysParam("sun.boot.library.path", "Boot library path");
	}
	
	public static String getReportText(Throwable ex) {
		return getReportText(ex, false);
	}
	
	/**
	 * Synchronized because every call clears and refills the shared info builder.
	 */
	public static synchronized String getReportText(Throwable ex, boolean stackTraceOnly) {
		info.clear();
		info.addSection("Error Info");
		info.addStackTrace(ex);
		if (!stackTraceOnly) {
			if (appender != null) {
				// Exceptions from the appender are swallowed, so a failing appender cannot stop
				// the report. The section header remains even if the appender adds nothing.
				try {
					info.addSection("Application Info");
					appender.appendInfo(info);
				} catch (Exception e) {
				}
			}
			info.addSection("System Info");
			fillSystemInfo();
		}
		return info.toString();
	}
	
	/**
	 * The stack trace is printed at once when console logging is on. The dialog itself runs
	 * directly if already on the event thread, otherwise it is queued there.
	 */
	public static synchronized void showReportDialog(final Throwable ex) {
		Runnable method = new Runnable() {
			@Override
			public void run() {
				ReportErrDlg dlg = new ReportErrDlg();
				dlg.setCaptionText(dlgCaption);
				dlg.setReportText(getReportText(ex));
				dlg.show();
			}
		};
		if (logToOutput)
			ex.printStackTrace();
		if (SwingUtilities.isEventDispatchThread()) {
			method.run();
		} else {
			SwingUtilities.invokeLater(method);
		}
	}

	public static void setAppender(IReportAppender infoAppender) {
		appender = infoAppender;
	}

	public static void showExceptionErrorDialog(Throwable ex) {
		// Uses "<br/>" as the glue so the trace is laid out as markup lines in the error box.
		String message = "Unexpected error: <br/>" + getStackTrace(ex, "<br/>");
		FenveTor.showErrorBox("Unhandled exception", message);
	}

	public static void setDialogCaption(String s) {
		dlgCaption = s;
	}

	public static void setLogToOutput(boolean value) {
		logToOutput = value;
	}
	
	/**
	 * Only Exception is caught; Errors thrown by the routine still propagate.
	 */
	public static void launch(Runnable method) {
		try {
			method.run();
		} catch(Exception ex) {
			ex.printStackTrace();
			showFatalErrorDialog(ex);
			System.out.print("Abnormal application exit.\n");
		}
	}
	
	/**
	 * Both texts are built before queuing. The dialog shows just the stack trace, while the
	 * clipboard receives the full report with application and system info.
	 */
	private static void showFatalErrorDialog(Throwable ex) {
		String text = "Application failed to start due to fatal error.\n" +
				"You can help us to solve the problem by sending following information to our support team:\n";
		text += getReportText(ex, true);
		String fullInfo = getReportText(ex);
		FatalErrorDialog method = new FatalErrorDialog(text, fullInfo);
		SwingUtilities.invokeLater(method);
	}

	private static class FatalErrorDialog implements Runnable {
		private String message = "";
		private String fullInfo = "";
		
		public FatalErrorDialog(String message, String fullInfo) {
			this.message = message;
			this.fullInfo = fullInfo;
		}
		
		@Override
		public void run() {
			Copier copier = new Copier();
			Object[] options = { "Copy to clipboard", "Cancel" };
			int n = JOptionPane.showOptionDialog(
					null, message,
					"Fatal Error", JOptionPane.YES_NO_OPTION, 
					JOptionPane.ERROR_MESSAGE, null, options, options[0]);
			// With custom options, the return value is the chosen button's index, so YES_OPTION
			// (0) is "Copy to clipboard".
			if (n == JOptionPane.YES_OPTION) {
	        StringSelection stringSelection = new StringSelection(fullInfo);
	        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	        clipboard.setContents(stringSelection, copier);

			}
		}
	}
	
	/**
	 * No-op owner that setContents requires. Losing clipboard ownership needs no action.
	 */
	private static class Copier implements ClipboardOwner {
		public void lostOwnership(Clipboard clipboard, Transferable contents) {}
	}
}
