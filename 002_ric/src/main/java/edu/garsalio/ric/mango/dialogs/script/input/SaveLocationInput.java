/*
 * Asks for an output file path whose default is the loaded file's directory and base name, plus
 * the extension of arg. That default is built the same way in createCLI, createGUI and getResult,
 * so a change to one must be copied to the other two. In GUI mode a text field holds the path, and
 * a Select File button replaces it with a file chooser's pick.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

public class SaveLocationInput extends AbstractInput implements ActionListener {
    private MangoTextField text;
    /**
     * Only the extension of arg is used; its directory and base name never reach the default path.
     */
    private final String arg;
    private final VolumeManager manager;

    public static final int DEFAULT_SIZE = 16;

    private static final long serialVersionUID = 1L;

    public SaveLocationInput(String name, String arg, VolumeManager manager) {
        super(name);

        this.manager = manager;
        this.arg = arg;


        createUI();
    }

    private void createUI() {
        if (isHeadless()) {
            createCLI();
        } else {
            createGUI();
        }
    }

    private void createCLI() {
        String dir = FileUtilities.getParent(manager.getLoadedURI());
        String name = FileUtilities.removeExtension(
                FileUtilities.getName(manager.getLoadedURI()));

        // If the base name is brain and arg's full extension is nii.gz, the default becomes
        // dir/brain.nii.gz; a blank extension leaves the name with no dot added.
        if (StringUtils.isNotBlank(arg)) {
            String ext = FileUtilities.getFullExtension(new File(arg));

            if (StringUtils.isNotBlank(ext)) {
                name = name+'.'+ext;
            }
        }

        String question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
        // Directory and name are joined with '/' whatever the platform separator is.
        question += " (default: "+dir+'/'+name+")?";

        ask(question);
    }

    private void createGUI() {
        String dir = FileUtilities.getParent(manager.getLoadedURI());
        String name = FileUtilities.removeExtension(
                FileUtilities.getName(manager.getLoadedURI()));

        if (StringUtils.isNotBlank(arg)) {
            String ext = FileUtilities.getFullExtension(new File(arg));

            if (StringUtils.isNotBlank(ext)) {
                name = name+'.'+ext;
            }
        }

        this.text = new MangoTextField(dir+'/'+name, DEFAULT_SIZE);

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName())+": "));
        add(text);

        JButton button = new JButton("Select File...");
        button.addActionListener(this);

        add(button);
    }

    public Object getResult() {
        if (isHeadless()) {
            Scanner sc = CONSOLE;

            String line = sc.nextLine();

            if (!StringUtils.isBlank(line)) {
                // A typed path is returned trimmed but otherwise unchecked.
                return line.trim();
            } else {
                String dir = FileUtilities.getParent(manager.getLoadedURI());
                String name = FileUtilities.removeExtension(
                        FileUtilities.getName(manager.getLoadedURI()));

                if (StringUtils.isNotBlank(arg)) {
                    String ext = FileUtilities.getFullExtension(new File(arg));

                    if (StringUtils.isNotBlank(ext)) {
                        name = name+'.'+ext;
                    }
                }

                // A blank answer rebuilds and returns the same default that the prompt displayed.
                return dir+'/'+name;
            }
        } else {
            return text.getText();
        }
    }

    /**
     * Only the GUI creates text and this listener, so the handler is reached only in GUI mode.
     */
    public void actionPerformed(ActionEvent ae) {
        File startFile = new File(text.getText());

        // The chooser starts in the directory and with the file name currently in the text field.
        File file = SaveFileDialog.showSaveFileChooser(null, startFile.getParent(), startFile.getName());

        // A null result means the chooser was cancelled, and the text is left as it was.
        if (file != null) {
            text.setText(file.toString());
        }
    }
}
