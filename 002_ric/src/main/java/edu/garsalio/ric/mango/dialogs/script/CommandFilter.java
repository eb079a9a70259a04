package edu.garsalio.ric.mango.dialogs.script;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;

/**
 * Keeps the console's earlier output and its prompt from being edited: typing, deleting and
 * replacing only take effect on the last line, after the prompt that starts it. Output is written
 * with this filter removed, and the filter is put back afterwards.
 */
public class CommandFilter extends DocumentFilter {
    private final String prompt;

    public CommandFilter(String prompt) {
        this.prompt = prompt;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        // Text typed or pasted before the command start is dropped.
        if(offset >= findCommandStart(fb.getDocument())) {
            super.insertString(fb, offset, string, attr);
        }
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        // A removal that reaches back into the prompt or earlier lines only removes the part after
        // the command start. For example, with the command starting at 40, removing 35 to 45 removes
        // 40 to 45.
        int start = findCommandStart(fb.getDocument());
        int end = offset + length;
        if(end > start) {
            int from = Math.max(offset, start);
            super.remove(fb, from, end - from);
        }
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        if(offset >= findCommandStart(fb.getDocument())) {
            super.replace(fb, offset, length, text, attrs);
        }
    }

    /**
     * Offset where the command on the last line starts: just after the prompt when the last line
     * begins with it, else the start of the last line.
     */
    private int findCommandStart(Document doc) throws BadLocationException {
        Element root = doc.getDefaultRootElement();
        Element lastLine = root.getElement(root.getElementCount() - 1);
        int lineStart = lastLine.getStartOffset();
        int lineLength = lastLine.getEndOffset() - lineStart;
        // The line element's end includes the document's implied final newline, which getText
        // does not return, so the length is capped at the document's end.
        lineLength = Math.min(lineLength, doc.getLength() - lineStart);
        String line = doc.getText(lineStart, lineLength);
        if(line.startsWith(prompt)) {
            return lineStart + prompt.length();
        }
        return lineStart;
    }
}
