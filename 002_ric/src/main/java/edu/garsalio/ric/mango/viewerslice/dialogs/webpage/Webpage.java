/*
 * Builds an interactive viewer webpage from the images, overlays, surfaces and atlas shown in a
 * SliceViewer, by running a bundled builder jar in a child Java process. The Swing window gathers
 * the choices in check boxes, panels and text fields. Create confirms any overwrite, then a
 * background thread unpacks the bundled zip (once per JVM on success), writes a parameters file,
 * assembles the command line, runs the builder and copies its output to the chosen path. The
 * static doCreateWebpage takes every choice as an argument, so it can also run against any
 * VolumeManager without this window. Names written into the parameters file must match the names
 * of the image and surface files passed on the command line, so both are built with the same name
 * helpers.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.webpage;

import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.components.MangoPlaceholderTextField;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.plugin.atlases.atlasfsl.AtlasFSL;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.gifti.GiftiFormat;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Window that collects the webpage options. It is the action listener for its buttons and most
 * check boxes, routing them by action command in actionPerformed, and it listens to the viewer's
 * overlay manager so its overlay list stays current.
 */
public class Webpage extends JFrame implements ActionListener, OverlayManagerListener { 
	private JButton openButton; 
	private JButton createButton; 
	
	private JCheckBox worldSpaceBox;
	private JCheckBox orientationBox;
	private JCheckBox smoothDisplayBox;
	private JCheckBox coordinateBox;
	private JCheckBox singleSliceOnlyBox;
	private JCheckBox kioskBox;
	private JCheckBox localBox;
	private JCheckBox overlaysBox;
	private JCheckBox paddingBox;
	private JCheckBox expandableBox;
	private JCheckBox radiologicalBox;
	private JCheckBox showRulerBox;
	private JCheckBox singleFileBox;
	private JCheckBox smallImageBox;
	private JCheckBox atlasBox;
	private JCheckBox surfaceBox;
	private JCheckBox showControlsBox;
	private JCheckBox showControlBarBox;
	private JCheckBox combineParametricBox;
	/**
	 * Kept as a field so makeDefaultOptions can select it; the Best For Web button is local to
	 * createUI and only reachable through the button group.
	 */
	private JRadioButton bestForSharingButton;

	/**
	 * Reads "File:" or "Dir:" depending on singleFileBox, as set by updateSingleFile.
	 */
	private JLabel outputFileLabel;
	private JLabel bestForInfoLabel;
    private JButton showFileButton;
    private JButton moreOptionsButton;
	
	private JPanel optionsPanel;
	private JPanel overlayPanel;
	private JPanel surfacePanel;
	private JPanel atlasPanel;
	
	private JComboBox<Atlas> atlasSelectBox;
	/**
	 * Output path shared by create, play, showFile, editSaveFile and updateEnabled; it names an
	 * .html file in single-file mode and a folder otherwise.
	 */
	private JTextField webpageText;
	private JTextField titleText;
	private JTextField footnoteText;
	
	private ImagePanel baseImagePanel;
	/**
	 * Rebuilt by updateOverlayPanel and handed to doCreateWebpage as the overlay list; a negative
	 * parametric overlay never gets its own entry.
	 */
	private Vector<ImagePanel> overlayImagePanels;
	/**
	 * Rebuilt by updateSurfacesPanel with one entry per surface of the viewer's surface renderer.
	 */
	private Vector<SurfacePanel> surfacePanels;
	
	/**
	 * Static, so the bundled zip is copied and unzipped at most once per JVM across all windows
	 * and direct doCreateWebpage calls; it becomes true only after a copy finishes without an
	 * IOException.
	 */
	private static boolean unpackedFiles = false;
	
	/*
	 * Action commands
	 */
	public static final String ACTION_ATLAS = "ACTION_ATLAS";
	/**
	 * Each command is compared with equals in actionPerformed; check boxes given no command
	 * (kioskBox, showControlsBox) report their label text instead, match none of these and fall
	 * through to updateEnabled.
	 */
	public static final String ACTION_BEST_SERVER = "ACTION_BEST_SERVER";
	public static final String ACTION_BEST_SHARING = "ACTION_BEST_SHARING";
	public static final String ACTION_CREATE = "ACTION_CREATE";
	public static final String ACTION_OPTIONS = "ACTION_OPTIONS";
	public static final String ACTION_OVERLAYS = "ACTION_OVERLAYS";
	public static final String ACTION_SURFACES = "ACTION_SURFACES";
	public static final String ACTION_PLAY = "ACTION_PLAY";
	public static final String ACTION_SELECT_FILE = "ACTION_SELECT_FILE";
	public static final String ACTION_SHOW = "ACTION_SHOW";
	public static final String ACTION_SINGLE_FILE = "ACTION_SINGLE_FILE";
	
	/*
	 * Misc
	 */
    public static final String DEFAULT_ATLAS_NAME = "Talairach (Nearest Grey Matter)";
	/**
	 * Shown under the preset radio buttons by actionPerformed and makeDefaultOptions to describe
	 * the active preset.
	 */
	public static final String BEST_FOR_WEB_TEXT = "Creates files designed for a web server (will not work locally).";
	public static final String BEST_FOR_SHARING_TEXT = "Creates a file that can be opened locally on a computer.";
	public static final String EXTENSION = ".html";
	/**
	 * Resource folder, resolved against the Mango class, from which unpackPapaya reads the bundled
	 * zip.
	 */
	public static final String LIB_RESOURCE_DIR = "lib/";
	public static final String NAME = "Create Webpage";
	/**
	 * Boolean words written into the parameters literal by writeParametersFile.
	 */
	public static final String TEXT_FALSE = "false";
	public static final String TEXT_TRUE = "true";
	
	/**
	 * Chunk size in bytes for copying the zip resource to disk.
	 */
	public static final int BUFFER_SIZE = 4096; 
	
	/**
	 * Pixel gap used for struts, margins and the outer border.
	 */
	public static final int PADDING = 8;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Removes a trailing .gz and then a trailing .nii, so brain.nii.gz and brain.nii both become
	 * brain while brain.img stays unchanged. Each cut happens at the first occurrence of the
	 * suffix text, so a.gz.nii.gz becomes a.
	 */
	private static String removeNiftiExtensions(String name) {
		String result = name;
		
		if (result.endsWith(".gz")) {
			result = result.substring(0, result.indexOf(".gz"));
		}
		
		if (result.endsWith(".nii")) {
			result = result.substring(0, result.indexOf(".nii"));
		}
		
		return result;
	}
	
	/**
	 * Same pattern for surfaces: a trailing .gii is removed, then a trailing .surf, so lh.surf.gii
	 * becomes lh.
	 */
	private static String removeGiftiExtensions(String name) {
		String result = name;
		
		if (result.endsWith(".gii")) {
			result = result.substring(0, result.indexOf(".gii"));
		}
		
		if (result.endsWith(".surf")) {
			result = result.substring(0, result.indexOf(".surf"));
		}
		
		return result;
	}
	
	/**
	 * Turns a name into an identifier-like token for the parameters literal. Every character
	 * outside A-Z, a-z and 0-9 becomes an underscore, and a leading digit or underscore gets an x
	 * prefix, so 3D brain-1 becomes x3D_brain_1. An empty name makes charAt(0) throw
	 * StringIndexOutOfBoundsException.
	 */
	private static String replaceNonAlphanumericCharacters(String name) {
		String result = name;
	 
		result = result.replaceAll("[^A-Za-z0-9]", "_");
		
		if (Character.isDigit(result.charAt(0)) || result.charAt(0) == '_') {
			result = 'x' + result;
		}
		
		return result;
	}
	
	/**
	 * The viewer must be set before createUI, because createUI reads its toolbox, overlays,
	 * surfaces and loaded file while it builds the controls.
	 */
	public Webpage(SliceViewer viewer) {
		this.viewer = viewer;
		createUI();
	}
	
	/** ActionListener **/
	@Override
	public void actionPerformed(ActionEvent ae) {
		// The two preset commands set singleFileBox and localBox together. They then refresh the
		// File/Dir label, regenerate the output path (replacing any typed path) and reapply the
		// enablement rules. Any unmatched command only reapplies updateEnabled.
		String command = ae.getActionCommand();
		
		if (command.equals(ACTION_SELECT_FILE)) {
			editSaveFile();
			updateEnabled();
		} else if (command.equals(ACTION_PLAY)) {
			play();
		} else if (command.equals(ACTION_SHOW)) {
			showFile();
		} else if (command.equals(ACTION_CREATE)) {
			create();
		} else if (command.equals(ACTION_OPTIONS)) {
			updateOptions();
		} else if (command.equals(ACTION_BEST_SHARING)) {
			singleFileBox.setSelected(true);
			localBox.setSelected(true);
			updateSingleFile();
			updateOutputFileText();
			updateEnabled();
			bestForInfoLabel.setText(BEST_FOR_SHARING_TEXT);
		} else if (command.equals(ACTION_BEST_SERVER)) {
			singleFileBox.setSelected(false);
			localBox.setSelected(false);
			updateSingleFile();
			updateOutputFileText();
			updateEnabled();
			bestForInfoLabel.setText(BEST_FOR_WEB_TEXT);
		} else if (command.equals(ACTION_SINGLE_FILE)) {
			updateSingleFile();
			updateOutputFileText();
			updateEnabled();
		} else if (command.equals(ACTION_OVERLAYS)) {
			updateOverlays();
		} else if (command.equals(ACTION_SURFACES)) {
			updateSurfaces();
		} else if (command.equals(ACTION_ATLAS)) {
			updateAtlas();
		} else {
			updateEnabled();
		}
    }  
	
