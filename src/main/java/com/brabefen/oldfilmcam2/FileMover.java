package com.brabefen.oldfilmcam2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream, such as a bundled asset, to a file path.
 */
public class FileMover {
	private InputStream in;
	private String path;

	public FileMover(InputStream in, String path) {
		this.in = in;
		this.path = path;
	}

	public void moveIt() throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
