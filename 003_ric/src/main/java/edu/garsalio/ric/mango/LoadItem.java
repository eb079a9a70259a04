/*
 * Carries one pending image load: a file, a URI, or a header plus a file, along with overlay and
 * refresh flags. It also holds the viewer the load belongs to, either directly or as a URI
 * resolved on demand.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.Header;

import java.io.File;
import java.net.URI;

public class LoadItem {

	/**
	 * Public fields let callers set these values directly, bypassing the setters.
	 */
	public OrthogonalViewer baseImage;
	public Header header;

	public File file;
	public URI uri;

	// URI associated with the base image.
	public URI baseImageRef;

	private boolean isOverlay;
	private boolean isRefresh;

	public LoadItem(File aFile, boolean overlay, boolean refresh) {
		file = aFile;
		isOverlay = overlay;
		isRefresh = refresh;
	}

	/**
	 * This form never sets isRefresh, so it stays false, and uri stays null.
	 */
	public LoadItem(Header aHeader, File aFile, boolean overlay) {
		header = aHeader;
		file = aFile;
		isOverlay = overlay;
	}

	public LoadItem(URI aURI, boolean overlay, boolean refresh) {
		uri = aURI;
		isOverlay = overlay;
		isRefresh = refresh;
	}

	/**
	 * A direct viewer reference wins; otherwise the viewer is looked up from baseImageRef among
	 * the open orthogonal viewers on every call.
	 */
	public OrthogonalViewer getBaseImage() {
		if (baseImage != null) {
			return baseImage;
		} else if (baseImageRef != null) {
			return OrthogonalViewer.findViewerByFile(baseImageRef);
		}
		return null;
	}

	public boolean isOverlay() {
		return isOverlay;
	}

	public boolean isRefresh() {
		return isRefresh;
	}

	public File getFile() {
		return file;
	}

	public URI getURI() {
		return uri;
	}

	public Header getHeader() {
		return header;
	}

	public void setBaseImage(OrthogonalViewer aViewer) {
		baseImage = aViewer;
	}

	public void setBaseImageRef(URI aURI) {
		baseImageRef = aURI;
	}

	/**
	 * Names the item by its file first, then by its URI, and otherwise by a fixed placeholder.
	 */
	public String toString() {
		if (file != null)
			return file.toString();
		else if (uri != null)
			return uri.toString();

		return "No Name";
	}
}
