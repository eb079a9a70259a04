package edu.garsalio.ric.mango.dialogs.modal;

import edu.garsalio.ric.mango.ImageLoader;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.MangoPlaceholderTextField;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPaneItem;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * A specialized dialog class for selecting images, overlays, and ROIs for
 * importation.
 */
public class URLLoaderDialog extends JPanel implements MangoFocusableOptionPaneItem {
    
    private final JTabbedPane tabbedPane;    
    private final JTextField result;    
    private JButton cancelButton;    
    /**
     * Kept in the same order as the tabs: a loader is added only when its tab is added. Tab index
     * i therefore always maps to loaders.get(i).
     */
    private final Vector<ImageLoader> loaders = new Vector<ImageLoader>();
    
    private static final long serialVersionUID = 1;
    public static final String MESSAGE = "Enter a URL or make a selection from below...";
    public static final int MODE_IMAGE = 0;
    public static final int MODE_OVERLAY = 1;
    public static final int MODE_ROI = 2;

    /**
     * Creates a <B>URLLoaderDialog</B> object, which contains a text field for
     * entering a URL and a tabbed pane displaying the selection panels of the
     * loaded loader plugins.
     * @param mango instance of Mango
     * @param viewer selected SliceViewer or null
     * @param mode one of MODE_IMAGE, MODE_OVERLAY, or MODE_ROI
     * @param loadButton import button to press when URL selected
     */
    public URLLoaderDialog(Mango mango, SliceViewer viewer, int mode, JButton loadButton) {        
        // The field's empty state shows MESSAGE as placeholder text. hasUserEnteredURL() treats
        // that exact text as "not entered".
        result = new MangoPlaceholderTextField(MESSAGE, 30);
        result.setMinimumSize(result.getPreferredSize());
        result.setMaximumSize(result.getPreferredSize());
        
        JLabel label = new JLabel("URL: ");
        
        // Direct import panel.
        JPanel directPanel = new JPanel();
        directPanel.setLayout(new BoxLayout(directPanel, BoxLayout.X_AXIS));
        directPanel.add(label);                
        directPanel.add(result);
        
        // Tabbed pane of loaders.
        tabbedPane = new JTabbedPane();
        
        Vector<ImageLoader> allLoaders = mango.getToolBox().getLoaders();
        Enumeration<ImageLoader> en = allLoaders.elements();
        while (en.hasMoreElements()) {
            ImageLoader il = en.nextElement();
            
            // Get a new instance of the plugin.
            ImageLoader ilNew = null;
            try {
                // A new instance is made per dialog, so the selection state kept by this dialog
                // never touches the toolbox's own loader instances. A loader class that cannot be
                // instantiated is logged and skipped, and the other loaders still load.
                ilNew = il.getClass().newInstance();
                JPanel selectionPanel = null;
                if (mode == MODE_IMAGE) {
                    selectionPanel = ilNew.getImageSelectionPanel(loadButton);
                } else if (mode == MODE_OVERLAY) {
                    // Overlay and ROI modes read the file name and dimensions from the viewer, so
                    // viewer must be non-null in those modes. Only image mode accepts a null
                    // viewer.
                    selectionPanel = ilNew.getOverlaySelectionPanel(
                        viewer.getLoadedFile().getName(),
                        viewer.getVolume().getImageDimensions(),
                        viewer.getVolume().getVoxelDimensions(),
                        loadButton);
                } else if (mode == MODE_ROI) {
                    selectionPanel = ilNew.getROISelectionPanel(
                        viewer.getLoadedFile().getName(),
                        viewer.getVolume().getImageDimensions(),
                        viewer.getVolume().getVoxelDimensions(),
                        loadButton);
                }
                // A loader returning null for this mode gets no tab, and any mode value other than
                // the three constants gives no tabs at all.
                if (selectionPanel != null) {
                    tabbedPane.addTab(PluginManagerDialog.getPluginName(ilNew), selectionPanel);
                    loaders.add(ilNew);
                }
            } catch (IllegalAccessException ex) {
                AppLogger.error(ex);
            } catch (InstantiationException ex) {
                AppLogger.error(ex);
            }
        }
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(directPanel);
        add(tabbedPane);
    }
          
