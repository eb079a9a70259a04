package edu.garsalio.ric.mango.dialogs.script.input;

import java.util.Scanner;

import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractInput extends JPanel {
    private final String name;
    private final boolean headless;

    private static final long serialVersionUID = 1L;

    /**
     * The one reader of standard input for every console input. A Scanner reads ahead of the line
     * it returns, so a reader per input would take the answers meant for the next one; it is never
     * closed, as closing it would close System.in.
     */
    protected static final Scanner CONSOLE = new Scanner(System.in);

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
