/*
 * Stand-in for the form designer's runtime (not served by any registry): reads a form file.
 */
package com.jformdesigner.runtime;

import com.jformdesigner.model.FormModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FormLoader {

	/** Reads the whole form; a missing resource (null stream) fails. */
	public static FormModel load(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("Form file not found");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			return new FormModel(out.toByteArray());
		} finally {
			in.close();
		}
	}
}
