/*
 * Runs a Swing window that browses folders in tabs, lets the user select image files, previews one
 * of them and hands the selection to Mango to open, overlay or load as an ROI. Each tab holds a
 * JScrollPaneSpecial wrapping a FolderPreviewPanel, and nearly every method works on the panel of
 * the selected tab, so the tab selection is the shared state that drives paths, filters, the
 * parent-folder list and selection. Callers outside this file feed selection state back through
 * setLastPressed, setPressedPoint and the select/update region methods. The preview reads the
 * middle slice (and middle timepoint or middle file) straight from disk, scales its intensities to
 * 0..255 in a reused grayscale image and draws it through an affine transform sized for a
 * 160-pixel canvas. Two flags, upFolderFrozen and removing, stop the tab and combo listeners from
 * reacting to changes the code makes itself.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.dicom.DCMTK;
import edu.garsalio.ric.mango.core.LoadItem;
import edu.garsalio.ric.mango.core.StringComparator;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.menus.ViewerMenuAction;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.FileChooserOpen;
import edu.garsalio.ric.utilities.JComboBoxSpecial;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.volume.DCMDCMTK;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.formats.dicom.Series;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;

/**
 * The image browser GUI for Mango. The browser can view a specific folder on
 * the file system, and load all images or a subset of images from the folder.
 *
 */
public class ImageBrowser extends JFrame implements ActionListener, KeyListener {
	private static final long serialVersionUID = 1L;

	/**
	 * The owning application; used for the last-accessed directory, the current slice viewer,
	 * warning dialogs and the final load set.
	 */
	private final Mango mango;

	/** The browser whose folder panels are built; set by the constructor. */
	static ImageBrowser imageBrowser;

	/**
	 * Each button routes through actionPerformed by its action command; none of them takes focus,
	 * so key events keep going to the preview panel.
	 */
	private final JButton addTab, removeTab, open, overlay, loadROI;
	/**
	 * Parent-folder chooser: index 0 always holds a placeholder string and the later entries are
	 * PathLabel ancestors of the current tab's folder, nearest first.
	 */
	private final JComboBoxSpecial upFolder;
	private final JPanel previewPanel, pathPanel, optionsPanel, imagePreviewPanel;
	private final JPanel previewHeaderMainPanel, previewImageMainPanel, previewImageDimMainPanel, previewVoxelDimMainPanel, previewByteTypeMainPanel, previewOrientationMainPanel, imagePreviewPanelPanel, previewImageDimPanel, previewInfoMainPanel;
	private final JTabbedPane tabbedPane;
	private final JLabel path, dotLabel;
	private final JLabel previewImageDim, previewHeader, previewImage, previewVoxelDim, previewByteType, previewOrientation;
	private final JTextArea previewInfo;
	private final JTextField filterName, filterExtension;

	/**
	 * Cache of preview buffers, looked up by width, height and bytes per voxel; an entry is
	 * appended only when no existing one matches, so the same sizes reuse one image and one read
	 * buffer.
	 */
	private final Vector<ImagePreview> previews = new Vector<ImagePreview>();
	/**
	 * The image drawn in the preview square; null makes the panel paint the "No preview
	 * available." placeholder instead.
	 */
	private BufferedImage imageToPreview;
	/**
	 * Mapping from image pixels to panel pixels, rewritten in place by updateTransform each time a
	 * preview is built.
	 */
	private final AffineTransform previewTransform = new AffineTransform();

	protected FileSystemView fileSystemView = FileSystemView.getFileSystemView();
	/**
	 * Anchor item for range selection in selectBetween; set from outside through setLastPressed.
	 */
	private PreviewItem lastPressed;
	/**
	 * Point recorded by setPressedPoint and returned unchanged by getPreviousPressedPoint.
	 */
	private Point pressedPoint;
	/**
	 * upFolderFrozen makes the "Up Folder" action ignore combo events caused by the code's own
	 * edits; removing makes the tab change listener skip its refresh while a tab is being taken
	 * out.
	 */
	private boolean upFolderFrozen, removing;

	/** The size of the image browser */
	public static final Dimension SIZE = new Dimension(700, 525);
	public static final Font FONT = new Font("SansSerif", Font.PLAIN, 12);
	public static final Font FONT_PLAIN = new Font("SansSerif", Font.PLAIN, 13);
	public static final Font PATH_FONT = new Font("SansSerif", Font.PLAIN, 10);
	public static final Font FILTER_FONT = new Font("SansSerif", Font.PLAIN, 10);
	public static final Font PREVIEW_FONT = new Font("SansSerif", Font.PLAIN, 10);
	public static final Font PREVIEW_FONT_BOLD = new Font("SansSerif", Font.BOLD, 11);
	/**
	 * Shared formatter for voxel sizes and TR in the preview labels.
	 */
	public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();
	/** The color for the outside of the browser */
	public static final Color OUTSIDE_COLOR = Constants.OUTSIDE_PANEL_COLOR;
	/** The color for the inside of the browser */
	public static final Color INSIDE_COLOR = Color.WHITE;
	/** The color for inside the preview panel */
	public static final Color PREVIEW_COLOR = Color.WHITE;
	/** The background color for items that have been selected */
	public static final Color SELECTED_COLOR = new Color(0x3875D7);
	/** The minimum width of the image browser */
	public static final int MINIMUM_WIDTH = 450;
	/** The minimum height of the image browser */
	public static final int MINIMUM_HEIGHT = 300;
	/** The height and width of the image preview */
	public static final int PREVIEW_SIZE = 160;
	/**
	 * Placeholder entry put at index 0 of the parent-folder combo; the V5 variant is used instead
	 * when PlatformSpecificSafe.isJava5 is set.
	 */
	public static final String PARENT_FOLDER_OPTION = "<html>&ndash; <i>Select parent folder</i> &ndash;</html>";
	public static final String PARENT_FOLDER_OPTION_V5 = "<html><i>Select parent folder</i></html>";

