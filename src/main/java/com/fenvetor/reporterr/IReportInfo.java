/*
 * Sink for building a text error report from text, sections, parameters and traces.
 */
package com.fenvetor.reporterr;

public interface IReportInfo {
	public void addText(String text);
	public void addSection(String title);
	public void addParam(String title, String value);
	public void addStackTrace(Throwable ex);
	public void newLine();
}
