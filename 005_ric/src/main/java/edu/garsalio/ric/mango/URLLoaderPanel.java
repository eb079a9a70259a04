package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.ListeningTextField;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Used to create a choice between ImageLoader implementations, as well as enter
 * a URL in a TextField to use in any chosen ImageLoader.
 * 
 */
public class URLLoaderPanel extends JPanel {
    /**
     * Static: measured once from the first frame by checkSize and shared by every ViewerFrame; 0
     * means not yet measured.
     */
    private static final long serialVersionUID = 1L;

    public static final int MODE_IMAGE = 0;

    public static final int MODE_OVERLAY = 1;

    public static final int MODE_ROI = 2;

    public static final String MESSAGE = "Enter a URL or make a selection from below...";

    private final JTabbedPane tabbedPane;

    private final JTextField result;

    private final JLabel label;

    private final Vector<ImageLoader> loaders = new Vector<ImageLoader>();

    private boolean usingMessage;

    /**
     * Constructor that takes Mango and the parent OrthogonalViewer window as
     * arguments, along with a JButton for receiving ActionEvents from and
     * declares appropriate GUI components. MODE_IMAGE, MODE_OVERLAY and
     * MODE_ROI are used by <code>mode</code> to display correct ImageLoader
     * Panels
     */
    public URLLoaderPanel(Mango mango, OrthogonalViewer viewer, int mode, JButton loadButton) {
        // Pinning the minimum and maximum to the preferred size keeps the X-axis BoxLayout from
        // stretching the field to fill the row.
        result = new ListeningTextField("", 30);
        result.setMinimumSize(result.getPreferredSize());
        result.setMaximumSize(result.getPreferredSize());

        // Only the first press while the placeholder shows does anything: it clears the text and
        // makes the field editable. After that, usingMessage stays false.
        result.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (usingMessage) {
                    result.setText("");
                    result.setForeground(Color.BLACK);
                    // The field was made unfocusable while showing the message, so focus must be
                    // re-enabled before requestFocus can take effect.
                    result.setFocusable(true);
                    result.requestFocus();
                    usingMessage = false;
                }
            }
        });

        label = new JLabel("URL: ");

        JPanel directPanel = new JPanel();

        directPanel.setLayout(new BoxLayout(directPanel, BoxLayout.X_AXIS));

        directPanel.add(label);
        directPanel.add(result);

        tabbedPane = new JTabbedPane();

        // Each loader class is instantiated again through its no-argument constructor, so
        // selections made in this panel live in the copies kept in loaders and not in the
        // toolbox's shared loaders.
        Vector<ImageLoader> allLoaders = mango.getToolBox().getLoaders();
        Enumeration<ImageLoader> en = allLoaders.elements();

        while (en.hasMoreElements()) {
            ImageLoader il = en.nextElement();
            ImageLoader ilNew = null;

            // make a copy of the loader (fresh version)
            try {
                ilNew = (ImageLoader) il.getClass().newInstance();
            } catch (Throwable ex) {
                System.err.println("URLLoaderPanel: " + ex.getMessage());
            }

            JPanel selectionPanel = null;

            // Overlay and ROI panels are given the viewer's loaded file name and volume
            // dimensions, so those modes need a viewer with a loaded file. A mode other than the
            // three constants adds no tab.
            if (mode == MODE_IMAGE) {
                selectionPanel = ilNew.getImageSelectionPanel(loadButton);
            } else if (mode == MODE_OVERLAY) {
                selectionPanel = ilNew.getOverlaySelectionPanel(viewer.getLoadedFile().getName(), viewer.getVolume().getImageDimensions(), viewer.getVolume().getVoxelDimensions(), loadButton);
            } else if (mode == MODE_ROI) {
                selectionPanel = ilNew.getROISelectionPanel(viewer.getLoadedFile().getName(), viewer.getVolume().getImageDimensions(), viewer.getVolume().getVoxelDimensions(), loadButton);
            }

            // A loader offering no panel for this mode gets no tab.
            if (selectionPanel != null) {
                tabbedPane.addTab(PluginManager.getPluginName(ilNew), selectionPanel);
                loaders.add(ilNew);
            }
        }

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(directPanel);

        // The placeholder is shown only when there are tabs to choose from. With none, the field
        // stays empty and focusable for direct typing.
        if (tabbedPane.getTabCount() > 0) {
            add(tabbedPane);

            result.setText(MESSAGE);
            result.setForeground(Color.GRAY);
            result.setFocusable(false);
            usingMessage = true;
        }
    }

    /**
     * Calls the requestFocus() method of <code>tabbedPane</code>
     */
    public void updateFocus() {
        tabbedPane.requestFocus();
    }

    /**
     * If the selected tab in <code>tabbedPane</code> or any input text in
     * <code>result</code> is found, the String is returned. Else null is
     * returned.
     */
    public String getURL() {
        // Typed text takes precedence over the tab selection. Blank text and the placeholder count
        // as empty. Typed text is returned untrimmed. Null is returned when nothing is typed and
        // no tab is selected.
        String url = null;

        if (result.getText().trim().length() > 0 && !result.getText().equals(MESSAGE)) {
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
     * Returns true or false depending on whether a chosen ImageLoader
     * implementation 'is a parametricOverlay', that is, is an ImageLoader
     * implemented specifically for native parametricOverlays.
     */
    public boolean isParametricOverlay() {
        // getSelectedIndex is -1 when no tab is selected, which gives false here and in the
        // methods below.
        int selectedIndex = tabbedPane.getSelectedIndex();
        if (selectedIndex >= 0) {
            ImageLoader selectedLoader = loaders.get(selectedIndex);
            return selectedLoader.isParametricOverlay();
        } else {
            return false;
        }
    }

    /**
     * Returns true or false depending on whether a chosen ImageLoader
     * implementation 'is importing an ROI', that is, is an ImageLoader
     * implemented for native ROI formats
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
     * Returns true or false depending on whether a chosen ImageLoader
     * implementation is importing in world space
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
     * Returns true or false depending on whether a chosen ImageLoader
     * implementation 'is public'
     */
    public boolean isPublic() {
        int selectedIndex = tabbedPane.getSelectedIndex();
        if (selectedIndex >= 0) {
            ImageLoader selectedLoader = loaders.get(selectedIndex);
            return selectedLoader.isPublic();
        } else {
            return false;
        }
    }
}
