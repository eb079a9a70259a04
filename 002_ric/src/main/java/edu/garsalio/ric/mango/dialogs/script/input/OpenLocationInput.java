/*
 * Prompts for a file or folder location, with a default that points at the directory of the
 * manager's loaded image or, when there is no manager, the user's home directory. The constructor
 * picks a mode through isHeadless. In headless mode createCLI poses the question through ask, and
 * getResult later reads the answer from CONSOLE. Otherwise createGUI builds a labeled text field
 * plus a button, and actionPerformed fills that field from a file chooser. Both paths replace a
 * blank arg with the default before using it, so getResult can always fall back on it.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.dialogs.modal.file.OpenFileDialog;
import edu.garsalio.ric.mango.platform.Platform;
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

public class OpenLocationInput extends AbstractInput implements ActionListener {
    private MangoTextField text;
    /**
     * Not final because createCLI or createGUI overwrite it with the default directory when it
     * arrives null, empty or whitespace only.
     */
    private String arg;
    private final VolumeManager manager;
    public static final int DEFAULT_SIZE = 16;
    private static final long serialVersionUID = 1L;

    public OpenLocationInput(String name, String arg, VolumeManager manager) {
        super(name);
        this.manager = manager;
        this.arg = arg;
        createUI();
    }

    private void createUI() {
        if (isHeadless())
            createCLI();
        else
            createGUI();
    }

    private void createCLI() {
        String dir = null;
        if (manager != null)
            dir = FileUtilities.getParent(manager.getLoadedURI());
        else
            dir = Platform.getHomeDirectory();
        if (StringUtils.isBlank(arg))
            arg = dir; // file or folder in same directory as loaded primary
                       // image
        String question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
        question = question + " (default: " + arg + ")?";
        ask(question);
    }

    private void createGUI() {
        String dir = null;
        if (manager != null)
            dir = FileUtilities.getParent(manager.getLoadedURI());
        else
            dir = Platform.getHomeDirectory();
        if (StringUtils.isBlank(arg))
            arg = dir; // file or folder in same directory as loaded primary
                       // image

        text = new MangoTextField(arg, DEFAULT_SIZE);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()) + ": "));
        add(text);
        JButton button = new JButton("Select File...");
        button.addActionListener(this);
        add(button);
    }

    @Override
    public Object getResult() {
        if (isHeadless()) {
            Scanner sc = CONSOLE;
            String line = sc.nextLine();
            // A blank console line, such as a bare Enter, yields arg, which by now holds the
            // default directory rather than a blank value.
            if (!StringUtils.isBlank(line))
                return line;
            else
                return arg;
        } else
            return text.getText();

    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Starts the chooser in the parent of whatever is typed, so a field holding /data/scan.img
        // opens at /data. File.getParent returns null when the text has no parent part. If the
        // chooser returns null, the field is left unchanged.
        File startFile = new File(text.getText());
        File file = OpenFileDialog.showOpenFileChooser(null, startFile.getParent(), null, "All Files");
        if (file != null)
            text.setText(file.toString());
    }

}