	/**
	 * Create the image browser GUI.
	 *
	 * @param parent
	 *            the Mango object
	 */
	public ImageBrowser(Mango parent) {
		// The window is built in one pass: options bar on top, tabs and the preview column side by
		// side, and the path and filter bar at the bottom.
		mango = parent;
		// Each construction overwrites the static reference, so it points at the most recently
		// built browser.
		imageBrowser = this;

		// Held true for the whole constructor so that adding the combo and its listener cannot
		// trigger a folder change; cleared again near the end.
		upFolderFrozen = true;

		addTab = new JButton("Add Tab");
		addTab.setFocusable(false);
		addTab.setActionCommand("Add New Tab");
		addTab.addActionListener(this);
		addTab.setFont(FONT_PLAIN);
		removeTab = new JButton("Remove");
		removeTab.setFocusable(false);
		removeTab.setActionCommand("Remove Tab");
		removeTab.addActionListener(this);
		removeTab.setFont(FONT_PLAIN);
		upFolder = new JComboBoxSpecial();
		upFolder.setFocusable(false);
		upFolder.setActionCommand("Up Folder");
		upFolder.addActionListener(this);
		upFolder.setFont(FONT_PLAIN);
		upFolder.setMaximumRowCount(12);

		if (PlatformSpecificSafe.isWindows) {
			upFolder.setBackground(Color.WHITE);
		}

		JPanel upFolderPanel = new JPanel(new BorderLayout());
		upFolderPanel.add(upFolder, BorderLayout.CENTER);
		upFolderPanel.setPreferredSize(new Dimension(220, 30));
		upFolderPanel.setMaximumSize(new Dimension(400, 30));
		upFolderPanel.setBorder(BorderFactory.createEmptyBorder(2, 8, 0, 8));

		open = new JButton("Open");
		open.setFocusable(false);
		open.setActionCommand("Open");
		open.addActionListener(this);
		open.setFont(FONT_PLAIN);
		overlay = new JButton("Overlay");
		overlay.setFocusable(false);
		overlay.setActionCommand("Overlay");
		overlay.addActionListener(this);
		overlay.setFont(FONT_PLAIN);
		loadROI = new JButton("Load as ROI");
		loadROI.setFocusable(false);
		loadROI.setActionCommand("Add ROI");
		loadROI.addActionListener(this);
		loadROI.setFont(FONT_PLAIN);

		optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
		optionsPanel.setPreferredSize(new Dimension(560, 40));
		optionsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
		optionsPanel.setMinimumSize(new Dimension(0, 40));
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
		optionsPanel.add(addTab);
		// The Remove button is added only when isJava5 is set; otherwise tabs get a
		// ButtonTabComponent when they are added.
		if (PlatformSpecificSafe.isJava5)
			optionsPanel.add(removeTab);
		optionsPanel.add(Box.createHorizontalGlue());
		optionsPanel.add(upFolderPanel);
		optionsPanel.add(Box.createHorizontalGlue());
		optionsPanel.add(loadROI);
		optionsPanel.add(overlay);
		optionsPanel.add(open);

		tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(null);
		tabbedPane.setFocusable(false);
		// On any tab switch, the path label, parent-folder list and filter are refreshed for the
		// newly selected folder, and the tab buttons move to the selected tab.
		tabbedPane.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent ce) {
				int index = tabbedPane.getSelectedIndex();

				if (index >= 0) {
					// During a programmatic removal the pane briefly selects another tab; skipping
					// the refresh here avoids rebuilding state for a tab that is about to be
					// replaced.
					if (!removing) {
						FolderPreviewPanel folder = ((JScrollPaneSpecial) tabbedPane.getComponentAt(index)).folder;
						File parent = folder.getFile();
						updatePath(parent.toString());
						updateUpFolder();
						doFilter();
					}

					// Runs even while removing, so the close buttons always follow the current
					// selection.
					updateTabButtons();
				}
			}
		});

		previewPanel = new JPanel();
		previewPanel.setBackground(PREVIEW_COLOR);
		previewPanel.setPreferredSize(new Dimension(180, 330));
		previewPanel.setMaximumSize(new Dimension(180, Integer.MAX_VALUE));
		previewPanel.setMinimumSize(new Dimension(180, 0));
		previewPanel.requestFocusInWindow();
		previewPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		// Window-level shortcuts: Escape or Cmd-W (Mac) / Ctrl-W (Windows, Unix) hide the browser
		// and tell the toolbox; Cmd/Ctrl-O opens a file, and with Shift adds an overlay to the
		// current viewer; Alt-O without Shift opens the image browser.
		previewPanel.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent ke) {
				int keyCode = ke.getKeyCode();

				if (keyCode == KeyEvent.VK_ESCAPE
						|| (keyCode == KeyEvent.VK_W
								&& ((ke.isMetaDown() && PlatformSpecificSafe.isMac) || (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))))) {
					setVisible(false);
					mango.getToolBox().updateImageBrowserItem();
				} else if (keyCode == KeyEvent.VK_O
						&& ((ke.isMetaDown() && PlatformSpecificSafe.isMac) || (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)))) {	// open
					// Shift selects overlay; with no current viewer the overlay shortcut does
					// nothing.
					if (ke.isShiftDown()) {
						SliceViewer viewer = mango.getToolBox().getCurrentViewer();

						if (viewer != null)
							new ViewerMenuAction("Add Overlay...", mango, viewer, null).actionPerformed(new ActionEvent(ke.getSource(), ActionEvent.ACTION_PERFORMED, "Add Overlay..."));
					} else if (!ke.isShiftDown())
						new ViewerMenuAction(mango).openFile();
				} else if (keyCode == KeyEvent.VK_O && !ke.isShiftDown() && ke.isAltDown()) {
					new ViewerMenuAction(mango).openImageBrowser();
				}
			}
		});

		JLabel previewHeaderTitle = new JLabel("Header Filename", SwingConstants.CENTER);
		previewHeaderTitle.setFont(PREVIEW_FONT_BOLD);
		JPanel previewHeaderTitlePanel = new JPanel(new BorderLayout());
		previewHeaderTitlePanel.add(previewHeaderTitle, BorderLayout.CENTER);
		previewHeaderTitlePanel.setPreferredSize(new Dimension(180, 12));
		previewHeaderTitlePanel.setMaximumSize(new Dimension(180, 12));
		previewHeaderTitlePanel.setMinimumSize(new Dimension(180, 12));
		previewHeaderTitlePanel.setBackground(PREVIEW_COLOR);

		previewHeader = new JLabel("", SwingConstants.CENTER);
		previewHeader.setFont(PREVIEW_FONT);
		JPanel previewHeaderPanel = new JPanel(new BorderLayout());
		previewHeaderPanel.add(previewHeader, BorderLayout.CENTER);
		previewHeaderPanel.setPreferredSize(new Dimension(180, 12));
		previewHeaderPanel.setMaximumSize(new Dimension(180, 12));
		previewHeaderPanel.setMinimumSize(new Dimension(180, 12));
		previewHeaderPanel.setBackground(PREVIEW_COLOR);

		previewHeaderMainPanel = new JPanel();
		previewHeaderMainPanel.setLayout(new BoxLayout(previewHeaderMainPanel, BoxLayout.Y_AXIS));
		previewHeaderMainPanel.setBackground(PREVIEW_COLOR);
		previewHeaderMainPanel.add(previewHeaderTitlePanel);
		previewHeaderMainPanel.add(previewHeaderPanel);
		previewHeaderMainPanel.setBorder(BorderFactory.createEmptyBorder(12, 0, 6, 0));

		JLabel previewImageTitle = new JLabel("Image Filename", SwingConstants.CENTER);
		previewImageTitle.setFont(PREVIEW_FONT_BOLD);
		JPanel previewImageTitlePanel = new JPanel(new BorderLayout());
		previewImageTitlePanel.add(previewImageTitle, BorderLayout.CENTER);
		previewImageTitlePanel.setPreferredSize(new Dimension(180, 12));
		previewImageTitlePanel.setMaximumSize(new Dimension(180, 12));
		previewImageTitlePanel.setMinimumSize(new Dimension(180, 12));
		previewImageTitlePanel.setBackground(PREVIEW_COLOR);

		previewImage = new JLabel("", SwingConstants.CENTER);
		previewImage.setFont(PREVIEW_FONT);
		JPanel previewImagePanel = new JPanel(new BorderLayout());
		previewImagePanel.add(previewImage, BorderLayout.CENTER);
		previewImagePanel.setPreferredSize(new Dimension(180, 12));
		previewImagePanel.setMaximumSize(new Dimension(180, 12));
		previewImagePanel.setMinimumSize(new Dimension(180, 12));
		previewImagePanel.setBackground(PREVIEW_COLOR);

		previewImageMainPanel = new JPanel();
		previewImageMainPanel.setLayout(new BoxLayout(previewImageMainPanel, BoxLayout.Y_AXIS));
		previewImageMainPanel.setBackground(PREVIEW_COLOR);
		previewImageMainPanel.add(previewImageTitlePanel);
		previewImageMainPanel.add(previewImagePanel);
		previewImageMainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));

		JLabel previewImageDimTitle = new JLabel("Image Dimensions (X, Y, Z)", SwingConstants.CENTER);
		previewImageDimTitle.setFont(PREVIEW_FONT_BOLD);
		JPanel previewImageDimTitlePanel = new JPanel(new BorderLayout());
		previewImageDimTitlePanel.add(previewImageDimTitle, BorderLayout.CENTER);
		previewImageDimTitlePanel.setPreferredSize(new Dimension(180, 12));
		previewImageDimTitlePanel.setMaximumSize(new Dimension(180, 12));
		previewImageDimTitlePanel.setMinimumSize(new Dimension(180, 12));
		previewImageDimTitlePanel.setBackground(PREVIEW_COLOR);

		previewImageDim = new JLabel("", SwingConstants.CENTER);
		previewImageDim.setFont(PREVIEW_FONT);
		previewImageDimPanel = new JPanel(new BorderLayout());
		previewImageDimPanel.add(previewImageDim, BorderLayout.CENTER);
		previewImageDimPanel.setPreferredSize(new Dimension(180, 12));
		previewImageDimPanel.setMaximumSize(new Dimension(180, 12));
		previewImageDimPanel.setMinimumSize(new Dimension(180, 12));
		previewImageDimPanel.setBackground(PREVIEW_COLOR);

		previewImageDimMainPanel = new JPanel();
		previewImageDimMainPanel.setLayout(new BoxLayout(previewImageDimMainPanel, BoxLayout.Y_AXIS));
		previewImageDimMainPanel.setBackground(PREVIEW_COLOR);
		previewImageDimMainPanel.add(previewImageDimTitlePanel);
		previewImageDimMainPanel.add(previewImageDimPanel);
		previewImageDimMainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));

		JLabel previewVoxelDimTitle = new JLabel("Voxel Dimensions (X, Y, Z)", SwingConstants.CENTER);
		previewVoxelDimTitle.setFont(PREVIEW_FONT_BOLD);
		JPanel previewVoxelDimTitlePanel = new JPanel(new BorderLayout());
		previewVoxelDimTitlePanel.add(previewVoxelDimTitle, BorderLayout.CENTER);
		previewVoxelDimTitlePanel.setPreferredSize(new Dimension(180, 12));
		previewVoxelDimTitlePanel.setMaximumSize(new Dimension(180, 12));
		previewVoxelDimTitlePanel.setMinimumSize(new Dimension(180, 12));
		previewVoxelDimTitlePanel.setBackground(PREVIEW_COLOR);

		previewVoxelDim = new JLabel("", SwingConstants.CENTER);
		previewVoxelDim.setFont(PREVIEW_FONT);
		JPanel previewVoxelDimPanel = new JPanel(new BorderLayout());
		previewVoxelDimPanel.add(previewVoxelDim, BorderLayout.CENTER);
		previewVoxelDimPanel.setPreferredSize(new Dimension(180, 12));
		previewVoxelDimPanel.setMaximumSize(new Dimension(180, 12));
		previewVoxelDimPanel.setMinimumSize(new Dimension(180, 12));
		previewVoxelDimPanel.setBackground(PREVIEW_COLOR);

		previewVoxelDimMainPanel = new JPanel();
		previewVoxelDimMainPanel.setLayout(new BoxLayout(previewVoxelDimMainPanel, BoxLayout.Y_AXIS));
		previewVoxelDimMainPanel.setBackground(PREVIEW_COLOR);
		previewVoxelDimMainPanel.add(previewVoxelDimTitlePanel);
		previewVoxelDimMainPanel.add(previewVoxelDimPanel);
		previewVoxelDimMainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));

		JLabel previewByteTypeTitle = new JLabel("Byte Type", SwingConstants.CENTER);
		previewByteTypeTitle.setFont(PREVIEW_FONT_BOLD);
		JPanel previewByteTypeTitlePanel = new JPanel(new BorderLayout());
		previewByteTypeTitlePanel.add(previewByteTypeTitle, BorderLayout.CENTER);
		previewByteTypeTitlePanel.setPreferredSize(new Dimension(180, 12));
		previewByteTypeTitlePanel.setMaximumSize(new Dimension(180, 12));
		previewByteTypeTitlePanel.setMinimumSize(new Dimension(180, 12));
		previewByteTypeTitlePanel.setBackground(PREVIEW_COLOR);

		previewByteType = new JLabel("", SwingConstants.CENTER);
		previewByteType.setFont(PREVIEW_FONT);
		JPanel previewByteTypePanel = new JPanel(new BorderLayout());
		previewByteTypePanel.add(previewByteType, BorderLayout.CENTER);
		previewByteTypePanel.setPreferredSize(new Dimension(180, 12));
		previewByteTypePanel.setMaximumSize(new Dimension(180, 12));
		previewByteTypePanel.setMinimumSize(new Dimension(180, 12));
		previewByteTypePanel.setBackground(PREVIEW_COLOR);

		previewByteTypeMainPanel = new JPanel();
		previewByteTypeMainPanel.setLayout(new BoxLayout(previewByteTypeMainPanel, BoxLayout.Y_AXIS));
		previewByteTypeMainPanel.setBackground(PREVIEW_COLOR);
		previewByteTypeMainPanel.add(previewByteTypeTitlePanel);
		previewByteTypeMainPanel.add(previewByteTypePanel);
		previewByteTypeMainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));

		JLabel previewOrientationTitle = new JLabel("Orientation", SwingConstants.CENTER);
		previewOrientationTitle.setFont(PREVIEW_FONT_BOLD);
		JPanel previewOrientationTitlePanel = new JPanel(new BorderLayout());
		previewOrientationTitlePanel.add(previewOrientationTitle, BorderLayout.CENTER);
		previewOrientationTitlePanel.setPreferredSize(new Dimension(180, 12));
		previewOrientationTitlePanel.setMaximumSize(new Dimension(180, 12));
		previewOrientationTitlePanel.setMinimumSize(new Dimension(180, 12));
		previewOrientationTitlePanel.setBackground(PREVIEW_COLOR);

		previewOrientation = new JLabel("", SwingConstants.CENTER);
		previewOrientation.setFont(PREVIEW_FONT);
		JPanel previewOrientationPanel = new JPanel(new BorderLayout());
		previewOrientationPanel.add(previewOrientation, BorderLayout.CENTER);
		previewOrientationPanel.setPreferredSize(new Dimension(180, 12));
		previewOrientationPanel.setMaximumSize(new Dimension(180, 12));
		previewOrientationPanel.setMinimumSize(new Dimension(180, 12));
		previewOrientationPanel.setBackground(PREVIEW_COLOR);

		previewOrientationMainPanel = new JPanel();
		previewOrientationMainPanel.setLayout(new BoxLayout(previewOrientationMainPanel, BoxLayout.Y_AXIS));
		previewOrientationMainPanel.setBackground(PREVIEW_COLOR);
		previewOrientationMainPanel.add(previewOrientationTitlePanel);
		previewOrientationMainPanel.add(previewOrientationPanel);
		previewOrientationMainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));

		JLabel previewInfoTitle = new JLabel("Other Info", SwingConstants.CENTER);
		previewInfoTitle.setFont(PREVIEW_FONT_BOLD);
		JPanel previewInfoTitlePanel = new JPanel(new BorderLayout());
		previewInfoTitlePanel.add(previewInfoTitle, BorderLayout.CENTER);
		previewInfoTitlePanel.setPreferredSize(new Dimension(180, 12));
		previewInfoTitlePanel.setMaximumSize(new Dimension(180, 12));
		previewInfoTitlePanel.setMinimumSize(new Dimension(180, 12));
		previewInfoTitlePanel.setBackground(PREVIEW_COLOR);

		previewInfo = new JTextArea("");
		previewInfo.setLineWrap(true);
		previewInfo.setWrapStyleWord(true);
		previewInfo.setFont(PREVIEW_FONT);
		previewInfo.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
		previewInfo.setEditable(false);

		JPanel previewInfoPanel = new JPanel(new BorderLayout());
		previewInfoPanel.add(previewInfo, BorderLayout.CENTER);
		previewInfoPanel.setPreferredSize(new Dimension(180, 50));
		previewInfoPanel.setMaximumSize(new Dimension(180, 50));
		previewInfoPanel.setMinimumSize(new Dimension(180, 12));
		previewInfoPanel.setBackground(PREVIEW_COLOR);

		previewInfoMainPanel = new JPanel();
		previewInfoMainPanel.setLayout(new BoxLayout(previewInfoMainPanel, BoxLayout.Y_AXIS));
		previewInfoMainPanel.setBackground(PREVIEW_COLOR);
		previewInfoMainPanel.add(previewInfoTitlePanel);
		previewInfoMainPanel.add(previewInfoPanel);
		previewInfoMainPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));

		// Paints the preview either through previewTransform, which scales and centres the image,
		// or as a black 150 by 150 square with the placeholder text when imageToPreview is null.
		imagePreviewPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setFont(PREVIEW_FONT_BOLD);

				g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
				g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

				if (imageToPreview != null) {
					g2d.drawImage(imageToPreview, previewTransform, null);
				} else {
					g2d.setColor(Color.BLACK);
					g2d.fill(new Rectangle(15, 6, 150, 150));
					g2d.setColor(Color.LIGHT_GRAY);
					g2d.drawString("No preview", 60, 50);
					g2d.drawString("available.", 67, 75);
				}
			}
		};
		imagePreviewPanel.setPreferredSize(new Dimension(150, 150));
		imagePreviewPanel.setMaximumSize(new Dimension(150, 150));
		imagePreviewPanel.setMinimumSize(new Dimension(150, 150));
		imagePreviewPanel.setBackground(Color.BLACK);

		imagePreviewPanelPanel = new JPanel(new BorderLayout());
		// The outer panel is PREVIEW_SIZE (160) tall and 180 wide, matching the canvas that
		// updateTransform scales and centres into.
		imagePreviewPanelPanel.setPreferredSize(new Dimension(180, PREVIEW_SIZE));
		imagePreviewPanelPanel.setMaximumSize(new Dimension(180, PREVIEW_SIZE));
		imagePreviewPanelPanel.setMinimumSize(new Dimension(180, PREVIEW_SIZE));
		imagePreviewPanelPanel.add(imagePreviewPanel, BorderLayout.CENTER);
		imagePreviewPanelPanel.setBackground(PREVIEW_COLOR);

		previewPanel.setLayout(new BoxLayout(previewPanel, BoxLayout.Y_AXIS));
		previewPanel.add(previewHeaderMainPanel);
		previewPanel.add(previewImageMainPanel);
		previewPanel.add(previewImageDimMainPanel);
		previewPanel.add(previewVoxelDimMainPanel);
		previewPanel.add(previewByteTypeMainPanel);
		previewPanel.add(previewOrientationMainPanel);
		previewPanel.add(imagePreviewPanelPanel);
		previewPanel.add(previewInfoMainPanel);

		JPanel previewPanelOut = new JPanel();
		previewPanelOut.setLayout(new BorderLayout());
		previewPanelOut.add(previewPanel, BorderLayout.CENTER);
		previewPanelOut.setPreferredSize(new Dimension(204, 350));
		previewPanelOut.setMaximumSize(new Dimension(204, Integer.MAX_VALUE));
		previewPanelOut.setMinimumSize(new Dimension(204, 0));
		if (PlatformSpecificSafe.isMac) {
			previewPanelOut.setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 10));
		} else {
			previewPanelOut.setBorder(BorderFactory.createEmptyBorder(24, 0, 0, 10));
		}

		// All preview sections start hidden; updatePreview shows them when a file is selected and
		// clearPreview hides them again.
		previewHeaderMainPanel.setVisible(false);
		previewImageMainPanel.setVisible(false);
		previewImageDimMainPanel.setVisible(false);
		previewVoxelDimMainPanel.setVisible(false);
		previewByteTypeMainPanel.setVisible(false);
		previewOrientationMainPanel.setVisible(false);
		imagePreviewPanelPanel.setVisible(false);
		previewInfoMainPanel.setVisible(false);

		// Path panel
		path = new JLabel("");
		path.setFont(PATH_FONT);
		path.setBorder(BorderFactory.createEmptyBorder(2, 8, 0, 8));
		path.setPreferredSize(new Dimension(560, Integer.MAX_VALUE));
		path.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		path.setMinimumSize(new Dimension(0, Integer.MAX_VALUE));

		// Both filter fields start at "*" and send the "filter" command, which reapplies the
		// filter to the current tab; an emptied field is reset to "*" by doFilter.
		filterName = new ListeningTextField("*", 8);
		filterName.setFont(FILTER_FONT);
		filterName.setPreferredSize(new Dimension(50, 22));
		filterName.setMaximumSize(new Dimension(50, 22));
		filterName.setMinimumSize(new Dimension(50, 22));
		filterName.setActionCommand("filter");
		filterName.addActionListener(this);

		filterExtension = new ListeningTextField("*", 2);
		filterExtension.setFont(FILTER_FONT);
		filterExtension.setPreferredSize(new Dimension(25, 22));
		filterExtension.setMaximumSize(new Dimension(25, 22));
		filterExtension.setMinimumSize(new Dimension(25, 22));
		filterExtension.setActionCommand("filter");
		filterExtension.addActionListener(this);

		dotLabel = new JLabel(".");
		dotLabel.setFont(PATH_FONT);
		dotLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
		filterPanel.add(filterName);
		filterPanel.add(dotLabel);
		filterPanel.add(filterExtension);
		filterPanel.setPreferredSize(new Dimension(100, 22));
		filterPanel.setMaximumSize(new Dimension(100, 22));
		filterPanel.setMinimumSize(new Dimension(100, 22));
		filterPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));

		pathPanel = new JPanel();
		pathPanel.setLayout(new BoxLayout(pathPanel, BoxLayout.X_AXIS));
		pathPanel.setPreferredSize(new Dimension(560, 25));
		pathPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		pathPanel.setMinimumSize(new Dimension(0, 25));
		pathPanel.add(path);
		pathPanel.add(Box.createHorizontalGlue());
		pathPanel.add(filterPanel);
		if (PlatformSpecificSafe.isMac) {
			pathPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 2));
		} else {
			pathPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 4, 4));
		}

		JPanel tabbedPaneOut = new JPanel();
		tabbedPaneOut.setLayout(new BorderLayout());
		tabbedPaneOut.add(tabbedPane, BorderLayout.CENTER);
		if (!PlatformSpecificSafe.isMac) {
			tabbedPaneOut.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		}

		// Tabs and the fixed-width preview column sit side by side; the preview column keeps 204
		// pixels wide while the tabs take the rest.
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
		mainPanel.add(tabbedPaneOut);
		mainPanel.add(previewPanelOut);

		JPanel mainPanelOut = new JPanel();
		mainPanelOut.setLayout(new BoxLayout(mainPanelOut, BoxLayout.Y_AXIS));
		mainPanelOut.add(optionsPanel);
		mainPanelOut.add(mainPanel);
		mainPanelOut.add(pathPanel);

		setContentPane(mainPanelOut);

		setIconImage(Constants.APP_ICON.getImage());
		setSize(SIZE);
		// Centred over the toolbox window using the frame's own size.
		setLocation(DisplayInfo.getCenterDialogLocation(Mango.getInstance().getToolBox(),getSize()));
		// Closing only hides the frame, so tabs, filters and the preview cache survive until it is
		// shown again.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setTitle("Image Browser");
		setResizable(true);

		// Enforces the 450 by 300 minimum by resizing back, only on the side that is too small,
		// and keeps the path label as wide as the window.
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent ce) {
				Dimension dim = getSize();

				if (dim.width < MINIMUM_WIDTH && dim.height >= MINIMUM_HEIGHT)
					setSize(MINIMUM_WIDTH, dim.height);
				else if (dim.width >= MINIMUM_WIDTH && dim.height < MINIMUM_HEIGHT)
					setSize(dim.width, MINIMUM_HEIGHT);
				else if (dim.width < MINIMUM_WIDTH && dim.height < MINIMUM_HEIGHT)
					setSize(MINIMUM_WIDTH, MINIMUM_HEIGHT);

				path.setPreferredSize(new Dimension(dim.width, Integer.MAX_VALUE));
				path.setMaximumSize(new Dimension(dim.width, Integer.MAX_VALUE));
			}
		});
		// Both closing and closed events tell the toolbox the browser is no longer shown, so its
		// menu item stays in step whichever event arrives.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent we) {
				mango.getToolBox().setImageBrowserItem(false);
			}

			@Override
			public void windowClosed(WindowEvent we) {
				mango.getToolBox().setImageBrowserItem(false);
			}
		});

		// From here on, combo selections made by the user change folders.
		upFolderFrozen = false;

		// This object's keyPressed handles arrow, Enter, Alt and letter keys alongside the
		// anonymous shortcut listener above.
		previewPanel.addKeyListener(this);

		// With no forward traversal keys, Tab no longer moves focus away from the preview panel,
		// so its key listeners keep receiving key events.
		previewPanel.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.emptySet());

		KeyEventManager.addSource(this);

		// The browser is built hidden; toggleVisible or the toolbox shows it later.
		setVisible(false);
	}

	/**
	 * Show or hide the image browser.
	 */
	protected void toggleVisible() {
		// Visibility is toggled against this browser. When shown, focus goes to the preview
		// panel so the keyboard navigates straight away.
		setVisible(!isVisible());
		if (isVisible())
			previewPanel.requestFocus();
	}

	/**
	 * Replace the folder shown in the current tab with the given folder.
	 *
	 * @param folder
	 *            the folder to show
	 */
	protected void upFolder(File folder) {
		// A missing or unreadable folder is ignored, leaving the current tab as it is.
		if (folder != null && folder.exists() && folder.canRead()) {
			upFolderFrozen = true;
			replaceFolder(folder);
			upFolderFrozen = false;
		}
	}

	protected void updateCurrentFolder(File updatedFile) {}

	/**
	 * Replaces the selected tab in place with a fresh panel for the folder, keeping the same tab
	 * index; requires a selected tab because the index is used directly.
	 */
	protected void replaceFolder(File folder) {
		// The new panel is created before the old tab is removed, and the old panel's scanning is
		// stopped before its tab goes away.
		FolderPreviewPanel startFolder = new FolderPreviewPanel(folder, null, true, false, true, null);
		// Selections in every tab are cleared before the swap so nothing stale survives into the
		// new folder view.
		clearSelection();
		int index = tabbedPane.getSelectedIndex();
		((JScrollPaneSpecial) tabbedPane.getComponentAt(index)).folder.stopScanning();
		// Suppresses the change listener's refresh while the old tab disappears; the listener runs
		// again normally once the new tab is selected.
		removing = true;
		tabbedPane.remove(index);
		removing = false;

		JScrollPaneSpecial scrollPane = new JScrollPaneSpecial(startFolder, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setPreferredSize(new Dimension(380, 315));
		scrollPane.setBackground(INSIDE_COLOR);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		scrollPane.getVerticalScrollBar().setBlockIncrement(50);
		scrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		// Inserted at the old index and selected, so the replacement takes the same position in
		// the tab row.
		tabbedPane.insertTab(fileSystemView.getSystemDisplayName(startFolder.getFile()), null, scrollPane, null, index);
		tabbedPane.setSelectedIndex(index);

		// setTabComponentAt is missing on Java 5; the error is swallowed and the tab keeps its
		// plain title.
		try {
			tabbedPane.setTabComponentAt(index, new ButtonTabComponent(this, tabbedPane));
		} catch (NoSuchMethodError err) {}

		// Path and filter are refreshed here directly, then the tab buttons are moved to the new
		// tab.
		updatePath(startFolder.getFile().toString());

		doFilter();

		updateTabButtons();
	}

	/**
	 * Add a new directory and show in the image browser.
	 *
	 * @param dir
	 *            the directory to switch to
	 * @param setLastDir
	 *            whether to set the application's last accessed directory
	 * @return whether the directory change was successful
	 */
	protected boolean addFolder(File dir, boolean setLastDir) {
		// A null folder falls back to the user's home directory; if that property is missing the
		// empty path is tried and normally fails the exists check.
		if (dir == null)
			dir = new File(System.getProperty("user.home", ""));

		// Returns false with no change when the folder is missing or unreadable; otherwise a new
		// tab is appended and selected, and the method returns true.
		if (dir.exists() && dir.canRead()) {
			FolderPreviewPanel startFolder = new FolderPreviewPanel(dir, null, true, false, true);
			JScrollPaneSpecial scrollPane = new JScrollPaneSpecial(startFolder, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setBackground(INSIDE_COLOR);
			scrollPane.getVerticalScrollBar().setUnitIncrement(20);
			scrollPane.getVerticalScrollBar().setBlockIncrement(50);
			scrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
			// Only callers that pass true record the folder as the application's last accessed
			// directory; addTab does.
			if (setLastDir)
				mango.setLastAccessedDirectory(dir.toString());
			tabbedPane.addTab(fileSystemView.getSystemDisplayName(dir), scrollPane);
			// The new tab is always last, so its index is the count minus one.
			int index = tabbedPane.getTabCount() - 1;
			tabbedPane.setSelectedIndex(index);

			try {
				tabbedPane.setTabComponentAt(index, new ButtonTabComponent(this, tabbedPane));
			} catch (NoSuchMethodError err) {	// In Java 5
			}

			updatePath(dir.toString());
			// The filter controls are re-enabled because removeTab disables them when the last tab
			// goes away.
			filterName.setEnabled(true);
			filterExtension.setEnabled(true);
			dotLabel.setEnabled(true);

			doFilter();

			updateTabButtons();
			return true;
		}

		return false;
	}

	/**
	 * Updates the path label at the bottom of the image browser.
	 *
	 * @param aPath
	 *            the current path to display
	 */
	protected void updatePath(String aPath) {
		path.setText(aPath);
		repaint();
	}

	/**
	 * Sets the selection state of all selected items to false.
	 */
	protected void clearSelection() {
		// Clears selection in every tab, not only the selected one.
		int count = tabbedPane.getTabCount();
		for (int ctr = 0; ctr < count; ctr++)
			((JScrollPaneSpecial) tabbedPane.getComponentAt(ctr)).folder.clearSelection();
	}

	/**
	 * Asks every tab's folder to redraw its selection colours.
	 */
	protected void updateSelectionColor() {
		int count = tabbedPane.getTabCount();
		for (int ctr = 0; ctr < count; ctr++)
			((JScrollPaneSpecial) tabbedPane.getComponentAt(ctr)).folder.updateSelectionColor();
	}

	/**
	 * Collects the current tab's selected items into a new vector; with no tab selected the vector
	 * is returned empty.
	 */
	protected Vector<PreviewItem> getSelectedItems() {
		Vector<PreviewItem> selectedItems = new Vector<PreviewItem>();
		int index = tabbedPane.getSelectedIndex();
		if (index >= 0)
			((JScrollPaneSpecial) tabbedPane.getComponentAt(index)).folder.getSelectedItems(selectedItems);
		return selectedItems;
	}

	/**
	 * Fills a new vector with the selected files of the current tab; assumes a tab is selected.
	 */
	protected Vector<File> getSelectedFiles() {
		Vector<File> selectedFiles = new Vector<File>();
		int index = tabbedPane.getSelectedIndex();
		((JScrollPaneSpecial) tabbedPane.getComponentAt(index)).folder.getSelectedFiles(selectedFiles);
		return selectedFiles;
	}

	/**
	 * @return whether the files were deleted
	 */
	private boolean deleteSelectedItems() {
		// Asks for confirmation with counts, then deletes every selected item of the current tab;
		// returns true only when the user confirms and at least one item is deleted.
		boolean deleted = false;
		int index = tabbedPane.getSelectedIndex();
		Vector<DeleteItem> selectedItems = new Vector<DeleteItem>();
		((JScrollPaneSpecial) tabbedPane.getComponentAt(index)).folder.getSelectedDeleteItems(selectedItems);

		// Each folder counts once, while a file item adds its own file count, so one entry may
		// stand for several files on disk.
		int fileCount = 0, folderCount = 0;
		Enumeration<DeleteItem> en = selectedItems.elements();
		while (en.hasMoreElements()) {
			DeleteItem item = en.nextElement();

			if (item.isFolder()) {
				folderCount++;
			} else {
				fileCount += item.getFileCount();
			}

		}

		// Example: 3 files and 1 folder give "Delete 3 files and 1 folder? "; with nothing counted
		// no dialog is shown and false is returned.
		String message = null;
		if (fileCount > 0 && folderCount > 0)
			message = "Delete " + fileCount + " file" + (fileCount == 1 ? "" : "s") + " and " + folderCount + " folder" + (folderCount == 1 ? "" : "s") + "? ";
		else if (folderCount > 0)
			message = "Delete " + folderCount + " folder" + (folderCount == 1 ? "" : "s") + "? ";
		else if (fileCount > 0)
			message = "Delete " + fileCount + " file" + (fileCount == 1 ? "" : "s") + "? ";
		if (message != null) {
			int choice = JOptionPane.showConfirmDialog(this, message, "Delete Files", JOptionPane.YES_NO_OPTION);
			// Any answer other than Yes, including closing the dialog, deletes nothing.
			if (choice == JOptionPane.YES_OPTION) {
				en = selectedItems.elements();
				while (en.hasMoreElements()) {
					DeleteItem item = en.nextElement();
					item.delete();
					deleted = true;
				}
			}
		}

		return deleted;
	}

	/**
	 * Commands are matched by prefix with startsWith, so the checks depend on the command strings
	 * having distinct beginnings; after any command the frame is revalidated and repainted.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();

		if (command.startsWith("Add New Tab"))
			addTab();
		else if (command.startsWith("Remove Tab"))
			removeTab(tabbedPane.getSelectedIndex());
		else if (command.startsWith("Up Folder")) {
			// Combo events caused by updateUpFolder are ignored here while the flag is set.
			if (!upFolderFrozen) {
				int index = tabbedPane.getSelectedIndex();

				if (upFolder.getSelectedItem() != null) {
					int folderIndex = upFolder.getSelectedIndex();
					// Index 0 is the placeholder, so choosing it does nothing; a higher index
					// holds a PathLabel whose folder replaces the current tab's.
					if (folderIndex > 0) {
						File folder = ((PathLabel) upFolder.getSelectedItem()).getFile();
						if (folder != null && folder.exists()) {
							if (index >= 0) {
								upFolder(folder);
								updateUpFolder();
							}
						} else {
							// A chosen folder that no longer exists puts the combo back on the
							// placeholder.
							upFolder.setSelectedIndex(0);
						}
					}
				}
			}
		} else if (command.startsWith("Delete")) {
			// The preview is cleared only after a confirmed deletion, since the previewed file may
			// be gone.
			boolean filesDeleted = deleteSelectedItems();

			if (filesDeleted)
				clearPreview();
		} else if (command.startsWith("Overlay"))
			doFile(true);
		else if (command.startsWith("Open"))
			doFile(false);
		else if (command.startsWith("filter")) {
			doFilter();
			previewPanel.requestFocus();
		} else if (command.startsWith("Add ROI"))
			doROI();

		// Runs for every command, including ones that match no branch.
		validate();
		repaint();
	}

	/**
	 * Set the filter to the denoted name and extension.
	 *
	 */
	protected void doFilter() {
		// An emptied field becomes "*" before filtering, so the filter always gets a pattern.
		if (filterName.getText().equals(""))
			filterName.setText("*");
		if (filterExtension.getText().equals(""))
			filterExtension.setText("*");

		String name = filterName.getText();
		String ext = filterExtension.getText();

		// Does nothing when no tab is selected; otherwise clears selection in all tabs, refreshes
		// their colours and applies name and extension to the current folder.
		int index = tabbedPane.getSelectedIndex();
		if (index >= 0) {
			clearSelection();
			updateSelectionColor();
			((JScrollPaneSpecial) tabbedPane.getComponentAt(index)).folder.filter(name, ext);
		}
	}

	protected String getNameFilter() {
		return filterName.getText();
	}

	protected String getExtFilter() {
		return filterExtension.getText();
	}

	/**
	 * Fill the parent folder list with the ancestors of the current tab's
	 * folder.
	 */
	public void updateUpFolder() {
		int index = tabbedPane.getSelectedIndex();
		// Rebuilds the combo only when not already frozen; the flag is held during the rebuild so
		// the item changes do not trigger the "Up Folder" action.
		if (!upFolderFrozen) {
			upFolderFrozen = true;

			if (index >= 0) {
				File parent = ((JScrollPaneSpecial) tabbedPane.getComponentAt(index)).folder.getFile();
				Vector<PathLabel> parentPaths = new Vector<PathLabel>();
				// Walks upward from the current folder's parent and stops at the root or the first
				// ancestor that is missing or unreadable; e.g. for /home/user/data the list is
				// placeholder, then user, home and the root, by display name.
				parent = parent.getParentFile();
				while (parent != null && parent.exists() && parent.canRead()) {
					parentPaths.add(new PathLabel(parent, fileSystemView.getSystemDisplayName(parent)));
					parent = parent.getParentFile();
				}

				upFolder.setEnabled(true);
				upFolder.removeAllItems();
				// The placeholder is always re-added first so index 0 keeps meaning "no choice".
				if (PlatformSpecificSafe.isJava5)
					upFolder.addItem(PARENT_FOLDER_OPTION_V5);
				else
					upFolder.addItem(PARENT_FOLDER_OPTION);

				Enumeration<PathLabel> en = parentPaths.elements();
				while (en.hasMoreElements())
					upFolder.addItem(en.nextElement());
			} else {
				upFolder.setEnabled(false);
				upFolder.removeAllItems();
			}
		}

		// Cleared on every exit, even when the method found the flag already set and skipped the
		// rebuild.
		upFolderFrozen = false;
	}

	/**
	 * Clear any data shown in the image preview panel.
	 */
	public void clearPreview() {
		// Only hides the sections; the labels keep their text until the next updatePreview.
		previewHeaderMainPanel.setVisible(false);
		previewImageMainPanel.setVisible(false);
		previewImageDimMainPanel.setVisible(false);
		previewVoxelDimMainPanel.setVisible(false);
		previewByteTypeMainPanel.setVisible(false);
		previewOrientationMainPanel.setVisible(false);
		imagePreviewPanelPanel.setVisible(false);
		previewInfoMainPanel.setVisible(false);
	}

	/**
	 * Update the image preview panel using the specified file name and data.
	 * The image preview size is based on a 160x160 pixel canvas. Images are
	 * scaled so that the larger dimension is limited to 160 pixels, while the
	 * other maintains proper scale.
	 *
	 * @param headerFile
	 *            the item's file name
	 * @param header
	 *            the header of the item
	 */
	public void updatePreview(File headerFile, Header header) {
		// A non-null file makes every section visible; a null file leaves visibility and text as
		// they were.
		if (headerFile != null) {
			previewHeaderMainPanel.setVisible(true);
			previewImageMainPanel.setVisible(true);
			previewImageDimMainPanel.setVisible(true);
			previewVoxelDimMainPanel.setVisible(true);
			previewByteTypeMainPanel.setVisible(true);
			previewOrientationMainPanel.setVisible(true);
			imagePreviewPanelPanel.setVisible(true);
			previewInfoMainPanel.setVisible(true);
		}
		// The labels change only when a header is also present; with a file and no header the
		// sections show whatever text they held before.
		if (headerFile != null && header != null) {
			Orientation orientation = new Orientation(header.getOrientationString(), header.getImageDimensions(), header.getVoxelDimensions(), header.getOrigin());

			ImageDimensions id = header.getImageDimensions();
			VoxelDimensions vd = header.getVoxelDimensions();
			ImageType it = header.getImageType();

			int numTimepoints = id.getTimepoints();
			double tr = vd.getTR();

			previewHeader.setText(headerFile.getName());
			previewImage.setText(header.getImageFilename());
			previewImageDim.setText("" + id.getX() + " x " + id.getY() + " x " + id.getZ());
			// A series with more than one timepoint gets the count appended, e.g. "64 x 64 x 30
			// (T=120)", and the voxel line gets TR in the same way.
			if (numTimepoints > 1)
				previewImageDim.setText(previewImageDim.getText() + " (T=" + numTimepoints + ")");
			previewVoxelDim.setText("" + formatter.format(vd.getXSize()) + " x " + formatter.format(vd.getYSize()) + " x " + formatter.format(vd.getZSize()));
			if (numTimepoints > 1)
				previewVoxelDim.setText(previewVoxelDim.getText() + " (TR=" + formatter.format(tr) + ")");

			// Endianness is shown only for multi-byte voxels, e.g. "2-Byte <type> (Little)"; a
			// 1-byte type shows no suffix.
			String byteTypeString = "" + it.getNumBytesPerVoxel() + "-Byte " + it.getByteTypeString();
			if (it.getNumBytesPerVoxel() > 1)
				byteTypeString += (it.isLittleEndian() ? " (Little)" : " (Big)");
			previewByteType.setText(byteTypeString);

			previewOrientation.setText(orientation.getOrientationDescription(true));

			// Uses descriptive data for index 0; for multi-file headers updateImagePreview then
			// replaces it with the middle file's data.
			previewInfo.setText(prepareInfo(header.getAllDescriptiveData(0)));

			// The image is built last, after the text labels, and the panel is repainted
			// afterwards.
			updateImagePreview(headerFile, header);
		}

		repaint();
	}

	/**
	 * Trims the text and turns null or blank input into "(none)" so the info area is never empty.
	 */
	private String prepareInfo(String info) {
		if (info == null)
			return "(none)";

		info = info.trim();
		if (info == null || info.length() == 0)
			return "(none)";
		else
			return info;
	}

	/**
	 * Create the image data displayed in the image preview panel.
	 */
	public void updateImagePreview(File repFile, Header header) {
		// Headers whose readable is a DCMDCMTK take the native path unless DCMTK.forceNonNativeRead
		// is set. That path gets only the file and the orientation string.
		if (!DCMTK.forceNonNativeRead && header.getReadable() instanceof DCMDCMTK) {
			updateImagePreviewNative(repFile, header.getOrientationString());
			return;
		}

		ImagePreview image = null;

		// Slices, columns and rows come from the header's image dimensions; numBytes also selects
		// which preview cache entry is used.
		int numSlices = header.getImageDimensions().getSlices();
		int width = header.getImageDimensions().getCols();
		int height = header.getImageDimensions().getRows();
		int byteType = header.getImageType().getByteType();
		int numBytes = header.getImageType().getNumBytesPerVoxel();
		// With a valid orientation string these become the subtract and multiply pair used to flip
		// columns and rows; e.g. width 256 flipped gives colSubtract 255 and colMul -1.
		int rowMul = 0, rowSubtract = 0, colMul = 0, colSubtract = 0;
		// Each integer sample is ANDed with this mask from the image type before it is compared or
		// scaled.
		long bitMask = header.getImageType().createBitMask();
		boolean isLittleEndian = header.getImageType().isLittleEndian();
		boolean isMultiFile = header.isMultiFileFormat();

		int index;

		// Fix object orientation
		boolean flipCols = false, flipRows = false;
		boolean flipZ = false, flipY = false, flipX = false;
		boolean compressed = header.getImageType().isCompressed();
		boolean ascii = header.getImageType().isAscii();
		boolean mosaic = header.getReadable() instanceof Series && ((Series) header.getReadable()).isMosaic();

		Orientation orientation = new Orientation(header.getOrientationString(), header.getImageDimensions(), header.getVoxelDimensions(), header.getOrigin());
		String orient = orientation.getOrientation();

		// The sign for an axis is read three characters after that axis's letter; e.g. "XYZ+--"
		// gives flipX false, flipY false and flipZ false. flipX is set unless its sign is '+',
		// while flipY and flipZ are set unless their sign is '-'.
		if (Orientation.isValidOrientationString(orient)) {
			orient = orient.toUpperCase();

			index = orient.indexOf("X");
			flipX = (orient.charAt(index + 3) != '+');

			index = orient.indexOf("Y");
			flipY = (orient.charAt(index + 3) != '-');

			index = orient.indexOf("Z");
			flipZ = (orient.charAt(index + 3) != '-');

			// The first letter names the axis stored along columns and the second the axis along
			// rows, so each picks up that axis's flip.
			if (orient.charAt(0) == 'X')
				flipCols = flipX;
			else if (orient.charAt(0) == 'Y')
				flipCols = flipY;
			else if (orient.charAt(0) == 'Z')
				flipCols = flipZ;

			if (orient.charAt(1) == 'X')
				flipRows = flipX;
			else if (orient.charAt(1) == 'Y')
				flipRows = flipY;
			else if (orient.charAt(1) == 'Z')
				flipRows = flipZ;

			// Flipped rows are applied on the output side and flipped columns on the input side:
			// with height 4 and rowMul -1, source row 0 lands at output row (0 - 3) * -1 = 3.
			if (flipCols) {
				colSubtract = width - 1;
				colMul = -1;
			} else {
				colSubtract = 0;
				colMul = 1;
			}
			if (flipRows) {
				rowSubtract = height - 1;
				rowMul = -1;
			} else {
				rowSubtract = 0;
				rowMul = 1;
			}
		}

		// Reuses the first cached preview with the same width, height and bytes per voxel, so
		// repeated previews of same-sized images reuse one image and one read buffer.
		Enumeration<ImagePreview> en = previews.elements();
		while (en.hasMoreElements()) {
			ImagePreview anImage = en.nextElement();

			if (anImage.getWidth() == width && anImage.getHeight() == height && anImage.getNumBytes() == numBytes) {
				image = anImage;
				break;
			}
		}
		if (image == null) {
			image = new ImagePreview(width, height, numBytes);
			previews.add(image);
		}
		// fileData receives the raw slice bytes; previewData is the grayscale raster's own array,
		// so writing to it changes the displayed image directly.
		byte[] fileData = image.getImageData();
		byte[] previewData = image.getPreviewData();
		File imageFile = new File(header.getImageFile());
		URI[] multiFiles = header.getMultiImageFiles();
		int ctr;
		int offsetFileH, offsetFile;
		int offsetH, offset;
		// One slice holds width * height voxels; e.g. 256 x 256 at 2 bytes gives 131072 bytes.
		int numVoxels = width * height;
		int sliceSize = numVoxels * numBytes;
		// Bytes in one full volume, used to jump over whole timepoints.
		int volumeSize = header.getImageDimensions().getNumVoxelsVolume() * numBytes;
		// Points at the middle slice: with 60 slices of 131072 bytes the offset grows by 30 *
		// 131072 = 3932160 past the header's image offset.
		int imageOffset = header.getImageDimensions().getImageOffset() + sliceSize * (numSlices / 2);

		// For a time series it also moves to the middle timepoint; e.g. 10 timepoints add 5
		// volumes.
		if (header.getImageDimensions().getTimepoints() > 1) {
			int timepoints = header.getImageDimensions().getTimepoints();
			imageOffset += (timepoints / 2) * volumeSize;
		}

		// Multi-file images use the middle file and that file's own offset, replacing the slice
		// and timepoint offset worked out above.
		if (isMultiFile) {
			// Multiple files
			imageFile = new File(multiFiles[multiFiles.length / 2]);
			imageOffset = header.getMultiImageOffsets()[multiFiles.length / 2];
			previewInfo.setText(prepareInfo(header.getAllDescriptiveData(multiFiles.length / 2)));
		}

		double max = 0.0, min = 0.0;
		BufferedInputStream fileIn = null;

		try {
			// ASCII and mosaic data are routed straight to the catch, which leaves the placeholder
			// showing.
			if (ascii || mosaic)
				throw new Exception();

			// Compressed data is read through a gzip stream; the skip below then counts bytes of
			// the decompressed data.
			if (compressed)
				fileIn = new BufferedInputStream(new GZIPInputStream(new FileInputStream(imageFile)));
			else
				fileIn = new BufferedInputStream(new FileInputStream(imageFile));

			// skip may move fewer bytes than asked, so it repeats until the offset is reached;
			// when skip moves nothing, one byte is read to tell slow progress from end of file,
			// and end of file throws.
			long bytesToSkip = (long) imageOffset, bytesSkipped = fileIn.skip(bytesToSkip);
			for (long totalBytesSkipped = bytesSkipped; totalBytesSkipped < bytesToSkip; totalBytesSkipped += bytesSkipped) {
				bytesSkipped = fileIn.skip(bytesToSkip - totalBytesSkipped);
				if (bytesSkipped <= 0) {
					if (fileIn.read() < 0)
						throw new EOFException();
					bytesSkipped = 1;
				}
			}
			// Reads one slice into the cached buffer, whose length is exactly width * height *
			// numBytes.
			fileIn.read(fileData);

			// Byte types 2 and 3 are handled as integers and type 4 as float, at 1, 2 or 4 bytes;
			// any other combination leaves min and max at 0, which gives the placeholder.
			if (numBytes == 1 && (byteType == 3 || byteType == 2)) // 8-bit integer
			{
				// First pass finds the slice's minimum and maximum; the second maps them to 0 and
				// 255.
				max = min = fileData[0] & bitMask;

				for (ctr = 1; ctr < numVoxels; ctr++) {
					double temp = fileData[ctr] & bitMask;
					if (temp < min)
						min = temp;
					else if (temp > max)
						max = temp;
				}

				// Linear stretch: with min 100 and max 611, range is 255 / 511, so 611 maps to 255
				// and 100 maps to 0; a flat slice with min equal to max is never shown because of
				// the check after the loops.
				double range = 255.0 / (max - min);
				for (int ctrH = 0; ctrH < height; ctrH++) {
					offsetFileH = ctrH * width;
					// Output row offset after the optional row flip; source column offset follows
					// on the next lines.
					offsetH = (ctrH - rowSubtract) * rowMul * width;

					for (int ctrW = 0; ctrW < width; ctrW++) {
						// Source index after the optional column flip; the output column stays
						// ctrW.
						offsetFile = offsetFileH + (ctrW - colSubtract) * colMul;
						offset = offsetH + ctrW;
						double val = fileData[offsetFile] & bitMask;
						previewData[offset] = (byte) (((val - min) * range));
					}
				}
			} else if (numBytes == 2 && (byteType == 3 || byteType == 2)) // 16-bit integer
			{
				// The slice bytes are viewed as shorts in the header's byte order, without
				// copying.
				ByteBuffer byteBuffer = ByteBuffer.wrap(fileData);
				byteBuffer.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
				ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
				max = min = shortBuffer.get(0) & bitMask;
				for (ctr = 1; ctr < numVoxels; ctr++) {
					double temp = shortBuffer.get(ctr) & bitMask;
					if (temp < min)
						min = temp;
					else if (temp > max)
						max = temp;
				}

				double range = 255.0 / (max - min);
				shortBuffer.position(0);
				for (int ctrH = 0; ctrH < height; ctrH++) {
					offsetFileH = ctrH * width;
					offsetH = (ctrH - rowSubtract) * rowMul * width;

					for (int ctrW = 0; ctrW < width; ctrW++) {
						offsetFile = offsetFileH + (ctrW - colSubtract) * colMul;
						offset = offsetH + ctrW;
						offset = offsetH + (ctrW);
						previewData[offset] = (byte) (((shortBuffer.get(offsetFile) & bitMask) - min) * range);
					}
				}
			} else if (numBytes == 4 && (byteType == 3 || byteType == 2)) // 32-bit integer
			{
				// Same stretch as the 16-bit branch, reading the bytes as ints in the header's
				// byte order.
				ByteBuffer byteBuffer = ByteBuffer.wrap(fileData);
				byteBuffer.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
				IntBuffer intBuffer = byteBuffer.asIntBuffer();
				max = min = intBuffer.get(0) & bitMask;
				for (ctr = 1; ctr < numVoxels; ctr++) {
					double temp = intBuffer.get(ctr) & bitMask;
					if (temp < min)
						min = temp;
					else if (temp > max)
						max = temp;
				}

				double range = 255.0 / (max - min);
				intBuffer.position(0);
				for (int ctrH = 0; ctrH < height; ctrH++) {
					offsetFileH = ctrH * width;
					offsetH = (ctrH - rowSubtract) * rowMul * width;

					for (int ctrW = 0; ctrW < width; ctrW++) {
						offsetFile = offsetFileH + (ctrW - colSubtract) * colMul;
						offset = offsetH + ctrW;
						offset = offsetH + (ctrW);
						previewData[offset] = (byte) (((intBuffer.get(offsetFile) & bitMask) - min) * range);
					}
				}
			} else if (numBytes == 4 && byteType == 4) // 32-bit float
			{
				// Float samples are used as read, with no bit mask.
				ByteBuffer byteBuffer = ByteBuffer.wrap(fileData);
				byteBuffer.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
				FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
				max = min = floatBuffer.get(0);
				for (ctr = 1; ctr < numVoxels; ctr++) {
					double temp = floatBuffer.get(ctr);
					if (temp < min)
						min = temp;
					else if (temp > max)
						max = temp;
				}

				double range = 255.0 / (max - min);
				floatBuffer.position(0);
				for (int ctrH = 0; ctrH < height; ctrH++) {
					offsetFileH = ctrH * width;
					offsetH = (ctrH - rowSubtract) * rowMul * width;

					for (int ctrW = 0; ctrW < width; ctrW++) {
						offsetFile = offsetFileH + (ctrW - colSubtract) * colMul;
						offset = offsetH + ctrW;
						offset = offsetH + (ctrW);
						previewData[offset] = (byte) ((floatBuffer.get(offsetFile) - min) * range);
					}
				}
			}

			// A slice whose values are all equal, or whose type matched no branch, shows the
			// placeholder.
			if (min != max)
				imageToPreview = image.getImage();
			else
				imageToPreview = null;

			// Physical column and row sizes keep the preview's aspect ratio true when voxels are
			// not square.
			double colSize = header.getVoxelDimensions().getColSize(true);
			double rowSize = header.getVoxelDimensions().getRowSize(true);
			int cols = header.getImageDimensions().getCols();
			int rows = header.getImageDimensions().getRows();

			updateTransform(cols, rows, colSize, rowSize);
		} catch (Exception ex) {
			// Any failure while reading or converting, including the deliberate ASCII and mosaic
			// case, drops the preview to the placeholder; the transform is left as it was.
			imageToPreview = null;
		} finally {
			// Closing is attempted on every path, and any error from it, including for a stream
			// that was never opened, is ignored.
			try {
				fileIn.close();
			} catch (Exception ex) {}
		}
	}

	/**
	 * Use DCMTK to read the preview image.
	 */
	private void updateImagePreviewNative(File file, String orientation) {
		ImagePreview image = null;
		DCMTK dcmtk = null;
		DCMDCMTK dcm = null;
		ImageDimensions id = null;
		VoxelDimensions vd = null;

		// The DCMTK read and the dimension queries are done while holding the DCMTK class lock, so
		// two threads never run this section at once.
		synchronized (DCMTK.class) {
			dcmtk = new DCMTK();
			dcm = (DCMDCMTK) dcmtk.readFiles(new File[] { file });
			id = dcmtk.getImageDimensions();
			vd = dcmtk.getVoxelDimensions();
		}

		// Size and physical voxel spacing come from the DCMTK read, not from the header passed to
		// updateImagePreview.
		int width = id.getCols();
		int height = id.getRows();
		double widthSize = vd.getColSize(true);
		double heightSize = vd.getRowSize(true);

		// Use 4 bytes, as the data is read as floats
		int ctr;
		int numVoxels = width * height;
		double max = 0.0, min = 0.0;

		// The cache key always uses 4 bytes here, so native previews share entries only with other
		// 4-byte images of the same size.
		Enumeration<ImagePreview> en = previews.elements();
		while (en.hasMoreElements()) {
			ImagePreview anImage = en.nextElement();

			if (anImage.getWidth() == width && anImage.getHeight() == height && anImage.getNumBytes() == 4) {
				image = anImage;
				break;
			}
		}
		if (image == null) {
			image = new ImagePreview(width, height, 4);
			previews.add(image);
		}
		byte[] previewData = image.getPreviewData();

		// The first buffer is read as little-endian floats, whatever the file's own byte order.
		ByteBuffer byteBuffer = dcm.getBuffers()[0];
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();

		// Same min and max stretch as the float branch of updateImagePreview.
		max = min = floatBuffer.get(0);
		for (ctr = 1; ctr < numVoxels; ctr++) {
			double temp = floatBuffer.get(ctr);
			if (temp < min)
				min = temp;
			else if (temp > max)
				max = temp;
		}

		double range = 255.0 / (max - min);
		floatBuffer.position(0);
		// Orientation is not applied; rows and columns are copied as stored
		int colSubtract = 0, colMul = 1, rowSubtract = 0, rowMul = 1;
		for (int ctrH = 0; ctrH < height; ctrH++) {
			int offsetFileH = ctrH * width;
			int offsetH = (ctrH - rowSubtract) * rowMul * width;

			for (int ctrW = 0; ctrW < width; ctrW++) {
				int offsetFile = offsetFileH + (ctrW - colSubtract) * colMul;
				int offset = offsetH + ctrW;
				offset = offsetH + (ctrW);
				previewData[offset] = (byte) ((floatBuffer.get(offsetFile) - min) * range);
			}
		}

		// The decoded buffers are released once the slice has been copied into the preview raster.
		dcm.clear();

		// A flat slice shows the placeholder, as in the non-native path.
		if (min != max)
			imageToPreview = image.getImage();
		else
			imageToPreview = null;

		updateTransform(width, height, widthSize, heightSize);
	}

	/**
	 * Builds a scale-and-translate transform so the longer physical side spans PREVIEW_SIZE pixels
	 * and the other is scaled by the voxel size ratio.
	 */
	private void updateTransform(double cols, double rows, double colSize, double rowSize) {
		double width = cols * colSize;
		double height = rows * rowSize;
		double scaleX, scaleY;

		// Example: 256 columns and 128 rows with column size 1 and row size 2 give equal physical
		// sides, so the else branch runs: scaleY = 160 / 128 = 1.25, scaleX = 1.25 * 0.5 = 0.625,
		// and transX = (180 - 160) / 2 = 10.
		if (width > height) {
			scaleX = PREVIEW_SIZE / cols;
			scaleY = PREVIEW_SIZE / cols * (rowSize / colSize);
		} else {
			scaleX = PREVIEW_SIZE / rows * (colSize / rowSize);
			scaleY = PREVIEW_SIZE / rows;
		}

		// Center horizontally within the 180 pixel wide panel
		double transX = (PREVIEW_SIZE + 20.0 - scaleX * cols) / 2.0;
		previewTransform.setTransform(scaleX, 0.0, 0.0, scaleY, transX, 0.0);
	}

	/**
	 * Returns the folder of each tab in tab order; the array is empty when there are no tabs.
	 */
	public File[] getAllFolders() {
		int count = tabbedPane.getTabCount();
		File[] files = new File[count];
		for (int ctr = 0; ctr < count; ctr++)
			files[ctr] = ((JScrollPaneSpecial) tabbedPane.getComponentAt(ctr)).folder.getFile();

		return files;
	}

	/**
	 * Every tab component is one of these, which is what lets the many casts in this class reach a
	 * tab's folder.
	 */
	class JScrollPaneSpecial extends JScrollPane {
		private static final long serialVersionUID = 1L;
		/**
		 * The folder panel shown in this scroll pane, kept so the tab content can be mapped back
		 * to its folder.
		 */
		public FolderPreviewPanel folder;

		public JScrollPaneSpecial(FolderPreviewPanel aPanel, int vspc, int hspc) {
			super(aPanel, vspc, hspc);
			folder = aPanel;
		}
	}

	/**
	 * Convenience inner-class for displaying file names in the Up Folder
	 * JComboBox.
	 */
	class PathLabel {
		private final File file;
		private final String name;

		public PathLabel(File aFile, String aName) {
			file = aFile;
			name = aName;
		}

		public File getFile() {
			return file;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Two labels are equal when their display names match, whatever folders they hold.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof PathLabel)
				return name.equals(((PathLabel) obj).toString());
			else
				return false;
		}
	}

	/**
	 * ImagePreview is an object to bundle file data and a corresponding BufferedImage blank canvas. The purpose of the class is to allow previous instances to be
	 * reused.
	 */
	class ImagePreview {
		private final BufferedImage image;
		/**
		 * Raw read buffer sized width * height * bytes per voxel; the image itself always holds
		 * one byte per pixel.
		 */
		private final byte[] data;
		private final int numBytes;
		private boolean noData;

		/**
		 * @param width
		 *            number of columns in the image
		 * @param height
		 *            number of rows in the image
		 * @param aNumBytes
		 *            number of bytes representing each voxel in the image
		 */
		public ImagePreview(int width, int height, int aNumBytes) {
			numBytes = aNumBytes;
			// A byte-gray image, so each pixel is one unsigned byte and the stretched 0..255
			// values map straight to gray levels.
			image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			data = new byte[width * height * numBytes];
		}

		public int getWidth() {
			return image.getWidth();
		}

		public int getHeight() {
			return image.getHeight();
		}

		public int getNumBytes() {
			return numBytes;
		}

		public byte[] getImageData() {
			return data;
		}

		public BufferedImage getImage() {
			return image;
		}

		/**
		 * Returns the raster's backing array, not a copy; writes to it change the image.
		 */
		public byte[] getPreviewData() {
			return ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		}

		public void setNoData(boolean noData) {
			this.noData = noData;
		}

		public boolean isNoData() {
			return noData;
		}
	}

	/**
	 * Asks for a folder with the chooser for the platform and opens it in a new tab; cancelling
	 * the chooser, or an unrecognised platform, adds no tab.
	 */
	public void addTab() {
		String directory = mango.getLoadFileDirectory();
		File selectedFile = null;

		if (PlatformSpecificSafe.isMac)
			selectedFile = FileChooserOpen.makeMacintoshOpenFolderChooser(mango.getToolBox(), directory);
		else if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)
			selectedFile = FileChooserOpen.makeWindowsOpenFolderChooser(null, directory);

		// Chosen folders are also recorded as the last accessed directory.
		if (selectedFile != null)
			addFolder(selectedFile, true);

		updateTabButtons();
	}

	/**
	 * Stops the tab's scanning, removes the tab, then updates the path, filters, parent list and
	 * preview for whichever tab the pane selects next.
	 */
	public void removeTab(int tabIndex) {
		((JScrollPaneSpecial) tabbedPane.getComponentAt(tabIndex)).folder.stopScanning();
		// Read before removal, because afterwards the panel can no longer be reached by index.
		boolean hasSelected = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabIndex)).folder.hasSelected();
		// Keeps the change listener from refreshing state while the tab disappears; the refresh is
		// done below instead.
		removing = true;
		tabbedPane.remove(tabIndex);
		removing = false;
		// After removal the pane has chosen the next selected tab; -1 means no tabs remain.
		tabIndex = tabbedPane.getSelectedIndex();

		// With no tab left the path is blanked and the filter controls are disabled until
		// addFolder re-enables them.
		if (tabIndex == -1) {
			updatePath("");
			filterName.setEnabled(false);
			filterExtension.setEnabled(false);
			dotLabel.setEnabled(false);
		} else {
			updatePath(((JScrollPaneSpecial) tabbedPane.getComponentAt(tabIndex)).folder.getFile().toString());
		}

		updateUpFolder();
		// The preview is cleared when the removed tab held the selection or no tabs remain;
		// otherwise it keeps showing the other tab's file.
		if (hasSelected || tabIndex == -1)
			clearPreview();

		updateTabButtons();
	}

	/**
	 * Hides the buttons on every tab component, then shows them on the selected tab only; on Java
	 * 5 there are no tab components and nothing changes.
	 */
	private void updateTabButtons() {
		int tabCount = tabbedPane.getTabCount();

		for (int ctr = 0; ctr < tabCount; ctr++) {
			ButtonTabComponent btc = null;

			try {
				btc = (ButtonTabComponent) tabbedPane.getTabComponentAt(ctr);
			} catch (NoSuchMethodError err) {} // In Java 5

			if (btc != null)
				btc.setShowButtons(false);
		}

		int selectedIndex = tabbedPane.getSelectedIndex();

		if (selectedIndex >= 0) {
			ButtonTabComponent btc = null;

			try {
				btc = (ButtonTabComponent) tabbedPane.getTabComponentAt(selectedIndex);
			} catch (NoSuchMethodError err) {} // In Java 5

			if (btc != null)
				btc.setShowButtons(true);
		}
	}

	/**
	 * Identity check: true only when the given panel is the exact object in the selected tab.
	 */
	public boolean isCurrentFolder(FolderPreviewPanel folder) {
		int index = tabbedPane.getSelectedIndex();
		if (index >= 0) {
			FolderPreviewPanel currentFolder = ((JScrollPaneSpecial) tabbedPane.getComponentAt(index)).folder;
			return currentFolder == folder;
		} else
			return false;
	}

	/**
	 * False as soon as any slice viewer has navigation disabled; true when none do, including when
	 * there are no viewers.
	 */
	public synchronized boolean canUpdateFileView() {
		for (SliceViewer current : Mango.getAllSliceViewers()) {
			if (current.isNavigationDisabled())
				return false;
		}

		return true;
	}

	/**
	 * Moves selection one item forward in the current tab and scrolls it into view; a null item
	 * selects the folder itself.
	 */
	protected void selectNextItem(PreviewItem item) {
		FolderPreviewPanel startFolder = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).folder;
		JScrollPane scroller = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex()));
		clearSelection();
		PreviewItem pi = null;

		if (item == null) {
			startFolder.setSelected(true);
			pi = startFolder;
		} else {
			startFolder.selectNextItem(item);
			pi = startFolder.getLastSelectedItem();

			// When the folder reports no last selection after the move, the original item is
			// reselected so one item stays selected.
			if (pi == null) {
				pi = item;
				item.setSelected(true);
			}
		}

		updateSelectionColor();
		JLabel label = pi.getLabel();
		Rectangle bounds = label.getBounds();
		// The extra 10 pixels below the label keep some space visible beneath the selected item.
		bounds.height += 10;
		scroller.getViewport().scrollRectToVisible(SwingUtilities.convertRectangle(label, bounds, scroller));
	}

	/**
	 * Scrolls later on the event thread, after events already queued, using whichever tab is
	 * selected at that moment.
	 */
	protected void scrollToRect(final PreviewItem pi) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				JScrollPane scroller = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex()));
				JLabel label = pi.getLabel();
				Rectangle bounds = label.getBounds();
				bounds.height += 10;
				scroller.getViewport().scrollRectToVisible(SwingUtilities.convertRectangle(label, bounds, scroller));
			}
		});
	}

	/**
	 * Mirrors selectNextItem for the previous item.
	 */
	protected void selectPreviousItem(PreviewItem item) {
		FolderPreviewPanel startFolder = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).folder;
		JScrollPane scroller = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex()));
		clearSelection();
		PreviewItem pi = null;

		if (item == null) {
			startFolder.setSelected(true);
			pi = startFolder;
		} else {
			PreviewItem[] previous = new PreviewItem[1];
			startFolder.selectPreviousItem(item, previous);
			pi = startFolder.getLastSelectedItem();

			if (pi == null) {
				pi = item;
				item.setSelected(true);
			}
		}

		updateSelectionColor();
		JLabel label = pi.getLabel();
		Rectangle bounds = label.getBounds();
		// Moving the rectangle up 25 pixels reveals the rows above the selected item while moving
		// upward.
		bounds.y -= 25;
		scroller.getViewport().scrollRectToVisible(SwingUtilities.convertRectangle(label, bounds, scroller));
	}

	/**
	 * Assumes a selected tab; the key handler checks this before calling.
	 */
	protected PreviewItem getLastSelectedItem() {
		FolderPreviewPanel startFolder = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).folder;
		return startFolder.getLastSelectedItem();
	}

	/**
	 * Called with true when Alt is pressed and false when released; returns at once when no tab is
	 * selected.
	 */
	protected void findHeldCursor(boolean doUpdate) {
		if (tabbedPane.getSelectedIndex() < 0)
			return;
		FolderPreviewPanel startFolder = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).folder;
		FolderPreviewPanel item = startFolder.findHeldCursor();

		if (item != null)
			item.updateCursor(doUpdate);
	}

	/**
	 * Load the first selected image as an ROI of the current viewer.
	 */
	private void doROI() {
		// Loads only the first selected image item as an ROI; folders and other items are skipped.
		Vector<PreviewItem> selectedItems = getSelectedItems();
		Enumeration<PreviewItem> en = selectedItems.elements();
		PreviewItem pi;

		while (en.hasMoreElements()) {
			pi = en.nextElement();
			if (!(pi instanceof ImagePreviewItem))
				continue;
			ImagePreviewItem imageItem = (ImagePreviewItem) pi;

			SliceViewer activeViewer = mango.getCurrentSliceViewer();

			// Without a live current viewer a warning is shown and nothing is loaded.
			if (activeViewer == null || activeViewer.isDead()) {
				mango.showWarningDialog("Select viewer to load ROI!  ", "No viewer selected");
				return;
			}

			File roiFile = imageItem.getFile();
			activeViewer.loadROI(roiFile.toURI(), false);

			// Stops after the first image item, so extra selected images are ignored.
			break;
		}
	}

	/**
	 * Load all the selected files to the Mango dialog.
	 */
	protected void doFile(boolean overlay) {
		// The TreeSet orders items by StringComparator and keeps only one of any items it compares
		// as equal.
		final TreeSet<LoadItem> loadSet = new TreeSet<LoadItem>(new StringComparator());
		// Each selected image becomes a LoadItem tied to the current viewer; the whole set is then
		// handed to Mango in one call.
		Vector<PreviewItem> selectedItems = getSelectedItems();
		Enumeration<PreviewItem> en = selectedItems.elements();
		PreviewItem pi;

		while (en.hasMoreElements()) {
			pi = en.nextElement();

			// An open folder contributes all of its image items; a closed folder is only opened
			// and adds nothing this time.
			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;

				if (folderItem.isOpen()) {
					Vector<ImagePreviewItem> items = new Vector<ImagePreviewItem>();
					folderItem.getImageItems(items);

					Enumeration<ImagePreviewItem> enItems = items.elements();
					while (enItems.hasMoreElements()) {
						ImagePreviewItem imageItem = enItems.nextElement();
						LoadItem loadItem = new LoadItem(imageItem.getFile());
						loadItem.setOverlay(overlay);

						SliceViewer activeViewer = mango.getCurrentSliceViewer();
						// An overlay needs a live viewer; otherwise a warning is shown and the
						// method returns before anything is loaded, dropping items already
						// collected.
						if (overlay && (activeViewer == null || activeViewer.isDead())) {
							mango.showWarningDialog("Select viewer to load ROI!  ", "No viewer selected");
							return;
						}

						// The current viewer is recorded as the base even for plain opens, where
						// it may be null.
						loadItem.setBaseImage(activeViewer);
						loadSet.add(loadItem);
					}
				} else
					folderItem.setOpenState(true);
			} else if (pi instanceof ImagePreviewItem) {
				ImagePreviewItem imageItem = (ImagePreviewItem) pi;
				LoadItem loadItem = new LoadItem(imageItem.getFile());
				loadItem.setOverlay(overlay);

				SliceViewer activeViewer = mango.getCurrentSliceViewer();
				if (overlay && (activeViewer == null || activeViewer.isDead())) {
					mango.showWarningDialog("Select viewer to load ROI!  ", "No viewer selected");
					return;
				}
				loadItem.setBaseImage(mango.getCurrentSliceViewer());
				loadSet.add(loadItem);
			}
		}

		// Reached when no overlay check failed; an empty set is passed on as well.
		mango.addToLoadSet(loadSet);
	}

	/**
	 * Select items based on the rectangular area defined using a selection region using the mouse.
	 *
	 * @param selectionBox
	 *            the rectangular selected region
	 * @param comp
	 *            the component the selection is made in
	 * @param screenPoint
	 *            the current mouse location on screen
	 */
	protected void updateSelectedRegion(Rectangle selectionBox, Component comp, Point screenPoint) {
		// Delegates the drag rectangle to the current tab's folder; assumes a selected tab.
		FolderPreviewPanel startFolder = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).folder;
		startFolder.updateSelectedRegion(selectionBox, comp, screenPoint);
	}

	/**
	 * Selects the range between the anchor set by setLastPressed and the given item, in the order
	 * the folder reports.
	 */
	protected void selectBetween(PreviewItem item) {
		FolderPreviewPanel startFolder = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).folder;
		PreviewItem firstItem = startFolder.findFirstofPair(lastPressed, item);
		PreviewItem secondItem = null;

		// The folder says which of the two comes first; the other item becomes the end of the
		// range.
		if (lastPressed == firstItem)
			secondItem = item;
		else if (item == firstItem)
			secondItem = lastPressed;

		// Nothing is selected when neither item matches the first one found, such as when no
		// anchor has been set.
		if (firstItem != null && secondItem != null)
			startFolder.selectBetween(firstItem, secondItem, false);
	}

	/**
	 * Delegates a screen-space selection rectangle to the current tab's folder.
	 */
	protected void updateSelectedScreenRegion(Rectangle selectionBox) {
		FolderPreviewPanel startFolder = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).folder;
		startFolder.updateSelectedScreenRegion(selectionBox);

	}

	/**
	 * Delegates a single-item selection to the current tab's folder; assumes a selected tab.
	 */
	protected void updateSelectedSingle(Rectangle selectionBox, Component comp, Point screenPoint) {
		FolderPreviewPanel startFolder = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).folder;
		startFolder.updateSelectedSingle(selectionBox, comp, screenPoint);
	}

	/**
	 * Jumps to an item starting with the letter and scrolls its label into view; no tab, no match
	 * or no label leaves the view unchanged.
	 */
	protected void doGotoLetter(String letter) {
		int index = tabbedPane.getSelectedIndex();

		if (index >= 0) {
			FolderPreviewPanel startFolder = ((JScrollPaneSpecial) tabbedPane.getComponentAt(index)).folder;
			JScrollPane scroller = ((JScrollPaneSpecial) tabbedPane.getComponentAt(index));
			PreviewItem pi = startFolder.gotoLetter(letter);

			if (pi != null) {
				JLabel label = pi.getLabel();

				if (label != null) {
					Rectangle bounds = label.getBounds();
					bounds.height += 10;
					scroller.getViewport().scrollRectToVisible(SwingUtilities.convertRectangle(label, bounds, scroller));
				}
			}
		}
	}

	/**
	 * Auto-scrolls the current tab by 10 units when the pointer is above or below the view during
	 * a drag; with a previous point it scrolls only when the pointer is still moving further out.
	 */
	protected void updateViewPort(Point previousPoint, Point point, Component comp) {
		boolean scrollUp = previousPoint != null && point.y < previousPoint.y;
		boolean scrollDown = previousPoint != null && point.y > previousPoint.y;
		// Only vertical scrolling
		JScrollPane scrollPane = ((JScrollPaneSpecial) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex()));
		Rectangle bounds = scrollPane.getBounds();
		// Converts the caller's screen point in place, so the caller's Point now holds scroll-pane
		// coordinates.
		SwingUtilities.convertPointFromScreen(point, scrollPane);

		// Without a previous point, being outside the view is enough; e.g. y = -5 scrolls up 10.
		if (previousPoint == null) {
			if (point.y < 0) {
				scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() - 10);
			} else if (point.y > bounds.height)
				scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() + 10);
		} else if (point.y < 0) {
			// With a previous point, y = -5 scrolls up only when it is smaller than the previous
			// y.
			if (scrollUp)
				scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() - 10);
		} else if (point.y > bounds.height) {
			if (scrollDown)
				scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() + 10);
		}
	}

	/**
	 * Stored as given, with no copy.
	 */
	public void setPressedPoint(Point aPoint) {
		pressedPoint = aPoint;
	}

	public Point getPreviousPressedPoint() {
		return pressedPoint;
	}

	/**
	 * Down and Up move through items when a tab is selected, Enter opens the selection and
	 * Shift-Enter overlays it, Alt shows the held cursor, and any letter jumps to a matching item.
	 */
	public void keyPressed(KeyEvent ke) {
		int keyCode = ke.getKeyCode();
		char letter = ke.getKeyChar();

		if (keyCode == KeyEvent.VK_DOWN) {
			if (tabbedPane.getSelectedIndex() >= 0)
				selectNextItem(getLastSelectedItem());
		} else if (keyCode == KeyEvent.VK_UP) {
			if (tabbedPane.getSelectedIndex() >= 0)
				selectPreviousItem(getLastSelectedItem());
		}
		else if (keyCode == KeyEvent.VK_ENTER)
			doFile(ke.isShiftDown());
		else if (keyCode == KeyEvent.VK_ALT)
			findHeldCursor(true);
		else if (Character.isLetter(letter))
			doGotoLetter("" + letter);
	}

	/**
	 * Releasing Alt turns the held cursor display off again.
	 */
	public void keyReleased(KeyEvent ke) {
		int keyCode = ke.getKeyCode();

		if (keyCode == KeyEvent.VK_ALT)
			findHeldCursor(false);
	}

	public void keyTyped(KeyEvent ke) {}

	/**
	 * Sets the anchor that selectBetween uses for range selection.
	 */
	public void setLastPressed(PreviewItem item) {
		lastPressed = item;
	}
}