    //--------------------------------------------------------------------------
    /**
     * Returns the URL or absolute path from the text field if it was edited.
     * Otherwise, the absolute path is returned from the active loader. If 
     * the text field contained text in the placeholder text field style, this is 
     * always considered not set.
     * @return String with URL or absolute path
     */
    public String getURL() {
        String url = null;
        // Typed text takes precedence over any tab selection. The result is null when nothing is
        // typed and no tab exists.
        if (hasUserEnteredURL()) {
            url = result.getText();
        } else {
            int selectedIndex = tabbedPane.getSelectedIndex();
            if (selectedIndex >= 0) {
                ImageLoader selectedLoader = loaders.get(selectedIndex);
                url = selectedLoader.getSelectedAbsolutePath();
            }
        }
        return url;
    }
    
    /**
     * Returns whether the selected loader imports into world space or voxel 
     * space.
     * @return TRUE if imported in world space, FALSE otherwise
     */
    public boolean isImportingInWorldSpace() {
        int selectedIndex = tabbedPane.getSelectedIndex();
        if (selectedIndex >= 0) {
            ImageLoader selectedLoader = loaders.get(selectedIndex);
            return selectedLoader.isImportingInWorldSpace();
        } else {
            return false;
        }
    }
    
    /**
     * Returns if the selected loader is importing an ROI file.
     * @return TRUE if an ROI file, FALSE otherwise
     */
    public boolean isImportingROI() {
        int selectedIndex = tabbedPane.getSelectedIndex();
        if (selectedIndex >= 0) {
            ImageLoader selectedLoader = loaders.get(selectedIndex);
            return selectedLoader.isImportingROI();
        } else {
            return false;
        }
    }
    
    /**
     * Returns if the selected loader is importing a parametric overlay file.
     * @return TRUE if a parametric overlay, FALSE otherwise
     */
    public boolean isParametricOverlay() {
        int selectedIndex = tabbedPane.getSelectedIndex();
        if (selectedIndex >= 0) {
            ImageLoader selectedLoader = loaders.get(selectedIndex);
            return selectedLoader.isParametricOverlay();
        } else {
            return false;
        }
    }

    /**
     * Returns TRUE if the user entered a URL into the text field. Otherwise, 
     * returns whether the selected loader refers to a public location.
     * @return TRUE if public Internet URL, FALSE otherwise
     */
    public boolean isPublic() {
        // If the text field has user URL, always assume public.
        if (hasUserEnteredURL()) {
            // A typed URL is always reported as public, whatever the selected loader would say.
            return true;
        }
        
        int selectedIndex = tabbedPane.getSelectedIndex();
        if (selectedIndex >= 0) {
            ImageLoader selectedLoader = loaders.get(selectedIndex);
            return selectedLoader.isPublic();
        } else {
            return false;
        }
    }
    
    /**
     * Returns if the user entered a URL into the text field.
     * @return TRUE if user entered a URL, FALSE otherwise
     */
    private boolean hasUserEnteredURL() {
        // Blank or whitespace-only text counts as not entered. So does text equal to MESSAGE, even
        // when the user typed it.
        return (result.getText().trim().length() > 0
            && !result.getText().equals(MESSAGE));
    }

    @Override
    public void doFocus() {
        // Focus goes to the cancel button only after setCancelButton has supplied one; before
        // that, this call does nothing.
        if (cancelButton != null) {
            cancelButton.requestFocus();
        }
    }
    
    public JButton getCancelButton() {
        return cancelButton;
    }
    
    public void setCancelButton(JButton cancelButton) {
        this.cancelButton = cancelButton;
    }
}
