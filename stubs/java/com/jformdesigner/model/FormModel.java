/*
 * Stand-in for the form designer's runtime (not served by any registry): the text of one form
 * file, in the stand-in's own format read by FormCreator.
 */
package com.jformdesigner.model;

public class FormModel {
	private final byte[] content;

	public FormModel(byte[] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}
}
