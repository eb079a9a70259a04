package edu.garsalio.ric.visualization.surface;

import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.DisplayInfo;
import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.mango.ViewerAssociated;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.visualization.surface.building.SurfaceBuildParameters;
import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;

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

/**
 * Window listing information about the surface and the shapes
 * of a renderer, including their build parameters and sizes.
 */
public class SurfaceInfoDialog extends JFrame implements ViewerAssociated {
	private final SurfaceRenderer renderer; //the renderer associated to the surface
	private JScrollPane scrollPane; //scrollbar for text
	private JTextArea contents; //text of the surface info
	public static String DESCRIPTION = "Surface Info";
	//Size of default dialog
	public static final Dimension START_SIZE = new Dimension(450, 400);
	
	//Number formatter for dialog statistics
	private static final DisplayNumberFormatter FORMATTER = new DisplayNumberFormatter(0);

	private static final long serialVersionUID = 1L;

	/**
	 * Simple constructor
	 * @param renderer Renderer object associated with this dialog
	 */
	public SurfaceInfoDialog(SurfaceRenderer renderer) {
		this.renderer = renderer;
		// The renderer must be assigned first, because createAndShow reads the viewer through it.
		createAndShow();
	}

	/**
	 * Creates the main panel and shows it.
	 */
	private void createAndShow() {
		//Create a scrollable text area
		contents = new JTextArea();
		contents.setEditable(false);
		contents.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		scrollPane = new JScrollPane(contents);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		//Add panel to the dialog
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		// The preferred size goes on the content pane so that pack() in updateInfo sizes the
		// window to START_SIZE.
		getContentPane().setPreferredSize(START_SIZE);
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		//Update info in window
		setTitle(DESCRIPTION + ": " + getViewer().getImageTitle());
		setIconImage(Constants.APP_ICON.getImage());
		setBackground(Constants.BACKGROUND_COLOR);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		// Runs before setVisible so the first frame shown is already filled, packed and
		// positioned.
		updateInfo();

		//Show the dialog
		setVisible(true);
		setResizable(true);

		//Associate the dialog with the viewer
		getViewer().associateWindow(this);
	}
	
	/**
	 * Updates the tallies of vertices and triangles in the surface.
	 * Must be called after shapes have been added to or removed from
	 * the surface.
	 */
	public void updateInfo() {
		//Reset the set text
		contents.setText("");

		//Cycle through the shapes
		Vector<CompositeSurface> surfaces = renderer.getShapes();
		// An empty shape list leaves the text area blank, but the window is still packed.
		Iterator<CompositeSurface> it = surfaces.iterator();
		while (it.hasNext()) {
			CompositeSurface surface = it.next();
			
			//Get summary string
			if (surface.isBaseSurface()) {
				contents.append("Surface \n");
			} else {
				contents.append("Shape: " + surface.getName() + "\n");
			}
			// Build parameters take precedence. A base surface without them falls back to its
			// description, and any other shape without them shows only its name and counts.
			if (surface.getParams() != null) {
				contents.append(makeBuildString(surface.getParams()) + "\n");
			} else if (surface.isBaseSurface()) {
				contents.append(surface.getDescription() + "\n");
			}
			
			//Print out # points and # triangles
			contents.append("  Points=" + surface.getNumPoints() + "\n");
			contents.append("  Triangles=" + surface.getNumTriangles() + "\n\n");
		}

		//Record changes in dialog and make sure it is properly sized
		pack();
		// With no renderer frame, the window keeps its current location.
		Frame frame = renderer.getFrame();
		if (frame != null) {
			setLocation(DisplayInfo.getCenterDialogLocationRelative(frame, getSize()));
		}
		// Appending leaves the caret at the end, so moving it back scrolls the view to the first
		// line.
		contents.setCaretPosition(0);
	}
	
	/**
	 * Builds the indented parameter block, one setting per line.
	 */
	private String makeBuildString(SurfaceBuildParameters params) {
		//Basic parameters
		String shrinkWrapStr = null;
		if (params.useShrinkWrap()) {
			if (params.useShrinkWrap3D()) {
				shrinkWrapStr = "3-D";
			} else if (params.shrinkWrapCode == 0) {
				shrinkWrapStr = "Axial";
			} else if (params.shrinkWrapCode == 1) {
				shrinkWrapStr = "Coronal";
			} else if (params.shrinkWrapCode == 2) {
				shrinkWrapStr = "Sagittal";
			}
		} else {
			shrinkWrapStr = "(none)";
		}
		String str = "  Threshold: ";
		str += "Lower=" + params.thresholdMin + " ";
		// The upper threshold is printed only when a range is in use.
		if (params.doRange) {
			str += "Upper=" + params.thresholdMax;
		}
		str += "\n  Shrink Wrap: " + shrinkWrapStr;
		if (params.doImageSmoothing) {
			str += "\n  Image Smoothing: Width=" + params.getFilterFWHM() + " Kernel=" + params.getFilterSize();
		} else {
			str += "\n  Image Smoothing: (none)";
		}
		str += "\n  Resolution: X=" + params.resX + " Y=" + params.resY + " Z=" + params.resZ;
		if (params.doSurfaceSmoothing) {
			str += "\n  Surface Smoothing: Error=" + params.featureError + " Angle=" + params.featureAngle + 
				"° Iterations=" + params.surfaceSmoothingIterations;
		} else {
			str += "\n  Surface Smoothing: (none)";
		}
		// Dividing by 1000 turns milliseconds into seconds, so 2500 becomes 2.5 before formatting.
		str += "\n  Build Time: " + FORMATTER.format(params.buildTime / 1000.0) + "s";
		return str;
	}

	@Override
	public MangoSliceViewer getViewer() {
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
