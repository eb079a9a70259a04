/*
 * Shows a fixed-size window that saves an image from a Capturable as a PNG file and records the
 * capture for scripting. The constructor builds and shows the window, then fills the File field
 * with an unused name. That name is the viewer's image title plus the extension, placed on the
 * desktop or in the loaded image's folder, and choosing a Location radio button makes it again.
 * Every button sends its action command to actionPerformed, which calls the matching step. After
 * any change that may create or rename the file, Open Snapshot and Show File are enabled only
 * while the named file exists.
 */
package edu.garsalio.ric.mango.dialogs.snapshot;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.utilities.FileUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class Snapshot extends JFrame implements ActionListener {

    private JButton snapshotButton;
    private JRadioButton desktopButton;
    private JTextField snapshotText;
    private JButton playFileButton;
    private JButton showFileButton;
    /**
     * Supplies the captured image and the capture type shown in the hint, and receives the
     * recorded scripting action after each capture from this window.
     */
    private final Capturable capturable;
    /**
     * Supplies the image title for the default name and window title, the loaded file's folder,
     * the window position and the script object name used when recording.
     */
    private final SliceViewer viewer;
    private static final long serialVersionUID = 1L;
    public final static String ACTION_PLAY = "ACTION_PLAY";
    public final static String ACTION_SHOW = "ACTION_SHOW";
    public final static String ACTION_TAKE = "ACTION_TAKE";
    public final static String ACTION_LOCATION = "ACTION_LOCATION";
    public final static String ACTION_SELECT_FILE = "ACTION_SELECT_FILE";
    /**
     * Forced onto every path before it is checked or written, and passed to makeFilename in the
     * recorded script call.
     */
    public final static String EXTENSION = ".png";
    public final static String NAME = "Create Snapshot";
    public final static int PADDING = 8;
    /**
     * Both fields must be assigned before createUI, because building the window reads the viewer's
     * title and location and the capturable's capture type.
     */
    public Snapshot(SliceViewer viewer, Capturable capturable) {
        this.viewer = viewer;
        this.capturable = capturable;
        createUI();
    }
    @Override
    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();
        if (command.equals(ACTION_TAKE)) {
            capture();
        } else if (command.equalsIgnoreCase(ACTION_LOCATION)) {
            updateSnapshotFileText();
            updateEnabled();
        } else if (command.equals(ACTION_PLAY)) {
            play();
        } else if (command.equals(ACTION_SHOW)) {
            showFile();
        } else if (command.equals(ACTION_SELECT_FILE)) {
            editSaveFile();
            updateEnabled();
        }
    }
    /**
     * Opens the chooser at the folder and name of the current text. A cancelled chooser returns
     * null and leaves the text as it was; the .png extension is applied only later, when
     * capturing.
     */
    private void editSaveFile() {
        File snapshotFile = new File(snapshotText.getText());
        File saveFile = SaveFileDialog.showSaveFileChooser(this, snapshotFile.getParent(),snapshotFile.getName());
        if (saveFile != null) {
            snapshotText.setText(saveFile.toString());
        }
        updateEnabled();
    }
    /**
     * Opens the named file with the desktop's default application; the button is enabled only
     * while that file exists.
     */
    private void play() {
        DesktopUtilities.openFile(new File(snapshotText.getText()));
    }
    private void showFile() {
        DesktopUtilities.revealAndSelect(new File(snapshotText.getText()));
    }
    /**
     * The check and the write both use the path from FileUtilities.replaceExtension with .png, not
     * the raw text. When that file exists, a prompt defaulting to Cancel must be answered with
     * Continue before the file is overwritten.
     */
    private void capture() {
        File file = FileUtilities.replaceExtension(new File(snapshotText.getText()), EXTENSION);
        if (file.exists()) {
            MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(this,
                    "<html>This file already exists and will be overwritten.</html>",
                    "Warning: File Exists",
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    JOptionPane.OK_CANCEL_OPTION,
                    new String[]{"Continue", "Cancel"},
                    "Cancel");
            jopf.show();
            // "Cancel", or closing the prompt, which leaves no option, stops here; "Continue" goes
            // on and overwrites the file.
            String returnValue = jopf.getReturnOption();
            if (returnValue == null || returnValue.equals("Cancel")) {
                return;
            }
        }
        // takeSnapshot applies the same extension replacement again to this path, so the checked
        // file is the one written.
        takeSnapshot(file.toString(), capturable);
        //record for scripting
        capturable.recordAction("captureSnapshot",
                new String[]{viewer.getScriptObjectName() + ".makeFilename(\"" + EXTENSION + "\")"}, true);
        // The file may now exist, so Open and Show are re-checked.
        updateEnabled();
    }
    /**
     * Works without any window. A failed write is only logged, so the caller gets no signal, and
     * the window learns of success only by checking whether the file exists.
     */
    public static void takeSnapshot(String location, Capturable capturable) {
        BufferedImage image = capturable.captureImage();
        File file = FileUtilities.replaceExtension(new File(location), EXTENSION);
        try {
            ImageIO.write(image, "png", file);
        } catch (Exception ex) {
            AppLogger.warn(ex);
        }
    }
    /**
     * Runs the same path as the Take button, including the overwrite prompt and the script
     * recording.
     */
    public void takeSnapshot() {
        capture();
    }
    private void createUI() {
        //location
        JLabel locationLabel = new JLabel("Location: ");
        desktopButton = new JRadioButton("Desktop");
        desktopButton.addActionListener(this);
        desktopButton.setActionCommand(ACTION_LOCATION);
        JRadioButton imageButton = new JRadioButton("Image Folder");
        imageButton.addActionListener(this);
        imageButton.setActionCommand(ACTION_LOCATION);
        ButtonGroup bg = new ButtonGroup();
        bg.add(desktopButton);
        bg.add(imageButton);
        // The starting location follows Mango's capture-to-desktop setting; the radio buttons then
        // change only this window's suggested name.
        if (Mango.getInstance().isCaptureToDesktop()) {
            desktopButton.setSelected(true);
        } else {
            imageButton.setSelected(true);
        }
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
        optionsPanel.add(locationLabel);
        optionsPanel.add(desktopButton);
        optionsPanel.add(imageButton);
        optionsPanel.add(Box.createHorizontalGlue());
        //snapshot file
        JLabel fileLabel = new JLabel("File: ");
        // Typing a path re-checks on each key release, so Open and Show follow the edited text.
        KeyAdapter kl = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ke) {
                updateEnabled();
            }
        };
        snapshotText = new MangoTextField("", 25, kl, false, true);
        // Fixing the minimum and maximum to the preferred size stops the horizontal BoxLayout from
        // stretching or squeezing the 25-column field.
        snapshotText.setMinimumSize(snapshotText.getPreferredSize());
        snapshotText.setMaximumSize(snapshotText.getPreferredSize());
        JButton snapshotFileSelectButton = new JButton("Select...");
        snapshotFileSelectButton.setActionCommand(ACTION_SELECT_FILE);
        snapshotFileSelectButton.addActionListener(this);
        JPanel filePanel = new JPanel();
        filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.X_AXIS));
        filePanel.add(fileLabel);
        filePanel.add(snapshotText);
        filePanel.add(Box.createHorizontalGlue());
        filePanel.add(snapshotFileSelectButton);
        //buttons
        playFileButton = new JButton("Open Snapshot");
        playFileButton.setActionCommand(ACTION_PLAY);
        playFileButton.addActionListener(this);
        showFileButton = new JButton("Show File");
        showFileButton.setActionCommand(ACTION_SHOW);
        showFileButton.addActionListener(this);
        snapshotButton = new JButton("Take", MangoStyle.ICON_CAMERA.get(0));
        snapshotButton.setPressedIcon(MangoStyle.ICON_CAMERA.get(1));
        snapshotButton.addActionListener(this);
        snapshotButton.setActionCommand(ACTION_TAKE);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(playFileButton);
        buttonPanel.add(showFileButton);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(snapshotButton);
        //hint
        JLabel infoLabel = new JLabel(
                "<html><center>Takes a snapshot of the " + capturable.getCaptureType() + " view.  Take faster snapshots<br />"
                + "using " + Platform.getDefaultMetaKeyName() + "-p or the Toolbox camera button.</center></html>",
                JLabel.CENTER);
        infoLabel.setForeground(Color.GRAY);
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
        infoPanel.add(infoLabel);
        //main panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING));
        mainPanel.add(optionsPanel);
        mainPanel.add(Box.createVerticalStrut(PADDING));
        mainPanel.add(filePanel);
        mainPanel.add(Box.createVerticalStrut(PADDING));
        mainPanel.add(buttonPanel);
        mainPanel.add(Box.createVerticalStrut(PADDING));
        mainPanel.add(infoPanel);
        mainPanel.add(Box.createVerticalStrut(PADDING));
        //frame
        this.getContentPane().add(mainPanel, BorderLayout.CENTER);
        setTitle(NAME + ": " + viewer.getImageTitle());
        // Links this window to the viewer under NAME.
        viewer.associatePluginWindow(NAME, this);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        pack();
        // Placed after pack so the viewer chooses a location from the real window size.
        setLocation(viewer.findGoodPluginWindowLocation(getSize()));
        setResizable(false);
        setVisible(true);
        snapshotButton.requestFocusInWindow();
        // The name is filled only after the window is shown. updateEnabled must follow it, so the
        // buttons reflect the generated path.
        updateSnapshotFileText();
        updateEnabled();
    }
    //find a non-existing file name for the snapshot
    private File makeSnapshotFile() {
        // With title "scan", the base name is scan.png. It sits in the desktop folder or beside
        // the loaded file, and findUniqueFilename then picks the returned name.
        String filename = viewer.getImageTitle() + EXTENSION;
        File imageDir;
        if (desktopButton.isSelected()) {
            imageDir = Platform.getDesktopDir();
        } else {
            imageDir = viewer.getLoadedFile().getParentFile();
        }
        File file = new File(imageDir, filename);
        return FileUtilities.findUniqueFilename(file);
    }
    private void updateSnapshotFileText() {
        snapshotText.setText(makeSnapshotFile().toString());
    }
    /**
     * Both buttons share one rule: they act on the file named in the text, so they are enabled
     * only when it exists.
     */
    private void updateEnabled() {
        File snapshotFile = new File(snapshotText.getText());
        playFileButton.setEnabled(snapshotFile.exists());
        showFileButton.setEnabled(snapshotFile.exists());
    }
}
