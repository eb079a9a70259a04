package edu.garsalio.ric.mango.dialogs.script.input;

import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractInput extends JPanel {
    private final String name;
    private final boolean headless;

    private static final long serialVersionUID = 1L;

    protected AbstractInput(String name) {
	this.name = name;
	// Read once at construction from the java.awt.headless system property. Subclasses use it to
	// choose between console and Swing.
	headless = Boolean.getBoolean("java.awt.headless");
    }

    public boolean isHeadless() {
	return headless;
    }

    @Override
    public String getName() {
	// Null or whitespace-only names come back as an empty string, never null.
	if(StringUtils.isBlank(name)) {
	    return "";
	}
	return name;
    }

    public void ask(String str) {
	// Uses print, not println, so the answer is typed on the same line.
	System.out.print("  " + str + " ");
    }

    public abstract Object getResult();
}
