/*
 * Collects written bytes into lines and appends each finished line to a JTextArea on the Swing
 * event thread. For each append it removes the document filter and then installs a new
 * CommandFilter built with the prompt. flush and close do nothing, so text after the last line
 * break stays in the buffer. Each byte becomes one char, so a multi-byte character shows as
 * separate chars.
 */
package edu.garsalio.ric.mango.dialogs.script;

import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.text.AbstractDocument;

public class TextAreaOutputStream extends OutputStream {
    private final JTextArea	 textArea;
    private final String	 prompt;
    private final StringBuilder sb;

    public TextAreaOutputStream(JTextArea textArea, String prompt) {
	this.textArea = textArea;
	this.prompt = prompt;
	sb = new StringBuilder();
    }

    @Override
    public void flush() {}

    @Override
    public void close() {}

    @Override
    public void write(int b) throws IOException {
	// Carriage returns are dropped, so "\r\n" produces one line break.
	if(b == '\r') { return; }
	boolean doBreak = (b == '\n');
	/*
	 * Forces a line break at 80 characters.
	 */
	if(!doBreak && sb.length() == 79) {
	    // The 80th character goes into the line before the break. An 85-character line shows as 80
	    // characters, and the other 5 wait for the next break.
	    sb.append((char) b);
	    doBreak = true;
	}

	if(doBreak) {
	    // The text is copied before the buffer is cleared below, so clearing does not affect the
	    // queued append.
	    final String text = sb.toString() + "\n";

	    SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
		@Override
		public void run() {
		    ((AbstractDocument) textArea.getDocument()).setDocumentFilter(null);
		    textArea.append(text);
		    ((AbstractDocument) textArea.getDocument()).setDocumentFilter(new CommandFilter(prompt));
		}
	    });

	    sb.setLength(0);
	}
	else {
	    sb.append((char) b);
	}
    }
}
