/*
 * Shows a modal chooser for choosing where to save a file or folder, and returns the chosen File,
 * or null on cancel. When Platform.MAC is set, the file method uses a native AWT FileDialog and
 * the folder method reuses OpenFileDialog's folder chooser. Otherwise, and always in the accessory
 * variant, a Swing JFileChooser is shown. The open flag is set around each blocking call so isOpen
 * can report a showing chooser.
 */
package edu.garsalio.ric.mango.dialogs.modal.file;

import edu.garsalio.ric.mango.platform.Platform;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

public final class SaveFileDialog {
    /**
     * True only while a chooser from this class waits for the user; the macOS folder branch sets
     * OpenFileDialog's flag instead of this one.
     */
    private static boolean open;
    public static final String TEXT_SAVE_FILE = "Save File";
    
    private SaveFileDialog() {}
    
    public static File showSaveFileChooser(Window window,
            String startDirectory,
            String filename) {
        
        if (Platform.MAC) {
            FileDialog fileDialog = null;
            String ext = null;
            // The suffix from the last dot of the suggested name is kept so it can be restored
            // later, e.g. "scan.nii" gives ".nii". A name without a dot leaves ext null.
            if (filename.indexOf('.') != -1) {
                ext = filename.substring(filename.lastIndexOf('.'));
            }

            if (window instanceof Frame) {
                fileDialog = new FileDialog((Frame)window, TEXT_SAVE_FILE, FileDialog.SAVE);
            } else if (window instanceof Dialog) {
                fileDialog = new FileDialog((Dialog)window, TEXT_SAVE_FILE, FileDialog.SAVE);
            } else {
                fileDialog = new FileDialog((Frame)null, TEXT_SAVE_FILE, FileDialog.SAVE);
            }
            
            fileDialog.setDirectory(startDirectory);
            // Pre-fills the suggested name in the native dialog.
            fileDialog.setFile(filename);
            open = true;
            fileDialog.setVisible(true);
            open = false;
            String selectedFileString = fileDialog.getFile();
            String selectedDirString = fileDialog.getDirectory();
            File selectedFile = null;
            if (selectedFileString!=null && selectedFileString.length()>0) {
                // A typed name with no dot gets the suggested suffix, so "result" becomes
                // "result.nii". A name that already holds a dot, such as "result.txt", is kept
                // unchanged.
                if (ext!=null && selectedFileString.indexOf('.')==-1) {
                    selectedFileString += ext;
                }
                selectedFile = new File(selectedDirString, selectedFileString);
            }
            return selectedFile;
        } else {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setCurrentDirectory(new File(startDirectory));
            // Selecting a file inside startDirectory pre-fills the name field; this Swing branch
            // adds no extension to what the user types.
            fileChooser.setSelectedFile(new File(startDirectory,filename));
            open = true;
            int value = fileChooser.showSaveDialog(null);
            open = false;
            File selectedFile = null;
            if (value == JFileChooser.APPROVE_OPTION) {
                selectedFile = fileChooser.getSelectedFile();
            }
            return selectedFile;
        }
    }
    
    public static File showSaveFolderChooser(Object frame, String startDirectory) {
        if (Platform.MAC) {
            return OpenFileDialog.showOpenFolderChooser(frame, startDirectory);
        } else {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setCurrentDirectory(new File(startDirectory));
            // Preselects the start directory itself, so approving at once returns it.
            fileChooser.setSelectedFile(new File(startDirectory));
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            open = true;
            int value = fileChooser.showSaveDialog(null);
            open = false;
            File selectedFile = null;
            if (value == JFileChooser.APPROVE_OPTION) {
                selectedFile = fileChooser.getSelectedFile();
            }
            return selectedFile;
        }
    }
    
    public static boolean isOpen() {
        return open;
    }
    
    /**
     * Uses JFileChooser on every platform. The optional accessory panel is shown alongside the
     * file list, and unlike the other methods the dialog is parented to window.
     */
    public static File showSaveFileChooserWithAccessory(Window window,
            String startDirectory,
            String filename,
            JComponent accessoryPanel) {
        
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDirectory));
        fileChooser.setSelectedFile(new File(startDirectory,filename));
        if (accessoryPanel != null) {
            fileChooser.setAccessory(accessoryPanel);
        }
        open = true;
        int value = fileChooser.showSaveDialog(window);
        open = false;
        File selectedFile = null;
        if (value == JFileChooser.APPROVE_OPTION) {
            selectedFile = fileChooser.getSelectedFile();
        }
        return selectedFile;
    }
}
