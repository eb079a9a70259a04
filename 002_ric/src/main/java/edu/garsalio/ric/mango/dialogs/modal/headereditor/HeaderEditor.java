/*
 * Lets the user edit an image file's header in a modal dialog and write the changes back. A caller
 * first gets a ReadableHeader from readFiles and passes it to createUI, which accepts only
 * EditableHeader instances. A text-editable header is shown as the raw file contents in one text
 * area. Other headers get rows of text fields or code-option combo boxes per field, recorded in
 * guiMap so the save step and doAnonymization can match components to values by key and position.
 * After saving, the file may be opened, or reloaded in place of editingViewer, through the Mango
 * instance.
 */
package edu.garsalio.ric.mango.dialogs.modal.headereditor;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.EditableHeader;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.ReadableHeader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class HeaderEditor implements ActionListener {
    private final File file;
    /**
     * Set only by the Save-and-open button; tells createUI to open the file once it has been
     * written.
     */
    private boolean openInMango;
    /**
     * Set by createUI; both the save step and doAnonymization act on it.
     */
    private EditableHeader editable;
    /**
     * Maps each field key to its input components, in the same order as that field's values. It is
     * built only in form mode, so it stays null for text headers.
     */
    private Map<String,List<JComponent>> guiMap;
    /**
     * When non-null, the dialog reloads this viewer: it is disposed before writing, and the plain
     * Save button is not offered.
     */
    private final SliceViewer editingViewer;
    
    /**
     * Preferred size of the scroll pane in both layouts.
     */
    public static final Dimension GUI_DIMENSION = new Dimension(600,650);
    public static final int BUFFER_SIZE = 4096;
    public static final int FIELD_WIDTH = 500;
    /**
     * Minimum field width in pixels; fields keep their preferred height and may grow wider.
     */
    public static final int MINIMUM_FIELD_SIZE = 50;
    public static final int PADDING = 5;
    public static final String ACTION_ANONYMIZE = "Anonymize";

    public HeaderEditor(File file, SliceViewer editingViewer) {
        this.editingViewer = editingViewer;
        this.file = file;
    }

    /**
     * Parses the header of file through Header; an InvalidHeaderException from it passes to the
     * caller.
     */
    public ReadableHeader readFiles() throws InvalidHeaderException {
        Header header = new Header(file);
        return header.getReadable();
    }

    public void createUI(ReadableHeader readable) throws InvalidHeaderException {
        if (readable instanceof EditableHeader) {
            editable = (EditableHeader)readable;
            JScrollPane gui = null;
            Map<String,List<String>> map = null;
            JTextArea textArea = null;
            String name = editable.getPluginName();
            // A non-blank image type description is appended in parentheses to the plugin name
            // shown as the file format, e.g. "A" and "B" give "A (B)".
            if (StringUtils.isNotBlank(readable.getImageDescription().getImageTypeDescription())) {
                name += " (" + readable.getImageDescription().getImageTypeDescription() + ")";
            }
            if (editable.isTextEditableHeader()) {
                textArea = new JTextArea();
                gui = buildTextGUI(file, textArea);
                // Moves the caret to the start so the view opens at the top of the text.
                textArea.setCaretPosition(0);
            } else {
                // Keeps the values read before editing; the save step compares each component
                // against this map and sends only changed values.
                map = editable.getEditableFieldValues();
                Map<String,List<EditableHeader.CodeOption>> optionsCodeMap = editable.getHumanReadableFieldOptions();
                guiMap = new HashMap<>();
                gui = buildGUI(map,optionsCodeMap, guiMap, name);
            }
            
            Mango mango = Mango.getInstance();
            
            String title = readable.getImageDescription().getTitle();
            if (StringUtils.isBlank(title)) {
                title = file.getName();
            }
            // The pane gets no parent frame. The title falls back to the file name when the header
            // has no title.
            MangoFocusableOptionPane jopf = new MangoFocusableOptionPane((JFrame)null, gui, "Edit Header: " + title, JOptionPane.PLAIN_MESSAGE);
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("Save");
            // Each button ends the modal pane by setting its value and hiding it. Save and
            // Save-and-open both report OK_OPTION, and only the openInMango flag tells them apart.
            buttonOk.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.OK_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.CANCEL_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonOpen = new JButton(editingViewer!=null ? "Save and Reload" : "Save and Open");
            buttonOpen.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    openInMango = true;
                    jop.setValue(JOptionPane.OK_OPTION);
                    jop.setVisible(false);
                }
            });
            Object[] options = null;
            // When reloading a viewer, only Save and Reload and Cancel are offered, so every save
            // closes and reopens the viewer.
            if (editingViewer != null) {
                options = new Object[]{buttonOpen,buttonCancel};
            } else {
                options = new Object[]{buttonOk,buttonOpen,buttonCancel};
            }
            jopf.setOptions(options);
            jopf.setInitialValue(buttonOk);

            int result = jopf.show(true);

            if (result == JOptionPane.OK_OPTION) {
                if (editingViewer != null) {
                    // In this mode OK can only come from Save and Reload, which also sets
                    // openInMango, so the disposed viewer's file is opened again below if a Mango
                    // instance exists.
                    editingViewer.forceDispose();
                }
                if (editable.isTextEditableHeader()) {
                    String text = textArea.getText();
                    try {
                        // The whole text replaces the file; a write failure is logged and shown
                        // to the user, and the viewer is still opened.
                        if (textArea.isEditable()) {
                            // Skipped when buildTextGUI could not read the file and made the area
                            // read-only, so the file is not replaced by empty text.
                            FileUtils.write(file, text);
                        }
                    } catch(IOException ex) {
                        AppLogger.error(ex);
                        JOptionPane.showMessageDialog(null, "Could not save the header: " + ex.getMessage(), "Edit Header", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    for (Map.Entry<String,List<JComponent>> entry : guiMap.entrySet()) {
                        String key = entry.getKey();
                        // Values and components share positions: the ctr-th component edits the
                        // ctr-th value of the same key, e.g. a key's third field updates index 2.
                        List<String> originalValues = map.get(key);
                        List<JComponent> fields = entry.getValue();
                        int size = fields.size();
                        for (int ctr=0; ctr<size; ctr++) {
                            String originalVal = originalValues.get(ctr);
                            JComponent comp = fields.get(ctr);
                            String newVal = null;
                            if (comp instanceof JTextComponent) {
                                JTextComponent compText = (JTextComponent)comp;
                                newVal = compText.getText();
                            } else if (comp instanceof JComboBox) {
                                JComboBox compBox = (JComboBox)comp;
                                Object selected = compBox.getSelectedItem();
                                // A combo box with no selection keeps the original value, so a
                                // value that matched no option stays unchanged.
                                newVal = (selected != null) ? ((EditableHeader.CodeOption)selected).getCode() : originalVal;
                            }
                            // Only changed values are sent to the header, each with its position
                            // within the field.
                            if (!originalVal.equals(newVal)) {
                                editable.setEditableFieldValue(key, newVal, ctr);
                            }
                        }
                    }
                    // Writes the header once, after every field has been applied.
                    editable.writeHeader();
                }
                
                // Opens the freshly written file as a viewer; with no Mango instance nothing is
                // opened.
                if (openInMango && mango != null) {
                    mango.addViewer(file);
                }
            }
        } else {
            // Headers that are not editable are refused.
            throw new InvalidHeaderException("Cannot edit this header type!");
        }
    }
    
    /**
     * Loads the whole header file as text into textArea and places it, under a red warning line,
     * in a padded scroll pane.
     */
    private JScrollPane buildTextGUI(File headerFile, JTextArea textArea) {
        String text = "";
        try {
            // If the read fails, the error is logged and the editor starts empty and read-only.
            text = FileUtils.readFileToString(headerFile);
        } catch(IOException ex) {
            AppLogger.error(ex);
            textArea.setEditable(false);

        }
        textArea.setText(text);
        
        JLabel warningLabel = new JLabel("Warning: Altering the header may make the image unreadable.");
        warningLabel.setForeground(Color.RED);
        
        JPanel warningPanel = new JPanel();
        warningPanel.setLayout(new BoxLayout(warningPanel, BoxLayout.X_AXIS));
        warningPanel.add(Box.createHorizontalStrut(4));
        warningPanel.add(warningLabel);
        warningPanel.add(Box.createHorizontalGlue());
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(warningPanel);
        mainPanel.add(Box.createVerticalStrut(4));
        mainPanel.add(textArea);
        
        mainPanel.setBorder(BorderFactory.createEmptyBorder(PADDING,PADDING,PADDING,PADDING));
        JScrollPane scroller = new JScrollPane(mainPanel);
        scroller.setBorder(null);
        scroller.setPreferredSize(GUI_DIMENSION);
        return scroller;
    }
    
    /**
     * Builds the form: a file-format line, an Anonymize row when the header names anonymizable
     * fields, then labelled rows for each field key. It fills guiMap with each key's components in
     * value order.
     */
    private JScrollPane buildGUI(Map<String,List<String>> map, Map<String,List<EditableHeader.CodeOption>> codeOptionsMap,  Map<String,List<JComponent>> guiMap,String name) {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        
        JLabel nameLabel = new JLabel("File Format: " + name);
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.add(nameLabel);
        labelPanel.add(Box.createHorizontalGlue());
        mainPanel.add(labelPanel);
        mainPanel.add(Box.createVerticalStrut(4));
        
        JLabel warningLabel = new JLabel("Warning: Altering the header may make the image unreadable.");
        warningLabel.setForeground(Color.RED);
        JButton anonButton = new JButton(ACTION_ANONYMIZE);
        anonButton.addActionListener(this);
        JPanel anonPanel = new JPanel();
        anonPanel.setLayout(new BoxLayout(anonPanel, BoxLayout.X_AXIS));
        anonPanel.add(anonButton);
        anonPanel.add(Box.createHorizontalStrut(12));
        anonPanel.add(warningLabel);
        anonPanel.add(Box.createHorizontalGlue());
        List<String> anonFields = editable.getAnonymizableFields();
        if (anonFields != null && anonFields.size() > 0) {
            mainPanel.add(anonPanel);
            mainPanel.add(Box.createVerticalStrut(4));
        }
        
        
        for (Map.Entry<String,List<String>> entry : map.entrySet()) {
            String key = entry.getKey();
            List<EditableHeader.CodeOption> options = null;
            if (codeOptionsMap != null) {
                options = codeOptionsMap.get(key);
            }
            
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(new JLabel(key + ": "));
            List<JComponent> fields = new ArrayList<>();
            Iterator<String> itVals = entry.getValue().iterator();
            int index = 0;
            while(itVals.hasNext()) {
                // A row holds at most eight components, and the ninth starts a new row indented by
                // a blank label; e.g. 20 values fill rows of 8, 8 and 4.
                if (index == 8) {
                    panel.setPreferredSize(new Dimension(FIELD_WIDTH,panel.getPreferredSize().height));
                    mainPanel.add(panel);
                    panel = new JPanel();
                    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
                    panel.add(new JLabel("  "));
                    index = 0;
                }
                String value = itVals.next();
                
                JComponent comp = null;
                // A field with code options gets a combo box preset to the option whose code
                // equals the value. If none matches, the box shows no selection and the value is kept.
                if (options != null && !options.isEmpty()) {
                    JComboBox<EditableHeader.CodeOption> box = new JComboBox<>(options.toArray(new EditableHeader.CodeOption[options.size()]));
                    box.setSelectedIndex(-1);
                    Iterator<EditableHeader.CodeOption> itOptions = options.iterator();
                    while(itOptions.hasNext()) {
                        EditableHeader.CodeOption codeOption = itOptions.next();
                        if (value.equals(codeOption.getCode())) {
                            box.setSelectedItem(codeOption);
                        }
                    }
                    comp = box;
                } else {
                    comp = new JTextField(value);
                }
                // Fields keep their preferred height but may stretch horizontally, never narrower
                // than MINIMUM_FIELD_SIZE.
                comp.setMinimumSize(new Dimension(MINIMUM_FIELD_SIZE,comp.getPreferredSize().height));
                comp.setMaximumSize(new Dimension(Integer.MAX_VALUE, comp.getPreferredSize().height));
                fields.add(comp);
                panel.add(comp);
                index++;
            }
            // Each row's preferred width is fixed at FIELD_WIDTH, whatever number of values it
            // holds.
            panel.setPreferredSize(new Dimension(FIELD_WIDTH,panel.getPreferredSize().height));
            mainPanel.add(panel);
            
            // guiMap keys match the keys of map, which the save loop relies on when it looks up
            // original values.
            guiMap.put(key, fields);
        }
        
        mainPanel.setBorder(BorderFactory.createEmptyBorder(PADDING,PADDING,PADDING,PADDING));
        JScrollPane scroller = new JScrollPane(mainPanel);
        scroller.setBorder(null);
        scroller.setPreferredSize(GUI_DIMENSION);
        return scroller;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();
        // Only the Anonymize button registers this listener.
        if (command.equals(ACTION_ANONYMIZE)) {
            doAnonymization();
        }
    }
    
    /**
     * Works only in form mode, since it walks guiMap and the button exists only there. It
     * highlights every component of an anonymizable field in yellow, lets the header anonymize
     * itself, then copies the new values back into the text fields.
     */
    public void doAnonymization() {
        List<String> editableFields = editable.getAnonymizableFields();
        for (Map.Entry<String,List<JComponent>> entry : guiMap.entrySet()) {
            String key = entry.getKey();
            if (editableFields.contains(key)) {
                List<JComponent> fields = entry.getValue();
                for (final JComponent field : fields) {
                    field.setBackground(Color.YELLOW);
                }
            }
        }
        
        // Changes the values held by the header object at once; they reach the file only through
        // writeHeader when the user saves.
        editable.anonymize();
        
        Map<String,List<String>> map = editable.getEditableFieldValues();
        for (Map.Entry<String,List<JComponent>> entry : guiMap.entrySet()) {
            String key = entry.getKey();
            if (editableFields.contains(key)) {
                List<String> anonVals = map.get(key);
                List<JComponent> fields = entry.getValue();

                // Values are copied only when their count still matches the components, and only
                // into text fields; combo boxes are left as they are.
                if (anonVals.size() == fields.size()) {
                    int length = anonVals.size();
                    for (int ctr=0; ctr<length; ctr++) {
                        JComponent comp = fields.get(ctr);
                        if (comp instanceof JTextField) {
                            JTextField compText = (JTextField)comp;
                            compText.setText(anonVals.get(ctr));
                        }
                    }
                }
            }
        }
    }
}
