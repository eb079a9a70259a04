/*
 * Stands in for a browser: the one object is both the applet's stub and its context. main parses
 * the arguments, then on the Swing event thread builds the applet, attaches this host before init,
 * packs the frame around the size left after init, and starts the applet.
 */
package edu.garsalio.ric.web;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Plays the web page that hosts MangoApplet: shows the applet in a window and gives it its
 * parameters. Each argument is one NAME=VALUE parameter, e.g.
 * <pre>java edu.garsalio.ric.web.MangoAppletHost Image=data/brain.nii.gz ImageLUT=Spectrum</pre>
 * Paths are relative to the code base, which is the working folder.
 */
public class MangoAppletHost implements AppletStub, AppletContext {

	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
	private final URL codeBase;
	private Applet applet;

	public MangoAppletHost(String[] args) throws Exception {
		// The document base returns this same folder URL, so relative names resolve against the
		// working folder.
		codeBase = new File(".").getCanonicalFile().toURI().toURL();

		for (int ctr = 0; ctr < args.length; ctr++) {
			int split = args[ctr].indexOf('=');
			// The name must be non-empty, so arguments with no '=' or a leading '=' are dropped.
			// Only the first '=' splits: "A=b=c" gives A to "b=c". A repeated name keeps its last
			// value.
			if (split > 0) {
				parameters.put(args[ctr].substring(0, split), args[ctr].substring(split + 1));
			}
		}
	}

	public static void main(final String[] args) throws Exception {
		final MangoAppletHost host = new MangoAppletHost(args);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				MangoApplet mangoApplet = new MangoApplet();
				// appletResize and getImage use this field, so it is set before the applet gets
				// its stub.
				host.applet = mangoApplet;
				mangoApplet.setStub(host);

				JFrame frame = new JFrame("Mango Web");
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.getContentPane().add(mangoApplet);

				mangoApplet.init();
				// The frame is packed around the size the applet has after init.
				mangoApplet.setPreferredSize(mangoApplet.getSize());
				frame.pack();
				frame.setVisible(true);
				mangoApplet.start();
			}
		});
	}

	// AppletStub

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		// Names are matched exactly, case included; an unknown name gives null.
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		// Only the applet is resized; the frame is not packed again.
		applet.setSize(width, height);
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return applet.getToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		// Nothing is opened; the URL is only printed, and any target is ignored.
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println(status);
	}

	public void setStream(String key, InputStream stream) {
		// A key that is already stored has its stream replaced.
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
