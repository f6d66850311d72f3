/*
 * Callback that adds application-specific details to an error report.
 */
package com.fenvetor.reporterr;

public interface IReportAppender {
	public void appendInfo(IReportInfo info);
}
