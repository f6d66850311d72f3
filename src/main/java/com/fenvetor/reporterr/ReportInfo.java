/*
 * Accumulates report text in a StringBuilder. Sections appear as "===== title =====" lines and
 * parameters as "title: value" lines. Stack traces use the same layout as ReportErr's, with
 * newline separators. Nothing is escaped. clear swaps in a fresh builder, so text from earlier
 * reports never carries over.
 */
package com.fenvetor.reporterr;

class ReportInfo implements IReportInfo {
	private StringBuilder builder = new StringBuilder();
	
	@Override
	public void addText(String text) {
		builder.append(text);
	}
	
	@Override
	public void addSection(String sectionTitle) {
		builder.append("===== ");
		builder.append(sectionTitle);
		builder.append(" =====\n");
	}
	
	@Override
	public void addParam(String title, String value) {
		builder.append(title);
		builder.append(": ");
		builder.append(value);
		builder.append("\n");
	}
	
	@Override
	public void addStackTrace(Throwable ex) {
		builder.append(ex.getClass().getName());
		builder.append(": ");
		builder.append(ex.getMessage());
		builder.append("\n");
		for (StackTraceElement elem : ex.getStackTrace()) {
			builder.append("    ");
			builder.append(elem.toString());
			builder.append("\n");
		}
	}
	
	@Override
	public void newLine() {
		builder.append("\n");
	}
	
	@Override
	public String toString() {
		return builder.toString();
	}

	public void clear() {
		builder = new StringBuilder();
	}
}
