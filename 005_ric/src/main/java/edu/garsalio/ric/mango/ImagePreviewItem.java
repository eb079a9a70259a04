/*
 * Holds one image entry in a preview list: its file, parsed header, display name, selection and
 * timeseries flags, and the Swing labels and panel that show it. The file and header are fixed at
 * construction, and everything else is set later by callers. Associated files gathered through
 * addAssociatedFile are compared between entries by hasSharedFiles.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.Header;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImagePreviewItem implements PreviewItem {
    private boolean isSelected;

    private String name;

    private final File file;
    private final Header header;

    private JLabel label;

    private JLabel dataLabel;
    private JLabel roiLabel;

    private JPanel panel;

    private boolean isTimeseries;

    /**
     * Lookups use File.equals, which compares pathnames, so two File objects naming one file by
     * different path strings count as different.
     */
    private final Vector<File> associatedFiles = new Vector<File>();

    public ImagePreviewItem(String aName, File aFile, Header aHeader) {
        name = aName;

        file = aFile;
        header = aHeader;
    }

    public File getFile() { return file; }

    public Header getHeader() { return header; }

    /**
     * Duplicates are not filtered, so adding the same file twice stores it twice.
     */
    public void addAssociatedFile(File aFile) { associatedFiles.add(aFile); }

    public boolean containsAssociatedFile(File aFile) {
        return associatedFiles.contains(aFile);
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes alter this item's associated
     * files.
     */
    public Vector<File> getAllAssociatedFiles() { return associatedFiles; }

    public void setSelected(boolean bool) { isSelected = bool; }

    public boolean isSelected() { return isSelected; }

    public void setLabel(JLabel aLabel) { label = aLabel; }

    public JLabel getLabel() { return label; }

    public void setPanel(JPanel aPanel) { panel = aPanel; }

    public JPanel getPanel() { return panel; }

    public String getName() { return name; }

    public void setName(String aName) { name = aName; }

    public String toString() { return name; }

    public JLabel getDataLabel() { return dataLabel; }

    public void setDataLabel(JLabel label) { dataLabel = label; }

    public JLabel getROILabel() { return roiLabel; }

    public void setROILabel(JLabel label) { roiLabel = label; }

    public boolean isTimeseries() { return isTimeseries; }

    public void setTimeseries(boolean bool) { isTimeseries = bool; }

    // walks the smaller of the two associated file lists, looking each file up in the other
    public boolean hasSharedFiles(ImagePreviewItem pi) {
        // If either list is empty, the result is false without any scanning.
        if(associatedFiles.size() > 0 && pi.associatedFiles.size() > 0) {
            // With sizes 2 and 5, the 2 files are walked and each contains call scans up to 5, so
            // at most 10 comparisons are made; equal sizes take the else branch.
            if(associatedFiles.size() < pi.associatedFiles.size()) {
                Enumeration<File> en = associatedFiles.elements();
                while(en.hasMoreElements()) {
                    File file = en.nextElement();
                    if(pi.associatedFiles.contains(file)) { return true; };
                }
            } else {
                Enumeration<?> en = pi.associatedFiles.elements();
                while(en.hasMoreElements()) {
                    File file = (File)en.nextElement();
                    if(associatedFiles.contains(file)) { return true; };
                }
            }
        }

        return false;
    }
};
