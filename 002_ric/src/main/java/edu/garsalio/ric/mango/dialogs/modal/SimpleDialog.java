package edu.garsalio.ric.mango.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoTextField;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class creates a simple dialog containing one editable text field.
 */
public class SimpleDialog extends JPanel {
    
    private final JTextField result;    
    private static final long serialVersionUID = 1;  
    
    /**
     * Creates a simple dialog with default text field width.
     * @param labelText label that appears beside the text field
     * @param resultText text field initial value
     */
    public SimpleDialog(String labelText, String resultText) {
        // The default width is 4 columns, enough for short numeric entries.
        this(labelText, resultText, 4);
    }
    
    /**
     * Creates a simple dialog.
     * @param labelText label that appears beside the text field
     * @param resultText text field initial value
     * @param size size of text field
     */
    public SimpleDialog(String labelText, String resultText, int size) {
        result = new MangoTextField(resultText, size);
        // Pinning maximum and minimum size to the preferred size stops the X_AXIS BoxLayout from
        // stretching the field across the dialog width.
        result.setMaximumSize(result.getPreferredSize());
        result.setMinimumSize(result.getPreferredSize());  
        // The label gets a trailing space, and a 2-pixel strut follows it, so the label never
        // touches the field.
        JLabel label = new JLabel(labelText + " ");

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(label);
        add(Box.createHorizontalStrut(2));
        add(result);
    }
    
    /**
     * Returns the updated value of the text field.
     * @return String of text field
     */
    public String getResult() {
        // Returns the raw field text without trimming or validation. Callers parse and check it.
        return result.getText();
    }
}
