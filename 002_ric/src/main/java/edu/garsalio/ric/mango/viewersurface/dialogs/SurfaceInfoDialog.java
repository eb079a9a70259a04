/*
 * Shows a resizable, read-only text window listing each shape held by a surface viewer, with its
 * build settings and its point and triangle counts. The constructor builds a text area inside a
 * scroll pane and fills it through updateInfo. It then shows the window and registers it with the
 * slice viewer. Callers can run updateInfo again to rebuild the text from the renderer's current
 * shapes and recenter the window. Closing only hides the window, so the same instance can be shown
 * again.
 */
package edu.garsalio.ric.mango.viewersurface.dialogs;

import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceBuildParameters;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SurfaceInfoDialog extends JFrame implements ViewerAssociated {
    /**
     * Supplies the shape list, the parent frame used for centering, and the slice viewer this
     * window is registered with.
     */
    private final SurfaceViewer renderer;
    private JTextArea contents;

    public static final String DESCRIPTION = "Surface Info";
    public static final Dimension START_SIZE = new Dimension(450, 400);
    public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
    private static final long serialVersionUID = 1L;

    public SurfaceInfoDialog(SurfaceViewer renderer) {
        this.renderer = renderer;
        // The renderer must be assigned before this call, because createAndShow reads it through
        // getViewer and updateInfo.
        createAndShow();
    }


    private final void createAndShow() {
        // Create the dialog
        contents = new JTextArea();
        contents.setEditable(false);
        contents.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        
        JScrollPane scrollPane = new JScrollPane(contents);
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // The preferred size is set on the content pane so that pack in updateInfo gives a 450x400
        // window instead of sizing it to the text.
        getContentPane().setPreferredSize(START_SIZE);
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // Other set-up
        setTitle("Surface Info: " + getViewer().getImageTitle());
        setIconImage(MangoStyle.ICON_APP.getImage());
        setBackground(MangoStyle.COLOR_BACKGROUND);
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        // Filling the text and running pack before setVisible means the window is already sized
        // and placed when it first appears.
        updateInfo();
        setVisible(true);
        setResizable(true);
        // Registering with the viewer makes this window one of the viewer's associated windows,
        // described by getDescription.
        getViewer().associateWindow(this);
    }


    /**
     * Clears the text and rebuilds it in the renderer's shape order. Each entry has a header, the
     * settings lines, the counts and a blank separator line. The window is then packed again and
     * centered on the renderer's frame when one exists.
     */
    public final void updateInfo() {
        contents.setText("");

        Vector<CompositeSurface> surfaces = renderer.getShapes();
        for (Iterator<CompositeSurface> it = surfaces.iterator(); it.hasNext(); ) {
            CompositeSurface surface = it.next();
            if (surface.isBaseSurface()) {
                contents.append("Surface \n");
            }
            else {
                contents.append("Shape: " + surface.getName() + "\n");
            }

            // A shape without build parameters gets no settings lines, unless it is the base
            // surface, which shows its description instead.
            if (surface.getParams() != null) {
                if (surface.isBaseSurface()) {
                    contents.append(makeBuildString(surface.getParams()) + "\n");
                }
                else {
                    contents.append(makeBuildString(surface.getParams()) + "\n");
                }
            }
            else if (surface.isBaseSurface()) {
                contents.append(surface.getDescription() + "\n");
            }

            contents.append("  Points=" + surface.getNumPoints() + "\n");
            contents.append("  Triangles=" + surface.getNumTriangles() + "\n\n");
        }

        pack();
        Frame frame = renderer.getFrame();
        if (frame != null) {
            setLocation(DisplayUtils.getCenterDialogLocationRelative(frame, getSize()));
        }
        // Moving the caret to the start scrolls the view back to the first entry, rather than
        // leaving it where the last append ended.
        contents.setCaretPosition(0);
    }


    private String makeBuildString(SurfaceBuildParameters params) {
        String str;

        // The threshold is labeled Maximum when negative mode is on and Minimum otherwise.
        str = "  " + (params.isUseNegative() ? "Maximum" : "Minimum") + " Threshold: " + params.getThreshold() + " ";
        str += "\n  Shrink Wrap: " + (params.isUseShrinkWrap() ? "Yes" : "No");

        if (params.isUseImageSmoothing()) {
            str += "\n  Image Smoothing: Width=" + params.getFilterFWHM() + " Kernel=" + params.getFilterSize();
        }
        else {
            str += "\n  Image Smoothing: (none)";
        }

        str += "\n  Resolution: X=" + params.getResX() + " Y=" + params.getResY() + " Z=" + params.getResZ();

        if (params.isUseSurfaceSmoothing()) {
            str += "\n  Surface Smoothing: Error=" + params.getFeatureError() + " Angle=" + params.getFeatureAngle() + "° Iterations=" + params.getSurfaceSmoothingIterations();
        }
        else {
            str += "\n  Surface Smoothing: (none)";
        }

        // The build time is divided by 1000.0 and labeled in seconds, so it is read as
        // milliseconds; for example, 2500 becomes 2.5 before formatting.
        str += "\n  Build Time: " + FORMATTER.format(params.getBuildTime() / 1000.0) + "s";

        return str;
    }


    @Override
    public SliceViewer getViewer() {
         // Delegates to the renderer, so the title and window registration use the renderer's
         // slice viewer.
         return renderer.getViewer();
    }


    @Override
    public JFrame getWindow() {
         return this;
    }


    @Override
    public String getDescription() {
         return DESCRIPTION;
    }
}
