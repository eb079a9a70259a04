/*
 * Shows a modal chooser for picking one existing file or folder, and returns it as a File, or null
 * when the user cancels. When Platform.MAC is set, each method uses a native AWT FileDialog
 * filtered by MangoFileFilter; otherwise it uses a Swing JFileChooser with no parent. Each path
 * sets the shared open flag just before the blocking call and clears it right after, so isOpen
 * reports whether one of these choosers is on screen.
 */
package edu.garsalio.ric.mango.dialogs.modal.file;

import edu.garsalio.ric.mango.platform.Platform;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;

public final class OpenFileDialog {
    /**
     * Shared by both methods; true only while a chooser call is blocked waiting for the user.
     */
    private static boolean open;
    
    private OpenFileDialog() {}
    
    public static File showOpenFileChooser(Window window,
            String startDirectory,
            String[] extensions,
            String description) {
        
        if (Platform.MAC) {
            FileDialog fileDialog = null;
            // FileDialog has separate Frame and Dialog constructors, so the owner's type picks
            // one; any other window gives an unowned dialog.
            if (window instanceof Frame) {
                fileDialog = new FileDialog((Frame)window, "Open File", FileDialog.LOAD);
            } else if (window instanceof Dialog) {
                fileDialog = new FileDialog((Dialog)window, "Open File", FileDialog.LOAD);
            } else {
                fileDialog = new FileDialog((Frame)null, "Open File", FileDialog.LOAD);
            }
            fileDialog.setDirectory(startDirectory);
            
            // With null extensions the filter accepts every name. FileDialog shows no description,
            // so null is passed.
            fileDialog.setFilenameFilter(new MangoFileFilter(extensions,null));
            open = true;
            fileDialog.setVisible(true);
            open = false;
            String selectedFileString = fileDialog.getFile();
            String selectedDirString = fileDialog.getDirectory();
            // getFile is null or empty on cancel; otherwise the result is rebuilt from the chosen
            // directory and name.
            if (selectedFileString != null && selectedFileString.length() > 0) {
                return new File(selectedDirString,selectedFileString);
            }
            return null;
        } else {
            JFileChooser fileChooser = new JFileChooser();
            if (startDirectory != null) {
                fileChooser.setCurrentDirectory(new File(startDirectory));
            }
            // The filter is added only when both extensions and description are given; otherwise
            // the chooser keeps its default filter.
            if (extensions != null && description != null) {
                fileChooser.addChoosableFileFilter(new MangoFileFilter(extensions,description));
                // addChoosableFileFilter appends, so the last entry is the filter just added,
                // which this makes the active one.
                fileChooser.setFileFilter(fileChooser.getChoosableFileFilters()[fileChooser.getChoosableFileFilters().length-1]);
            }
            open = true;
            int value = fileChooser.showOpenDialog(null);
            open = false;
            File selectedFile = null;
            if (value == JFileChooser.APPROVE_OPTION) {
                selectedFile = fileChooser.getSelectedFile();
            }
            return selectedFile;
        }
    }
    
    /**
     * Same flow as showOpenFileChooser, but only directories can be chosen.
     */
    public static File showOpenFolderChooser(Object frame, String startDirectory) {
        if (Platform.MAC) {
            FileDialog fileDialog = null;
            if (frame instanceof Frame) {
                fileDialog = new FileDialog((Frame)frame, "Open Folder", FileDialog.LOAD);
            } else {
                fileDialog = new FileDialog((Dialog)frame, "Open Folder", FileDialog.LOAD);
            }
            fileDialog.setDirectory(startDirectory);
            // The folder-only filter passes directories, and the macOS AWT property switches the
            // native dialog to directory selection. The property is set back to false after the
            // dialog closes, so later file dialogs pick files again.
            fileDialog.setFilenameFilter(new MangoFileFilter(true));
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            open = true;
            fileDialog.setVisible(true);
            open = false;
            System.setProperty("apple.awt.fileDialogForDirectories", "false");
            String selectedFileString = fileDialog.getFile();
            String selectedDirString = fileDialog.getDirectory();
            if (selectedFileString != null && selectedFileString.length() > 0) {
                return new File(selectedDirString,selectedFileString);
            }
            return null;
        } else {
            JFileChooser fileChooser = new JFileChooser();
            if (startDirectory != null) {
                fileChooser.setCurrentDirectory(new File(startDirectory));
            }
            // Swing's directory mode; getSelectedFile then returns the folder itself.
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            open = true;
            int value = fileChooser.showOpenDialog(null);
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
}