	/** OverlayManagerListener **/
	@Override
	public void overlayAdded(ScreenVolume vol) { 
		// Both overlay callbacks ignore which volume changed; they rebuild the whole overlay list
		// and repack the window.
		updateOverlays(); 
	}  
	
	@Override
	public void overlayRemoved(ScreenVolume vol) { 
		updateOverlays(); 
	}
	
    /**
     * Source of the images, overlays, surfaces, atlases, position and display modes copied into
     * the page. It is final and assigned once in the constructor.
     */
    private final SliceViewer viewer;  
    
    /**
     * Confirms before an existing path is overwritten, then moves the slow build onto a new thread
     * so the event thread stays free to repaint.
     */
    private void create(){  
		if (new File(webpageText.getText()).exists()) {
			MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(this, "<html>This file already exists and will be overwritten.</html>", "Warning: File Exists",
					2, null, 2, new String[] { "Continue", "Cancel" }, "Cancel");
			jopf.show();
			String returnValue = jopf.getReturnOption();
		    // A dismissed dialog returns null and counts as Cancel.
		    if (returnValue == null || returnValue.equals("Cancel")) {
		    	return;
		    }
		} 
	    
	    // Each Create press starts its own thread. doCreate disables createButton on the event
	    // thread while the build runs.
	    Thread workThread = new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	doCreate();
	        }
	    });

	    workThread.start();
    }
    
    /**
     * Shared factory for the option check boxes; each one is drawn one point smaller than its
     * default font size.
     */
    private JCheckBox makeCheckBox(String name) {
    	JCheckBox cb = new JCheckBox(name);
		cb.setFont(cb.getFont().deriveFont(cb.getFont().getSize2D()-1));
		
		return cb;
    }
    
     /**
      * Builds every section top to bottom, wires the listeners, shows the window and only then
      * applies the defaults. makeDefaultOptions must run before updateOutputFileText, because
      * makeOutputFile picks between an .html file and a folder from singleFileBox, which stays
      * unselected until the defaults set it.
      */
     private void createUI() { 
    	/*
    	 * basic options
    	 */
    	atlasBox = makeCheckBox("Include atlas"); 
    	// preselect when the atlas bit of the coordinate type is set
    	atlasBox.setSelected((viewer.getToolBox().getCoordinateType()&8) != 0);
    	atlasBox.addActionListener(this);
    	atlasBox.setActionCommand(Webpage.ACTION_ATLAS);
    	
    	overlaysBox = makeCheckBox("Include overlays"); 
    	// Overlays start included only when the viewer already has some; surfaces below start
    	// included only when a surface renderer exists.
    	overlaysBox.setSelected(viewer.hasOverlays());
    	overlaysBox.addActionListener(this);
    	overlaysBox.setActionCommand(Webpage.ACTION_OVERLAYS);
    	
    	surfaceBox = makeCheckBox("Include surfaces"); 
    	surfaceBox.setSelected(viewer.getSurfaceRender() != null);
    	surfaceBox.addActionListener(this);
    	surfaceBox.setActionCommand(Webpage.ACTION_SURFACES);
    	
    	moreOptionsButton = new JButton("More Options...");
    	moreOptionsButton.addActionListener(this);
    	moreOptionsButton.setActionCommand(Webpage.ACTION_OPTIONS);
    	moreOptionsButton.setToolTipText("Lots more options...");
    	
    	JPanel basicOptionsPanel = new JPanel();
    	basicOptionsPanel.setLayout(new BoxLayout(basicOptionsPanel, BoxLayout.X_AXIS));
    	basicOptionsPanel.add(atlasBox);
    	basicOptionsPanel.add(overlaysBox);
    	basicOptionsPanel.add(surfaceBox);
    	basicOptionsPanel.add(Box.createHorizontalGlue());
    	basicOptionsPanel.add(moreOptionsButton);
    	
    	/*
    	 * settings
    	 */ 
        singleFileBox = makeCheckBox("Single File");
        singleFileBox.addActionListener(this);
        singleFileBox.setActionCommand(Webpage.ACTION_SINGLE_FILE);
        
        // localBox has no listener. updateEnabled forces it on and disables it while Single File
        // is selected.
        localBox = makeCheckBox("Encode Image Data"); 
        
        smallImageBox = makeCheckBox("Reduce Image Size");
 
        bestForSharingButton = new JRadioButton("Best For Sharing");
        bestForSharingButton.addActionListener(this);
        bestForSharingButton.setActionCommand(Webpage.ACTION_BEST_SHARING);
        JRadioButton bestForServerButton = new JRadioButton("Best For Web");
        bestForServerButton.addActionListener(this);
        bestForServerButton.setActionCommand(Webpage.ACTION_BEST_SERVER);
        // The group makes the two presets mutually exclusive; neither is selected until
        // makeDefaultOptions picks Best For Sharing.
        ButtonGroup group = new ButtonGroup();
        group.add(bestForServerButton);
        group.add(bestForSharingButton);
        
        bestForInfoLabel = new JLabel();
        bestForInfoLabel.setForeground(Color.GRAY);
        JPanel bestForInfoPanel = new JPanel();
    	bestForInfoPanel.setLayout(new BoxLayout(bestForInfoPanel, BoxLayout.X_AXIS));
    	bestForInfoPanel.add(Box.createHorizontalGlue());
    	bestForInfoPanel.add(bestForInfoLabel);
    	bestForInfoPanel.add(Box.createHorizontalGlue());
        
    	JPanel outputOptionsPanel = new JPanel();
    	outputOptionsPanel.setLayout(new BoxLayout(outputOptionsPanel, BoxLayout.X_AXIS));
    	outputOptionsPanel.add(Box.createHorizontalGlue());
    	outputOptionsPanel.add(singleFileBox);
    	outputOptionsPanel.add(Box.createHorizontalGlue());
    	outputOptionsPanel.add(localBox);
    	outputOptionsPanel.add(Box.createHorizontalGlue());
    	outputOptionsPanel.add(smallImageBox);
    	outputOptionsPanel.add(Box.createHorizontalGlue());
    	
    	JPanel outputBestPanel = new JPanel();
    	outputBestPanel.setLayout(new BoxLayout(outputBestPanel, BoxLayout.X_AXIS));
    	outputBestPanel.add(Box.createHorizontalGlue());
    	outputBestPanel.add(bestForSharingButton);
    	outputBestPanel.add(Box.createHorizontalGlue());
    	outputBestPanel.add(bestForServerButton);
    	outputBestPanel.add(Box.createHorizontalGlue());
    	
    	JPanel outputPanel = new JPanel();
    	outputPanel.setLayout(new BoxLayout(outputPanel, BoxLayout.Y_AXIS));
    	outputPanel.add(outputOptionsPanel);
    	outputPanel.add(outputBestPanel);
    	outputPanel.add(Box.createVerticalStrut(PADDING));
    	outputPanel.add(bestForInfoPanel);
    	outputPanel.add(Box.createVerticalStrut(PADDING));
    	outputPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Output Options"));
    	
    	/*
    	 * display options
    	 */
        smoothDisplayBox = makeCheckBox("Smooth Display");
        smoothDisplayBox.setToolTipText("If selected, linear interpolation is used when displaying images.");
        
    	orientationBox = makeCheckBox("Show Orientation");
    	orientationBox.setToolTipText("If selected, automatically turn on orientation markers.");
    	
        worldSpaceBox = makeCheckBox("World Space");
    	worldSpaceBox.setToolTipText("If selected, automatically use world space mode.");
        
        coordinateBox = makeCheckBox("Load At Current Coordinate");
        coordinateBox.setToolTipText("If selected, viewer will load and goto the currently selected coordinate");
        
        singleSliceOnlyBox = makeCheckBox("Main View Only");
        singleSliceOnlyBox.setToolTipText("If selected, only the main view slice direction will be displayed.");
        
        radiologicalBox = makeCheckBox("Radiological Display");
        radiologicalBox.setToolTipText("If selected, automatically use radiological display mode.");
        
		showRulerBox = makeCheckBox("Show Ruler");
		showRulerBox.setToolTipText("If selected, the ruler will automatically be displayed.");
        
    	JPanel displayOptionsPanel1 = new JPanel();
    	displayOptionsPanel1.setLayout(new BoxLayout(displayOptionsPanel1, BoxLayout.X_AXIS));
    	displayOptionsPanel1.add(Box.createHorizontalGlue());
    	displayOptionsPanel1.add(worldSpaceBox);
    	displayOptionsPanel1.add(Box.createHorizontalGlue());
    	displayOptionsPanel1.add(orientationBox);
    	displayOptionsPanel1.add(Box.createHorizontalGlue());
    	displayOptionsPanel1.add(smoothDisplayBox);
    	displayOptionsPanel1.add(Box.createHorizontalGlue());
    	
    	JPanel displayOptionsPanel2 = new JPanel();
    	displayOptionsPanel2.setLayout(new BoxLayout(displayOptionsPanel2, BoxLayout.X_AXIS));
    	displayOptionsPanel2.add(Box.createHorizontalGlue());
    	displayOptionsPanel2.add(coordinateBox);
    	displayOptionsPanel2.add(Box.createHorizontalGlue());
    	displayOptionsPanel2.add(singleSliceOnlyBox);
    	displayOptionsPanel2.add(Box.createHorizontalGlue());
    	
    	JPanel displayOptionsPanel3 = new JPanel();
    	displayOptionsPanel3.setLayout(new BoxLayout(displayOptionsPanel3, BoxLayout.X_AXIS));
    	displayOptionsPanel3.add(Box.createHorizontalGlue());
    	displayOptionsPanel3.add(showRulerBox);
    	displayOptionsPanel3.add(Box.createHorizontalGlue());
    	displayOptionsPanel3.add(radiologicalBox);
    	displayOptionsPanel3.add(Box.createHorizontalGlue());
    	
    	JPanel displayOptionsPanel = new JPanel();
    	displayOptionsPanel.setLayout(new BoxLayout(displayOptionsPanel, BoxLayout.Y_AXIS));
    	displayOptionsPanel.add(displayOptionsPanel1);
    	displayOptionsPanel.add(displayOptionsPanel2);
    	displayOptionsPanel.add(displayOptionsPanel3);
    	displayOptionsPanel.add(Box.createVerticalStrut(PADDING));
    	displayOptionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Display Options"));
    	
    	/*
    	 * misc
    	 */
    	kioskBox = makeCheckBox("Kiosk Mode");
    	// kioskBox gets a listener but no action command, so its clicks reach updateEnabled, which
    	// clears and disables the expand option while kiosk mode is on.
    	kioskBox.addActionListener(this);
    	kioskBox.setToolTipText("If selected, the menu bar will be hidden.");
    	
    	expandableBox = makeCheckBox("Show Expand Button");
    	expandableBox.setToolTipText("If selected, an expand/collapse button will appear in the menu bar.");
    	
        paddingBox = makeCheckBox("Show Margins");
        paddingBox.setToolTipText("If selected, padding is added to the viewer.");
        
        showControlsBox = makeCheckBox("Show Controls");
        // As with kioskBox, clicks reach updateEnabled, which clears and disables the control bar
        // box whenever controls are off.
        showControlsBox.addActionListener(this);
        showControlsBox.setToolTipText("If selected, increment/decrement and goto buttons will be displayed on the main slice view.");
        
        showControlBarBox = makeCheckBox("Show Control Bar");
        showControlBarBox.setToolTipText("If selected, control buttons will be displayed as a bar beneath the viewer.");
        
        combineParametricBox = makeCheckBox("Combine +/- Overlays");
        combineParametricBox.setToolTipText("If selected, parametric overlays will be combined into a single button/menu.");
        
    	JPanel miscOptionsPanel1 = new JPanel();
    	miscOptionsPanel1.setLayout(new BoxLayout(miscOptionsPanel1, BoxLayout.X_AXIS));
    	miscOptionsPanel1.add(Box.createHorizontalGlue());
    	miscOptionsPanel1.add(kioskBox);
    	miscOptionsPanel1.add(Box.createHorizontalGlue());
    	miscOptionsPanel1.add(expandableBox);
    	miscOptionsPanel1.add(Box.createHorizontalGlue());
    	miscOptionsPanel1.add(paddingBox);
    	miscOptionsPanel1.add(Box.createHorizontalGlue());
    	
    	JPanel miscOptionsPanel2 = new JPanel();
    	miscOptionsPanel2.setLayout(new BoxLayout(miscOptionsPanel2, BoxLayout.X_AXIS));
    	miscOptionsPanel2.add(Box.createHorizontalGlue());
    	miscOptionsPanel2.add(showControlsBox);
    	miscOptionsPanel2.add(Box.createHorizontalGlue());
    	miscOptionsPanel2.add(showControlBarBox);
    	miscOptionsPanel2.add(Box.createHorizontalGlue());
    	miscOptionsPanel2.add(combineParametricBox);
    	miscOptionsPanel2.add(Box.createHorizontalGlue());
    	
    	JPanel miscOptionsPanel = new JPanel();
    	miscOptionsPanel.setLayout(new BoxLayout(miscOptionsPanel, BoxLayout.Y_AXIS));
    	miscOptionsPanel.add(miscOptionsPanel1);
    	miscOptionsPanel.add(miscOptionsPanel2);
        miscOptionsPanel.add(Box.createVerticalStrut(PADDING));
    	miscOptionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Layout Options"));
    	
        /*
         * image
         */
    	baseImagePanel = new ImagePanel(viewer.getLoadedFile(), viewer.getBaseScreenVolume(), Mango.getInstance().getToolBox().getBaseImageIcon());
        JPanel basePanel = new JPanel();
        basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.Y_AXIS));
        basePanel.add(baseImagePanel);
        basePanel.add(Box.createVerticalStrut(PADDING));
        basePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Image"));
        
        /*
         * overlays
         */
        overlayPanel = new JPanel();
        overlayPanel.setLayout(new BoxLayout(overlayPanel, BoxLayout.Y_AXIS));
        overlayPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Overlays"));
        // The section is only hidden when overlays are excluded; updateOverlayPanel still fills
        // overlayImagePanels, and doCreateWebpage receives that vector either way.
        overlayPanel.setVisible(overlaysBox.isSelected());
        overlayImagePanels = new Vector<ImagePanel>();
        updateOverlayPanel();
        
        /*
         * surfaces
         */
        surfacePanel = new JPanel();
        surfacePanel.setLayout(new BoxLayout(surfacePanel, BoxLayout.Y_AXIS));
        surfacePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Surfaces"));       
        surfacePanel.setVisible(surfaceBox.isSelected());
        surfacePanels = new Vector<SurfacePanel>();
        updateSurfacesPanel();
        
        /*
         * atlas
         */
        Atlas[] atlases = viewer.getToolBox().getAllAtlases();
        
        // The combo box holds every toolbox atlas; updateAtlasPanel then chooses the current atlas
        // or the default-named one.
        atlasSelectBox = new MangoComboBox<Atlas>(atlases);
        updateAtlasPanel();
        
    	atlasPanel = new JPanel();
    	atlasPanel.setLayout(new BoxLayout(atlasPanel, BoxLayout.X_AXIS));
    	atlasPanel.add(Box.createHorizontalStrut(PADDING));
    	atlasPanel.add(atlasSelectBox);
    	atlasPanel.add(Box.createHorizontalStrut(PADDING));
    	atlasPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Atlas"));
    	atlasPanel.setVisible(atlasBox.isSelected());
    	
    	/*
         * title and footnote
         */
    	final int WIDTH = 26;
		
		titleText = new MangoPlaceholderTextField("Enter Title Here", WIDTH);
		// Minimum width and maximum height are both locked to the preferred size, so BoxLayout
		// stretches these fields only horizontally; the footnote and path fields below use the
		// same sizing.
		titleText.setMinimumSize(titleText.getPreferredSize());
		titleText.setMaximumSize(new Dimension(Integer.MAX_VALUE, titleText.getPreferredSize().height));
		
		footnoteText = new MangoPlaceholderTextField("Enter Footnote Here", WIDTH);
		footnoteText.setMinimumSize(footnoteText.getPreferredSize());
		footnoteText.setMaximumSize(new Dimension(Integer.MAX_VALUE, footnoteText.getPreferredSize().height));
		
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
		titlePanel.add(titleText);
		
        JPanel footnotePanel = new JPanel();
		footnotePanel.setLayout(new BoxLayout(footnotePanel, BoxLayout.X_AXIS));
		footnotePanel.add(footnoteText);
        
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        textPanel.add(titlePanel);
        textPanel.add(footnotePanel);
        textPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Title & Footnote"));
        
        /*
         * whole panel
         */

        optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        optionsPanel.add(basePanel);
        optionsPanel.add(Box.createVerticalStrut(PADDING));
        optionsPanel.add(overlayPanel);
        optionsPanel.add(Box.createVerticalStrut(PADDING));
        optionsPanel.add(surfacePanel);
        optionsPanel.add(Box.createVerticalStrut(PADDING));
        optionsPanel.add(atlasPanel);
        optionsPanel.add(Box.createVerticalStrut(PADDING));
        optionsPanel.add(displayOptionsPanel);
        optionsPanel.add(Box.createVerticalStrut(PADDING));
        optionsPanel.add(miscOptionsPanel);
        optionsPanel.add(Box.createVerticalStrut(PADDING));
        optionsPanel.add(outputPanel);
        optionsPanel.add(Box.createVerticalStrut(PADDING));
        optionsPanel.add(textPanel);
        // The full options block starts hidden; updateOptions toggles it and relabels the More
        // Options button.
        optionsPanel.setVisible(false);
        
        /*
         * snapshot file
         */  
        outputFileLabel = new JLabel("File: ");
        
        // Re-checks the Open and Show buttons on every key release, since both depend on whether
        // the typed path exists.
        KeyAdapter kl = new KeyAdapter() {
	  		@Override
	        public void keyReleased(KeyEvent ke) {
	             updateEnabled();
	        }
		};
		
		// The key listener is handed to the field so typing re-runs updateEnabled.
		webpageText = new MangoTextField("", WIDTH, kl, false, true);
		webpageText.setMinimumSize(webpageText.getPreferredSize());
		webpageText.setMaximumSize(new Dimension(Integer.MAX_VALUE, webpageText.getPreferredSize().height));
		
		JButton webpageTextSelectButton = new JButton("Select...");
    	webpageTextSelectButton.setActionCommand(Webpage.ACTION_SELECT_FILE);
    	webpageTextSelectButton.addActionListener(this);
		
    	JPanel filePanel = new JPanel();
    	filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.X_AXIS));
    	filePanel.add(outputFileLabel);
    	filePanel.add(webpageText);
    	filePanel.add(Box.createHorizontalStrut(PADDING));
    	filePanel.add(webpageTextSelectButton);
     	
    	/*
         * buttons
         */
    	openButton = new JButton("Open Webpage");
    	openButton.setActionCommand(Webpage.ACTION_PLAY);
   		openButton.addActionListener(this);
   		
    	showFileButton = new JButton("Show File");
    	showFileButton.setActionCommand(Webpage.ACTION_SHOW);
   		showFileButton.addActionListener(this);
    	
		createButton = new JButton("Create");
		createButton.addActionListener(this);
		createButton.setActionCommand(ACTION_CREATE);

		JPanel buttonPanel = new JPanel();
    	buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    	buttonPanel.add(openButton);
    	buttonPanel.add(showFileButton);
    	buttonPanel.add(Box.createHorizontalGlue());
    	buttonPanel.add(createButton);
    	
    	/*
         * info
         */
    	JLabel infoLabel = new JLabel("<html><center>Creates a dynamic webpage with an interactive viewer<br>using Papaya. <a href=\"#\">Learn more about Papaya</a>.</center></html>", JLabel.CENTER);
    	infoLabel.setForeground(Color.GRAY);
    	infoLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                DesktopUtilities.openURL("http://rii-mango.github.io/Papaya/");
            }
        });
    	
    	JPanel infoPanel = new JPanel();
    	infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
    	infoPanel.add(infoLabel);
    	
    	/*
         * dialog
         */ 
        
		viewer.getOverlayManager().addListener(this);
		// Stops overlay callbacks to this window once it closes; the removal is skipped while the
		// viewer itself is closing.
		this.addWindowListener( new WindowAdapter() { 	
    		 @Override
    		 public void windowClosed(WindowEvent we){
    			 if(!viewer.isClosing()){
    					viewer.getOverlayManager().removeListener(Webpage.this);
    			 }
             }
    	   });
		
    	JPanel mainPanel = new JPanel();
    	mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    	mainPanel.setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING));
    	mainPanel.add(basicOptionsPanel);
    	mainPanel.add(Box.createVerticalStrut(PADDING));
    	mainPanel.add(optionsPanel);
    	mainPanel.add(Box.createVerticalStrut(PADDING));
    	mainPanel.add(filePanel);
    	mainPanel.add(Box.createVerticalStrut(PADDING));
    	mainPanel.add(buttonPanel);
    	mainPanel.add(Box.createVerticalStrut(PADDING));
    	mainPanel.add(infoPanel);
    	mainPanel.add(Box.createVerticalStrut(PADDING));
    	
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		setTitle(NAME + ": " + viewer.getImageTitle());
		viewer.associatePluginWindow(NAME, this);
		    	
		// Closing disposes the window, which fires windowClosed and so the listener removal above.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack(); 
        // Placement is computed after pack so the viewer gets the window's final size.
        setLocation(viewer.findGoodPluginWindowLocation(getSize()));
        setResizable(false); 
        setVisible(true);
         
        createButton.requestFocusInWindow();
	        
   		makeDefaultOptions();
   	    updateOutputFileText();
        updateEnabled(); 
     }
     
    /**
     * Copies every widget's state into the static builder. It runs on the worker thread started by
     * create, so the components are read off the event thread.
     */
    private void createWebpage(){
    	doCreateWebpage(viewer, webpageText.getText(), baseImagePanel, overlayImagePanels, surfacePanels, localBox.isSelected(), overlaysBox.isSelected(), surfaceBox.isSelected(), worldSpaceBox.isSelected(),
    			orientationBox.isSelected(), smoothDisplayBox.isSelected(), coordinateBox.isSelected(), singleSliceOnlyBox.isSelected(), kioskBox.isSelected(), expandableBox.isSelected(), paddingBox.isSelected(),
    			singleFileBox.isSelected(), titleText.getText(), footnoteText.getText(), atlasBox.isSelected(), (Atlas)atlasSelectBox.getSelectedItem(), smallImageBox.isSelected(), 
    			showRulerBox.isSelected(), radiologicalBox.isSelected(), showControlsBox.isSelected(), showControlBarBox.isSelected(), combineParametricBox.isSelected());
    }

	/**
	 * Static entry point that takes every option as an argument, so a page can be built from any
	 * VolumeManager without this window. It prepares the temp dir, makes sure the builder is
	 * unpacked, writes the parameters file, assembles the command, runs it as a child process in
	 * the unpacked folder and copies the build output to saveLocation. IO and interrupt failures
	 * are logged, not thrown, so the caller gets no failure signal.
	 */
	public static void doCreateWebpage(VolumeManager viewer, String saveLocation, WebpageImage baseImagePanel, Vector<? extends WebpageImage> overlayImagePanels, Vector<? extends WebpageSurface> surfacePanels, boolean local, boolean useOverlays, boolean useSurfaces, boolean worldSpace, 
    		boolean orientation, boolean smoothDisplay, boolean coordinate, boolean singleSlice, boolean kiosk, boolean expandable, boolean padding, boolean singleFile, String title, String footnote, boolean useAtlas, Atlas atlas, boolean smallImage, boolean showRuler,
    		boolean radiological, boolean showControls, boolean showControlBar, boolean combineParametric){
		
    	// The temp dir must exist before the zip, the params file and any rewritten image or
    	// surface files are written into it.
    	FileUtilities.mkdirs(Platform.getTempDir());
    	
        unpackPapaya();
    	
        // The parameters file comes first because the command refers to its path. While building
        // the command, makeCommands also writes any temporary image and surface files that the
        // parameters refer to by name.
        File paramsFile = writeParametersFile(viewer, baseImagePanel, overlayImagePanels, surfacePanels, local, useOverlays, useSurfaces, worldSpace, orientation, smoothDisplay, coordinate, singleSlice, kiosk, expandable, padding, showRuler, radiological, showControls, showControlBar, combineParametric);
		String[] command = makeCommands(paramsFile, viewer, title, footnote, local, singleFile, useAtlas, atlas, overlayImagePanels, surfacePanels, smallImage);
        
        try {
            AppLogger.info("Papaya Builder Command: "+Arrays.toString(command));
            AppLogger.info("Papaya Builder Parameters: "+FileUtils.readFileToString(paramsFile));
        } catch (IOException ex) {
            AppLogger.error(ex);
        }
        
        BufferedReader brOut = null;
        BufferedReader brErr = null;
        
        try {
	        // Runs inside the unpacked builder folder with stderr merged into stdout, so all
	        // builder output arrives on the process input stream.
	        ProcessBuilder processBuilder = new ProcessBuilder(command);
	        processBuilder.directory(new File (Platform.getTempDir()+"/papaya"));
	        processBuilder.redirectErrorStream(true);
	
	        Process process = processBuilder.start();

	        brErr = new BufferedReader( new InputStreamReader(process.getErrorStream()) );
	        String line;
	        
	        // Each output line is logged. Reading the stream to its end before waitFor keeps the
	        // child from blocking on a full pipe.
	        while((line = brErr.readLine()) != null) {
	            AppLogger.error(line);
	        }
	        
	        brOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        
	        while((line = brOut.readLine()) != null){
	            AppLogger.info(line);
	        }
	        
	        int returnVal = process.waitFor();
	        
	        // A non-zero exit only logs a warning; the copy below still runs on whatever the build
	        // folder holds.
	        if (returnVal != 0) {
	            AppLogger.warn("Papaya returned a non-zero value: "+returnVal);
	        }
	        
	        File outputFile = null;
	        
	        // Single-file mode copies only build/index.html to the chosen path; otherwise the
	        // whole build folder is copied into the chosen directory. Both branches record a
	        // createWebpage script action for a SliceViewer, with a filename expression that ends
	        // in .html or has no extension.
	        if (singleFile) {
	            outputFile = new File(Platform.getTempDir()+"/papaya/build/index.html");
	            
	            File webpageFile = new File(saveLocation);
	            FileUtils.copyFile(outputFile, webpageFile);
	            
	          //record
				if(viewer  instanceof SliceViewer) {
					((SliceViewer)viewer).recordAction("createWebpage", new String[] {viewer.getScriptObjectName()+".makeFilename(\".html\")", ScriptUtils.convertString(title), 
																				ScriptUtils.convertBoolean(useOverlays),
																				ScriptUtils.convertBoolean(useAtlas),
																				ScriptUtils.convertBoolean(useSurfaces),
																				ScriptUtils.convertBoolean(kiosk),
																				ScriptUtils.convertBoolean(singleFile)}, true);
				}
	        } else {
	            outputFile = new File(Platform.getTempDir()+"/papaya/build");
	            
	            File webpageFile = new File(saveLocation);
	            FileUtils.copyDirectory(outputFile, webpageFile);
	            
	          //record
				if(viewer  instanceof SliceViewer) {
					((SliceViewer)viewer).recordAction("createWebpage", new String[] {viewer.getScriptObjectName()+".makeFilename(\"\")", ScriptUtils.convertString(title), 
																				ScriptUtils.convertBoolean(useOverlays),
																				ScriptUtils.convertBoolean(useAtlas),
																				ScriptUtils.convertBoolean(useSurfaces),
																				ScriptUtils.convertBoolean(kiosk),
																				ScriptUtils.convertBoolean(singleFile)}, true);
				}
	        }  
        }catch(IOException ex){
            AppLogger.error(ex);
        }catch(InterruptedException ex){
            AppLogger.error(ex);
        } finally {
        	if (brOut != null){
                try {
                	brOut.close();
                }catch(IOException ex){
                    AppLogger.error(ex);
                }
            }
            
            if (brErr != null) {
                try {
                	brErr.close();
                } catch(IOException ex) {
                    AppLogger.error(ex);
                }
            }
        }
    }
    
    /**
     * Body of the worker thread. Swing changes go through invokeLaterSafely so they run on the
     * event thread, around the build, together with the viewer's indeterminate progress bar. The
     * closing updateEnabled re-checks the Open and Show buttons, which can now find the output.
     */
    private void doCreate() {
    	viewer.startIndeterminateProgressBar();
        
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() { 
            @Override
            public void run() {
            	createButton.setText("Creating...");
            	createButton.setEnabled(false);
            }
        });
    	
    	// doCreateWebpage calls unpackPapaya again; the static flag makes that second call return
    	// at once.
    	unpackPapaya();
    	createWebpage(); 
    	
    	SwingWidgetUtilities.invokeLaterSafely(new Runnable() { 
            @Override
            public void run() {
            	updateEnabled();
            	createButton.setText("Create");
            	createButton.setEnabled(true);
            	viewer.endIndeterminateProgressBar();
            }
        });
    }
    
	/**
	 * Opens a file chooser in single-file mode and a folder chooser otherwise, both starting from
	 * the parent of the current path. A cancelled chooser returns null and leaves the text
	 * unchanged.
	 */
	private void editSaveFile() {
		File snapshotFile = new File(webpageText.getText());

		File saveFile = null;

		if (singleFileBox.isSelected()) {
			saveFile = SaveFileDialog.showSaveFileChooser(this, snapshotFile.getParent(), snapshotFile.getName());
		} else {
			saveFile = SaveFileDialog.showSaveFolderChooser(this, snapshotFile.getParent());
		}

		if (saveFile != null) {
			webpageText.setText(saveFile.toString());
		}

		updateEnabled();
	}
	
	/**
	 * Finds the other overlay that wraps the very same Volume object (reference equality), which
	 * is how a positive and negative parametric pair is linked. Null slots and screenVol itself
	 * are skipped; the first match in array order is returned, or null when there is none.
	 */
	public static ScreenVolume findParametricPartner(ScreenVolume[] overlays, ScreenVolume screenVol){
		for (ScreenVolume overlay : overlays){
			if (overlay != null && overlay != screenVol && overlay.getVolume() == screenVol.getVolume()){
				return overlay;
			}
		}
		
		return null;
	}

	/**
	 * Builds the argument vector for a child JVM that runs the builder jar. Image and surface
	 * names must match writeParametersFile: in local mode the sanitized name without NIfTI
	 * extensions, otherwise a .nii.gz filename; surfaces use the sanitized name, with .surf.gii
	 * added when not local.
	 */
	private static String[] makeCommands(File paramsFile, VolumeManager viewer, String title, String footnote, boolean local, boolean singleFile, boolean useAtlas, Atlas atlas, Vector<? extends WebpageImage> overlayImagePanels, Vector<? extends WebpageSurface> surfacePanels, boolean smallImage) {
		Vector<String> command = new Vector<String>();
		
		// The child uses the same Java installation as this application, found through the
		// java.home property.
		if(Platform.WINDOWS)
            command.add(System.getProperty("java.home")+"/bin/java.exe");
        else
            command.add(System.getProperty("java.home")+"/bin/java");
		
		// Heap ceiling for the child: 2000 MB when a 64-bit JVM was detected, 512 MB otherwise.
		if(Platform.JAVA64BIT_DETECTED)
            command.add("-Xmx2000M");
        else
            command.add("-Xmx512M"); 
		
	    command.add("-jar");
	    command.add(Platform.getTempDir()+"/papaya/lib/papaya-builder.jar");
	    
	    // Title and footnote are passed only when they contain non-whitespace text, and they are
	    // wrapped in literal double quotes.
	    if (StringUtils.isNotBlank(title)) {
	    	command.add("-title");
	    	command.add("\"" + title + "\"");
	    }
	    
	    if (StringUtils.isNotBlank(footnote)) {
	    	command.add("-footnote");
	    	command.add("\"" + footnote + "\"");
	    }
	    
		command.add("-parameterfile");
		command.add("\""+paramsFile.getAbsolutePath()+"\"");
		
		if (local) {
			command.add("-local");
		}
		
		if (singleFile) {
			command.add("-singlefile");
		}
		
		// -atlas is added whenever the atlas is wanted, but a path follows it only for an
		// AtlasFSL, whose XML descriptor path is made absolute.
		if (useAtlas) {
			command.add("-atlas");
			
			if (atlas != null) {
				if (atlas instanceof AtlasFSL) {
					command.add("\"" + new File(((AtlasFSL)atlas).getXmlPath()).getAbsolutePath() + "\"");
				}
			}
		}
		
		command.add("-images");
		
		// The base volume's URI is looked up, and makeImageFile either returns the original file
		// or writes a temp copy under the name given here.
		if (local) {
			command.add(makeImageFile(viewer.getLoadedURI(viewer.getBaseVolume()), (Volume)viewer.getBaseVolume(),
					replaceNonAlphanumericCharacters(removeNiftiExtensions(FileUtilities.getName(viewer.getLoadedURI()))), smallImage).getAbsolutePath());
		} else {
			command.add("\"" + makeImageFile(viewer.getLoadedURI(viewer.getBaseVolume()), (Volume)viewer.getBaseVolume(),
					makeNiftiFilename(FileUtilities.getName(viewer.getLoadedURI())), smallImage).getAbsolutePath() + "\"");
		}
		
		// Each overlay panel in the vector adds one file argument after the base image, in panel
		// order.
		for (WebpageImage panel : overlayImagePanels) {
			if (local) { 
				command.add(makeImageFile(panel.getScreenVol().getURI(), panel.getScreenVol().getVolume(),
						replaceNonAlphanumericCharacters(removeNiftiExtensions(panel.getFile().getName())), smallImage).getAbsolutePath());
			} else {
				command.add("\"" + makeImageFile(panel.getScreenVol().getURI(), panel.getScreenVol().getVolume(),
						makeNiftiFilename(panel.getFile().getName()), smallImage).getAbsolutePath() + "\"");
			}
		}
		
		// The -surfaces flag appears only when at least one surface panel exists, and every
		// surface is written to a fresh GIFTI file in the temp dir.
		if (surfacePanels != null && surfacePanels.size() > 0) {
			command.add("-surfaces");
			
			for (WebpageSurface surface : surfacePanels) {
				if (local) {
					File file = makeSurfaceFile((CompositeSurface)surface.getSurface(), viewer, replaceNonAlphanumericCharacters(removeGiftiExtensions(surface.getSurfaceName())), surface.isUsingColors());
					command.add(file.getAbsolutePath());
				} else {
					String surfaceName = replaceNonAlphanumericCharacters(removeGiftiExtensions(surface.getSurfaceName())) + ".surf.gii";
					File file = makeSurfaceFile((CompositeSurface)surface.getSurface(), viewer, surfaceName, surface.isUsingColors());
					command.add("\"" + file.getAbsolutePath() + "\"");
				}
			} 
		}
        
		return command.toArray(new String[command.size()]);
	}
	
	/**
	 * Display options mirror the viewer's current state. Layout and output options get fixed
	 * values that match the Best For Sharing preset: single file, encoded data and reduced image
	 * size.
	 */
	private void makeDefaultOptions() {
		/* options */
		worldSpaceBox.setSelected(viewer.getToolBox().isWorldMode());
		orientationBox.setSelected(viewer.isShowingOrientation());
		smoothDisplayBox.setSelected(!Mango.isVoxelDisplay());
		coordinateBox.setSelected(true);
		singleSliceOnlyBox.setSelected(viewer.isSingleSliceMode());
		showRulerBox.setSelected(viewer.isShowingRuler());
		radiologicalBox.setSelected(viewer.isRadiologicalMode());
		
		kioskBox.setSelected(true);
		expandableBox.setSelected(false);
		paddingBox.setSelected(true);
		
		showControlsBox.setSelected(true);
		showControlBarBox.setSelected(true);
		combineParametricBox.setSelected(false);
		
		singleFileBox.setSelected(true);
		localBox.setSelected(true);
		bestForSharingButton.setSelected(true);
		smallImageBox.setSelected(true);	
		
		bestForInfoLabel.setText(BEST_FOR_SHARING_TEXT);
	}
	
	/**
	 * Reuses the source file only when it is a local file, unmodified, already NIfTI, and either
	 * size reduction is off or the data are already one byte per voxel; otherwise it writes a temp
	 * copy. For example, a clean 16-bit NIfTI with smallImage true is rewritten, while the same
	 * file with smallImage false is passed as it is.
	 */
	private static File makeImageFile(URI uri, Volume volume, String name, boolean smallImage) {
		File file = null;
		
		boolean isFile = FileUtilities.uriIsFile(uri);
		boolean isNIFTI = volume.isNIFTI();
		boolean isDirty = volume.isDirty();
		boolean is8Bit = (volume.getImageType().getNumBytesPerVoxel() == 1);
		boolean isSmallImage = smallImage;
		
		if (isFile && !isDirty && isNIFTI && (!isSmallImage || is8Bit)) {
			file = new File(uri);
		} else {
			// The temp copy takes the caller's name, which is the same name the parameters file
			// uses for this image.
			file = new File(Platform.getTempDir(), name);
			
			writeTempFile(volume, file, isSmallImage);
		}
		
		return file;
	}
	
	/**
	 * Surfaces are always rewritten to the temp dir under the given name.
	 */
	private static File makeSurfaceFile(CompositeSurface surface, VolumeManager viewer, String name, boolean includeColors) {
		File file = new File(Platform.getTempDir(), name);
		
		writeTempSurfaceFile(surface, viewer, file, includeColors);
		
		return file;
	}
	
	/**
	 * Names already ending in .nii or .nii.gz are kept, so brain.nii stays brain.nii. Any other
	 * name has its extension removed by FileUtilities.removeExtension, and .nii.gz is appended.
	 */
	private static String makeNiftiFilename(String name) {
		String baseName = name;
		
		if (!baseName.endsWith(".nii.gz") && !baseName.endsWith(".nii")) {
			baseName = FileUtilities.removeExtension(baseName);
			baseName += ".nii.gz";
		}
		
		return baseName;
	}
	
	/**
	 * Default output path inside the folder returned by getCapturableLocation for the loaded
	 * image's directory. Single-file mode gives the sanitized image title plus .html, passed
	 * through findUniqueFilename; folder mode gives a directory named after the sanitized title,
	 * with no such check. A title my scan yields my_scan.html.
	 */
	private File makeOutputFile() {
		if (singleFileBox.isSelected()) {
			String filename = replaceNonAlphanumericCharacters(viewer.getImageTitle()) + EXTENSION;
			File imageDir = viewer.getLoadedFile().getParentFile();
			File file = new File(viewer.getMango().getCapturableLocation(imageDir), filename);
			
			return FileUtilities.findUniqueFilename(file); 
		} else {
			return new File(viewer.getMango().getCapturableLocation(viewer.getLoadedFile().getParentFile()) + "/" +
							replaceNonAlphanumericCharacters(viewer.getImageTitle()));
		}
	}
	
	
	/**
	 * Opens the file itself in single-file mode, or index.html inside the chosen folder otherwise,
	 * which matches what doCreateWebpage copies.
	 */
	private void play(){
		if (singleFileBox.isSelected()) {
			DesktopUtilities.openFile(new File(webpageText.getText()));
		} else {
			DesktopUtilities.openFile(new File(webpageText.getText(), "index.html"));
		}
	}
	
	/**
	 * Reveals the output path in the system file browser; the Show button is enabled only when
	 * that path exists.
	 */
	private void showFile() {
		DesktopUtilities.revealAndSelect(new File(webpageText.getText()));
	}
	
	/**
	 * Static and synchronized, so concurrent builds cannot copy the zip at the same time; after
	 * one successful copy, every later call returns true without doing any work. The bundled zip
	 * is copied into the temp dir in BUFFER_SIZE chunks, replacing any old copy, and then unzipped
	 * there, which creates the folder the builder process runs in.
	 */
	private static synchronized boolean unpackPapaya(){
		boolean success = false;
		
		if (unpackedFiles) {
			success = true;
		} else {
			BufferedInputStream fileRead = null;
			BufferedOutputStream fileWrite = null;
			
			File papayaZipFile = new File(Platform.getTempDir(), "papaya.zip");
			
			try {
				if (papayaZipFile.exists()) {
					FileUtilities.delete(papayaZipFile);
				}
				
				fileRead = new BufferedInputStream((Mango.class)
						.getResourceAsStream(LIB_RESOURCE_DIR + "papaya.zip"));
				fileWrite = new BufferedOutputStream(new FileOutputStream(papayaZipFile));
				
				int bytesRead;
				byte[] buffer = new byte[BUFFER_SIZE];
	
				bytesRead = fileRead.read(buffer);
	
				while (bytesRead != -1) {
					fileWrite.write(buffer, 0, bytesRead);
					bytesRead = fileRead.read(buffer);
				}
				
				// Set only after the whole resource has been copied, so a failed copy is tried
				// again on the next call.
				unpackedFiles = true;
				success = true;
			} catch (IOException ex) {
				AppLogger.error(ex);
			} finally {
				try {
					if (fileRead != null) {
						fileRead.close();
					}
				} catch (IOException ex) {
					AppLogger.warn(ex);
				}
				
				try {
					if (fileWrite != null) {
						fileWrite.close();
					}
				} catch (IOException ex) {
					AppLogger.warn(ex);
				}
			}
			
			// The unzip runs after the finally block has closed both streams, so the copied zip is
			// fully flushed before it is read.
			FileUtilities.unzipFileToFolder(papayaZipFile, Platform.getTempDir());
		}
		
		return success;
	}

	/**
	 * Reselects the atlas, shows or hides its section to match the check box, then validates and
	 * packs so the window resizes to fit.
	 */
	private void updateAtlas(){
		updateAtlasPanel();
		atlasPanel.setVisible(atlasBox.isSelected());
		validate();
		pack();
	}
	
	/**
	 * The viewer's current atlas takes precedence. When there is none, the entry whose plugin name
	 * equals DEFAULT_ATLAS_NAME is selected, and if no entry matches, the combo box keeps its
	 * previous selection.
	 */
	private void updateAtlasPanel(){
		Atlas[] atlases = viewer.getToolBox().getAllAtlases();
		Atlas currentAtlas = viewer.getToolBox().getCurrentAtlas();
		
		if (currentAtlas == null) {
			for (Atlas atlas : atlases) {
				if (atlas.getPluginName().equals(DEFAULT_ATLAS_NAME)) {
					atlasSelectBox.setSelectedItem(atlas);
					break;
				}
			}
		} else {
			atlasSelectBox.setSelectedItem(currentAtlas);
		}
	}
	
	/**
	 * Enforces the dependencies between options after each change. Open and Show need an existing
	 * path; kiosk mode clears and disables the expand button; single-file output forces encoded
	 * data on and locks it; hiding the controls clears and disables the control bar.
	 */
	private void updateEnabled(){
		File snapshotFile = new File(webpageText.getText());
		openButton.setEnabled(snapshotFile.exists());
		showFileButton.setEnabled(snapshotFile.exists());

		if (kioskBox.isSelected()) {
			expandableBox.setSelected(false);
		}

		expandableBox.setEnabled(!kioskBox.isSelected());
		
		if(singleFileBox.isSelected()) {
			localBox.setSelected(true);
		}
		
		showControlBarBox.setEnabled(showControlsBox.isSelected());
		
		if (!showControlsBox.isSelected()) {
			showControlBarBox.setSelected(false);
		}
		
		localBox.setEnabled(!singleFileBox.isSelected());
	}

	/**
	 * Toggles the full options block, relabels its button to match, and repacks the window to the
	 * new height.
	 */
	private void updateOptions() {
		optionsPanel.setVisible(!optionsPanel.isVisible());
		moreOptionsButton.setText(optionsPanel.isVisible() ? "Hide Options" : "More Options...");
		validate();                                                       
		pack();
	}

	/**
	 * Overwrites the path field with the computed default, discarding any path typed or chosen
	 * earlier.
	 */
	private void updateOutputFileText() {
		webpageText.setText(makeOutputFile().toString());
	}

	/**
	 * Rebuilds both the overlay vector and the overlay section from the overlay manager. Each
	 * row's icon is taken at the overlay's slot index ctr, and its partner's icon at the index the
	 * manager reports for that partner.
	 */
	private void updateOverlayPanel(){
		overlayImagePanels.clear();
		overlayPanel.removeAll();
		
		OverlayManager overlayManager = viewer.getOverlayManager();
		int numOverlays = overlayManager.getNumInStack();
		
		if (numOverlays > 0) {
			ScreenVolume[] overlays = overlayManager.getAllOverlays();
			
			for (int ctr = 0; ctr < overlays.length; ctr++) {
				if (overlays[ctr]!=null) {
					boolean parametric = overlays[ctr].isParametric();
					boolean negative = overlays[ctr].isNegative();
					
					// A negative parametric overlay gets no row of its own; the positive overlay's
					// row carries it as the partner found by findParametricPartner.
					if(!parametric || !negative){
						ScreenVolume parametricPartner = findParametricPartner(overlays, overlays[ctr]);
					
						ImagePanel ip = new ImagePanel(new File(overlays[ctr].getURI()), overlays[ctr], Mango.getInstance().getToolBox().getOverlayImageIcons()[ctr], parametricPartner, Mango.getInstance().getToolBox().getOverlayImageIcons()[overlayManager.getIndex(parametricPartner)]);
						overlayImagePanels.add(ip);
					}
				}
			}
			
			Iterator<ImagePanel> it = overlayImagePanels.iterator();
			ImagePanel imagePanel;
			
			while (it.hasNext()) {
				imagePanel = it.next(); 
				overlayPanel.add(imagePanel);    
			}
		} else {  
			// With no overlays, a centered placeholder label replaces the rows; the trailing strut
			// is added in both cases.
			JPanel dummyPanel = new JPanel();
			dummyPanel.setLayout(new BoxLayout(dummyPanel, BoxLayout.X_AXIS));
			dummyPanel.add(Box.createHorizontalGlue());
			dummyPanel.add(new JLabel("No overlays added."));
			dummyPanel.add(Box.createHorizontalGlue());
			overlayPanel.add(dummyPanel);
		}
		
		overlayPanel.add(Box.createVerticalStrut(PADDING));
		overlayPanel.revalidate();
	}
	
	/**
	 * Same rebuild for surfaces: one SurfacePanel per renderer surface, each cast to
	 * CompositeSurface, or a placeholder when there is no renderer or it has no surfaces.
	 */
	private void updateSurfacesPanel(){
		surfacePanels.clear();
		surfacePanel.removeAll();
		
		SurfaceViewer renderer = viewer.getSurfaceRenderer();
		
		if (renderer != null && renderer.getSurfaces().length > 0) {
			Surface[] surfaces = renderer.getSurfaces();
			
			for (Surface surface : surfaces) {
				SurfacePanel surfacePanel = new SurfacePanel((CompositeSurface)surface);
				surfacePanels.add(surfacePanel);    
			}
			
			Iterator<SurfacePanel> it = surfacePanels.iterator();
			SurfacePanel imagePanel;
			
			while (it.hasNext()) {
				imagePanel = it.next(); 
				surfacePanel.add(imagePanel);    
			}
		} else {  
			JPanel dummyPanel = new JPanel();
			dummyPanel.setLayout(new BoxLayout(dummyPanel, BoxLayout.X_AXIS));
			dummyPanel.add(Box.createHorizontalGlue());
			dummyPanel.add(new JLabel("No surfaces added."));
			dummyPanel.add(Box.createHorizontalGlue());
			surfacePanel.add(dummyPanel);
		}
		
		surfacePanel.add(Box.createVerticalStrut(PADDING));
		surfacePanel.revalidate();
	}

	/**
	 * Refreshes the overlay rows, shows or hides the section to match its check box, and repacks;
	 * updateSurfaces below does the same for surfaces.
	 */
	private void updateOverlays(){  
		updateOverlayPanel();
		overlayPanel.setVisible(overlaysBox.isSelected()); 
		validate();
		pack();
	}
	
	private void updateSurfaces(){  
		updateSurfacesPanel();
		surfacePanel.setVisible(surfaceBox.isSelected()); 
		validate();
		pack();
	}
	
	/**
	 * Only the label changes here; updateOutputFileText regenerates the path separately.
	 */
	private void updateSingleFile(){
		if (singleFileBox.isSelected()) {
			outputFileLabel.setText("File:"); 
		} else {
			outputFileLabel.setText("Dir:");
		}
	}
	
	/**
	 * Writes an object literal in JavaScript style, with mostly unquoted keys, to temp/params and
	 * returns that file. It holds the image list, per-image display ranges and color tables,
	 * surfaces, custom lookup tables and viewer flags. In local mode, a base brain.nii.gz with min
	 * 0, max 100 and no overlays begins
	 * {encodedImages:["brain"],"brain":{min:0,max:100,lut:"..."}, followed by the flags.
	 */
	private static File writeParametersFile(VolumeManager viewer, WebpageImage baseImagePanel, Vector<? extends WebpageImage> overlayImagePanels, Vector<? extends WebpageSurface> surfacePanels, boolean local, boolean useOverlays, boolean useSurfaces, boolean worldSpace, boolean orientation, boolean smoothDisplay, boolean coordinate, boolean singleSlice, boolean kiosk, boolean expandable, boolean padding, boolean showRuler, boolean radiological, boolean showControls, boolean showControlBar, boolean combineParametric) { 
		
		StringBuilder sb = new StringBuilder(256);
		
		sb.append('{');
		
		String baseImageName = null;
		
		// Local mode lists images by bare sanitized names under encodedImages; otherwise it lists
		// data/ paths to .nii.gz files under images.
		if (local) {
			baseImageName = replaceNonAlphanumericCharacters(removeNiftiExtensions(FileUtilities.getName(viewer.getLoadedURI())));
			
			sb.append("encodedImages:[\"" + baseImageName + "\"");
			
			if (useOverlays) {
				for (WebpageImage panel : overlayImagePanels) {
					File file = panel.getFile();
					
					String overlayName = replaceNonAlphanumericCharacters(removeNiftiExtensions(file.getName()));
					
					sb.append(",\"" + overlayName + "\"");
				}
			}
			
			sb.append(']'); 
		} else {
			baseImageName = makeNiftiFilename(FileUtilities.getName(viewer.getLoadedURI()));
			
			sb.append("images:[\"data/" + baseImageName + "\"");
			
			if (useOverlays) {
				for (WebpageImage panel : overlayImagePanels) {
					File file = panel.getFile();
					
					String overlayName = file.getName();
					
					sb.append(",\"data/" + makeNiftiFilename(overlayName) + "\"");
				}
			}
			
			sb.append(']'); 
		}
		
		// The base image's display settings are keyed by its name. Overlay entries below add alpha
		// and, for parametric pairs, a negative lookup table.
		sb.append(",\"" + baseImageName + "\":{min:" + baseImagePanel.getMin() + ",max:" + baseImagePanel.getMax() + ",lut:\"" + baseImagePanel.getColorTable() + "\"}");
		
		Vector<String> customLUTs = new Vector<String>();
		
		// Color tables outside the compatible set are exported with makePapayaLUT and collected
		// for the luts array written later.
		if (!LookupTableManager.NAMES_PAPAYA_COMPATIBLE.contains(baseImagePanel.getColorTableName())) {
			customLUTs.add(baseImagePanel.getColorTable().makePapayaLUT());
		}

		if (useOverlays) {
			for (WebpageImage imagePanel : overlayImagePanels) {
				File file = imagePanel.getFile();
				
				String overlayFilename = file.getName();
				String overlayName = null;
				
				if (local) {
					overlayName = "\"" + replaceNonAlphanumericCharacters(removeNiftiExtensions(overlayFilename)) + "\"";
				} else {
					overlayName = "\"" + makeNiftiFilename(file.getName()) + "\"";
				}
				
				sb.append(',');
	
				sb.append(overlayName + ":" + 
						"{" +
						"min:" + imagePanel.getMin() + "," +
						"max:" + imagePanel.getMax() + "," +
						"lut:" + "\"" + imagePanel.getColorTableName() + "\"" + "," +
						"alpha:" + imagePanel.getAlpha());
	
				if (!LookupTableManager.NAMES_PAPAYA_COMPATIBLE.contains(imagePanel.getColorTableName())) {
					customLUTs.add(imagePanel.getColorTable().makePapayaLUT());
				}
	
				// An overlay with a partner is written as a single symmetric parametric entry; the
				// partner gets no key of its own, because updateOverlayPanel created no panel for
				// it.
				ScreenVolume parametricPartner = imagePanel.getParametricPartner();
	
				if (parametricPartner != null) {
					sb.append(",parametric:true,symmetric:true," +
							"negative_lut:\"" +imagePanel.getColorTableNameParametric() + "\"");
					
					if (!LookupTableManager.NAMES_PAPAYA_COMPATIBLE.contains(imagePanel.getColorTableNameParametric())) {
						customLUTs.add(imagePanel.getColorTableParametric().makePapayaLUT());
					}
				}
	
				sb.append('}');
			}
		}
		
		/*
		 * surfaces
		 */
		if (useSurfaces) {
			// Surface names follow the same split as images: bare names when local, data/ paths
			// with the .surf.gii suffix that makeCommands also uses otherwise.
			if (local) {
				sb.append(",encodedSurfaces:[");
				
				for (WebpageSurface surface : surfacePanels) {
					String surfaceName = replaceNonAlphanumericCharacters(removeGiftiExtensions(surface.getSurfaceName()));
						
					sb.append("\"" + surfaceName + "\",");
				}
				
				// Every name above is written with a trailing comma, and this removes the last
				// one. An empty list has no comma to remove.
				if (!surfacePanels.isEmpty()) {
					sb.deleteCharAt(sb.length() - 1);
				}
				sb.append(']'); 
				
				// handle single color surfaces
				for (WebpageSurface surface : surfacePanels) {
					// A colored surface without overlays is written with its single material color
					// as three floats from 0 to 1, so pure red gives color:[1.0,0.0,0.0].
					if (surface.isUsingColors() && CollectionUtilities.isEmpty(surface.getSurface().getOverlays())) {
						String surfaceName = "\"" + replaceNonAlphanumericCharacters(removeGiftiExtensions(surface.getSurfaceName())) + "\"";
						Color color = ((CompositeSurface)surface.getSurface()).getMaterial().getColor();
						float[] components = color.getColorComponents(null);
							
						sb.append(',' + surfaceName + ":" +
								"{" +
								"color:[" + components[0] +"," + components[1] +"," + components[2] + "]" +
								"}");
					}
				}
			} else {
				sb.append(",surfaces:[");
				
				for (WebpageSurface surface : surfacePanels) {
					String surfaceName = replaceNonAlphanumericCharacters(removeGiftiExtensions(surface.getSurfaceName())) + ".surf.gii";
						
					sb.append("\"data/" + surfaceName + "\",");
				}
				
				if (!surfacePanels.isEmpty()) {
					sb.deleteCharAt(sb.length() - 1);
				}
				sb.append(']');
				
				// handle single color surfaces
				for (WebpageSurface surface : surfacePanels) {
					if (surface.isUsingColors() && CollectionUtilities.isEmpty(surface.getSurface().getOverlays())) {
						String surfaceName = "\"" + replaceNonAlphanumericCharacters(removeGiftiExtensions(surface.getSurfaceName())) + ".surf.gii" + "\"";
						Color color = ((CompositeSurface)surface.getSurface()).getMaterial().getColor();
						float[] components = color.getColorComponents(null);
							
						sb.append(',' + surfaceName + ":" +
								"{" +
								"color:[" + components[0] +"," + components[1] +"," + components[2] + "]" +
								"}");
					}
				}
			}
			
			// surfaceLink is written whenever surfaces are included, in either mode.
			sb.append(",surfaceLink:true");
		}
		
		/*
		 * luts
		 */
		
		if (customLUTs.size() > 0) {
			sb.append(",luts:[");
				
			for (String lut : customLUTs) {
				// The comma is skipped only right after the opening bracket, so two tables produce
				// [a,b].
				if (sb.charAt(sb.length() - 1) != '[') {
					sb.append(',');
				}
					
				sb.append(lut);
			}
			
			sb.append(']'); 
		}
		
		sb.append(",worldSpace:" + (worldSpace ? TEXT_TRUE : TEXT_FALSE));
		sb.append(",showOrientation:" + (orientation ? TEXT_TRUE : TEXT_FALSE));
		sb.append(",showRuler:" + (showRuler ? TEXT_TRUE : TEXT_FALSE));
		sb.append(",radiological:" + (radiological ? TEXT_TRUE : TEXT_FALSE));
		sb.append(",smoothDisplay:" + (smoothDisplay ? TEXT_TRUE : TEXT_FALSE));
		sb.append(",showControls:" + (showControls ? TEXT_TRUE : TEXT_FALSE));
		sb.append(",showControlBar:" + (showControlBar ? TEXT_TRUE : TEXT_FALSE));
		sb.append(",combineParametric:" + (combineParametric ? TEXT_TRUE : TEXT_FALSE));
		
		// World mode writes the current world position as doubles; otherwise the voxel position is
		// written as integers.
		if (coordinate) {
			sb.append(',');
			
			if (worldSpace) { 
				Coordinate coord = viewer.getCurrentWorldPosition();
				sb.append("coordinate:[" + coord.xDbl + "," +
											coord.yDbl + "," + coord.zDbl + "]");
			} else {
				Coordinate coord = viewer.getCurrentPosition();
				sb.append("coordinate:[" + coord.xInt + "," +
											coord.yInt + "," + coord.zInt + "]");
			}
		}
		
		// Main View Only turns off the orthogonal layout and names the main view from the slice
		// direction; otherwise the dynamic orthogonal layout is requested.
		if (singleSlice) {
			sb.append(",orthogonal:false,"); 
				
			int dir = viewer.getSliceDirection();
			
			// slice direction: 0 axial, 1 coronal, 2 sagittal
			if (dir == 0) {
				sb.append("mainView:" + "\"axial\""); 
			} else if (dir == 1) {
				sb.append("mainView:" + "\"coronal\""); 
			} else if (dir == 2) {
				sb.append("mainView:" + "\"sagittal\""); 
			} 
		} else { 
			sb.append(",orthogonalDynamic:true");  
		}
		
		sb.append(",kioskMode:" + (kiosk ? TEXT_TRUE : TEXT_FALSE));
		sb.append(",expandable:" + (expandable ? TEXT_TRUE : TEXT_FALSE));
		sb.append(",fullScreenPadding:" + (padding ? TEXT_TRUE : TEXT_FALSE));
		
		sb.append('}');
		
		// Fixed name in the temp dir, deleted before writing. A failed write is only logged, and
		// the path is returned anyway.
		File paramsFile = new File(Platform.getTempDir(), "params");
		
		if (paramsFile.exists()) {
			FileUtilities.delete(paramsFile);
		}
		
		try {
			FileUtils.writeStringToFile(paramsFile, sb.toString());
		} catch (IOException ex) {
			AppLogger.error(ex);
        }
		
		return paramsFile;
	}
	
	/**
	 * Recomputes the volume's value range over findRangeSeries before writing a NIfTI copy,
	 * reduced when smallImage is set. Each failure is logged, and the caller still uses the path.
	 */
	private static void writeTempFile(Volume volume, File file, boolean smallImage) {
		try {
			volume.updateMaxMin(null, volume.findRangeSeries());
			volume.writeAsNiftiFast(file, smallImage);
			AppLogger.info("Wrote temp file to " + file.toString());
		} catch (VolumeIOException ex) {
			AppLogger.error(ex);
		} catch (InvalidHeaderException ex) {
			AppLogger.error(ex);
		} catch (IOException ex) {
			AppLogger.error(ex);
		} catch (CloneNotSupportedException ex) {
			AppLogger.error(ex);
		}
	}
	
	/**
	 * Configures a GiftiFormat writer with a comma-separated option string before writing one
	 * surface. Normals are always included, and RGB data only when colors are requested and the
	 * surface has overlays, which gives Include RGB data=true,Include normals=true.
	 */
	private static void writeTempSurfaceFile(CompositeSurface surface, VolumeManager viewer, File file, boolean includeColors) {
		try {
			String options = "";
			GiftiFormat surfaceWriter = new GiftiFormat();
			Surface[] surfaces = new Surface[] { surface };
			surfaceWriter.getOptionsPanel(surfaces, null, viewer);
			
			if (includeColors && CollectionUtilities.isNotEmpty(surface.getOverlays())) {
				options += "Include RGB data=true,";
			}
			
			options +="Include normals=true";
			
			surfaceWriter.setOptions(options);
			surfaceWriter.writeSurfaceFile(file, surfaces, null, viewer);
			
			AppLogger.info("Wrote temp file to " + file.toString());
		} catch (SurfaceFormatException ex) {
			AppLogger.error(ex);
		}
	}
}
