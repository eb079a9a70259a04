package edu.garsalio.ric.plugins.mangoplugin.behavioralanalysis.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands where the plugin's decrypter of its bundled data volumes belongs. This build holds no
 * decoder for that hidden data, so decrypt reads nothing, writes nothing and always fails with an
 * IOException; the plugin's loader logs it and has no data volume to count from.
 */
public class DesEncrypter {

	/**
	 * The pass phrase is not used: there is no decoder in this build to use it.
	 */
	public DesEncrypter(String passPhrase) {
	}

	/**
	 * Always throws; neither stream is read, written or closed.
	 */
	public void decrypt(InputStream in, OutputStream out) throws IOException {
		throw new IOException("The plugin's hidden data cannot be read in this build: it holds no decoder for it.");
	}
}
