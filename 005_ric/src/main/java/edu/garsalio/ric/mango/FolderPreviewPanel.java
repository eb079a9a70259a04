/*
 * Shows one directory as a row in a file-browser tree and keeps its listing current. While the
 * folder is open and its top folder is the browser's current, visible folder, a background Timer
 * rescans the directory about once a second. Each scan turns subdirectories into nested
 * FolderPreviewPanel children and files, or whole DICOM series, into ImagePreviewItem rows, all
 * kept in the name-sorted items set. Rows are rebuilt on the Swing event thread by makePanel,
 * which also starts or stops the timer to match the open state. Mouse handlers pass selection work
 * to the shared ImageBrowser, which calls back into the recursive tree walks here (selectBetween,
 * selectNextItem, updateSelectedRegion and others); all of these visit rows in items order.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.dicom.DCMTK;
import edu.garsalio.ric.volume.formats.dicom.DICOM;
import edu.garsalio.ric.dicom.DicomFolderObj;
import edu.garsalio.ric.mango.core.StringComparator;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;
import edu.garsalio.ric.volume.Orientation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FolderPreviewPanel extends JPanel implements PreviewItem, ActionListener {
	/**
	 * isWorking is true only while scanDirectory runs, and folder clicks and open/close toggles
	 * are ignored during that time. isScanning records whether scanningTimer is running, so
	 * makePanel never starts a second timer.
	 */
	private boolean isOpen, isWorking, isTopFolder, isSelected, isScanning;
	/**
	 * isMetaDown and isShiftDown hold the modifiers of the last press, because the drag handlers
	 * must keep the mode chosen at press time. holdingCursor is true while the mouse is over the
	 * folder button; findHeldCursor reads it.
	 */
	private boolean isMetaDown, isShiftDown, readAsDicomFolder, holdingCursor;

	/**
	 * Not final: addAssociatedFile replaces it.
	 */
	private File folder;

	/**
	 * Taken from the static ImageBrowser.imageBrowser rather than from a constructor argument, so
	 * every panel talks to the same browser.
	 */
	private final ImageBrowser parent;
	
	/**
	 * An existing panel handed in at construction. When a scan meets its directory, it is put back
	 * into the tree instead of a new panel being built, so it keeps its open state and contents.
	 */
	private FolderPreviewPanel tempFromChild;
	
	/**
	 * parentFolder is null only for the root. topFolder is found by walking parentFolder links
	 * upward.
	 */
	private final FolderPreviewPanel parentFolder, topFolder;
	/**
	 * Screen point of the previous drag event. It is reset to null on each press, so the first
	 * drag of a gesture passes null to updateViewPort.
	 */
	private Point previousPoint;

	/**
	 * Nesting level, 0 for the top folder. Rows are indented by FILE_OFFSET pixels per level.
	 */
	private int depth;

	private JButton button;
	private JLabel folderName, workingName, folderData;

	private JPanel folderPanel, filesPanel, closedPanel, openPanel;

	/**
	 * Child folders and image rows, ordered by StringComparator. Iteration order is display order
	 * for every tree walk. The set is changed on the event thread through addItem and removeItem
	 * under its own monitor, and the scan's removal loop also iterates under that monitor.
	 */
	private final TreeSet<PreviewItem> items = new TreeSet<PreviewItem>(new StringComparator());
	/**
	 * Files already turned into rows or grouped into a series. Comparing it against each new
	 * listing is how added and removed entries are found.
	 */
	private final TreeSet<File> scanned = new TreeSet<File>();

	private Timer scanningTimer;
	
	private static final ImageIcon ICON_FOLDER_CLOSED = new ImageIcon(
			FolderPreviewPanel.class.getResource("images/folder_closed.gif"));
	private static final ImageIcon ICON_FOLDER_OPEN = new ImageIcon(
			FolderPreviewPanel.class.getResource("images/folder_open.gif"));
	private static final ImageIcon ICON_FOLDER_UPDATE = new ImageIcon(
			FolderPreviewPanel.class.getResource("images/updateArrow.gif"));

	private static final Font FOLDER_FONT = new Font("SansSerif", Font.PLAIN, 12);
	private static final Font FILE_FONT = new Font("SansSerif", Font.PLAIN, 12);
	private static final Font FILE_FONT_BOLD = new Font("SansSerif", Font.BOLD, 12);
	private static final Font WORKING_FONT = new Font("SansSerif", Font.ITALIC, 10);
	private static final Font WORKING_FONT_BOLD = new Font("SansSerif", Font.BOLD | Font.ITALIC, 10);

	private static final Color VOLUME_COLOR = new Color(75, 25, 25);
	private static final Color SERIES_COLOR = new Color(25, 25, 75);
	private static final Color ROI_COLOR = new Color(25, 75, 25);
	
	/**
	 * Pixels of indentation per depth level.
	 */
	public static final int FILE_OFFSET = 20;
	/**
	 * Milliseconds a scan must run before the "Scanning..." label starts to animate.
	 */
	public static final int WORKING_TIME_THRESHOLD = 1000;
	public static final int WORKING_TIME_THRESHOLD_INCREMENT = 100;
	/**
	 * Milliseconds between directory scans.
	 */
	public static final int SCAN_PERIOD = 1000;
	
	public static final Dimension DEFAULT_SIZE = new Dimension(200, 20);

	public static final FolderFileFilter fileFilter = new FolderFileFilter();

	private static final long serialVersionUID = 1L;
	
	/**
	 * Same as the full constructor with no child panel to reuse.
	 */
	public FolderPreviewPanel(File dir, FolderPreviewPanel folderParent, boolean open, boolean selected, boolean topFolder) {
		this(dir, folderParent, open, selected, topFolder, null);
	}
	
	/**
	 * Fields are set in order of need: parentFolder before getTopFolder, which walks it, and depth
	 * before makeFolderPanel, which indents by it. A panel that is not a top folder needs a
	 * non-null folderParent, since depth is read from it. makePanel comes last and queues the
	 * first layout, plus scanning if open.
	 */
	public FolderPreviewPanel(File dir, FolderPreviewPanel folderParent, boolean open, boolean selected, boolean isTopFolder, FolderPreviewPanel child) {
		folder = dir;
		
		//The top-most FolderPreviewPanel won't have a parent...
		parent = ImageBrowser.imageBrowser;
		parentFolder = folderParent;
		
		topFolder = getTopFolder();

		isOpen = open;
		isSelected = selected;
		this.isTopFolder = isTopFolder;
		this.tempFromChild = child;

		if (isTopFolder) {
			depth = 0;
		} else {
			depth = folderParent.depth + 1;
		}

		makeFolderPanel();
		makePanel();
	}
	
	/**
	 * Rebuilds through makePanel, which also starts or stops the scanning timer to suit the new
	 * state.
	 */
	public void setOpenState(boolean open) {
		isOpen = open;
		makePanel();
	}
	
	/**
	 * Builds the periodic task that moves the "Scanning..." animation on by one step each run.
	 */
	private TimerTask getSearchingTask() {
		TimerTask task = new TimerTask() {
			public void run() {
				updateWorkingName();
			}
		};

		return task;
	}

	/**
	 * Each call makes a new Timer thread that runs at once and then every SCAN_PERIOD ms, so the
	 * directory is read on that thread, not the event thread. A tick scans only when the tree is
	 * on screen, the folder is open and no scan is in progress. Only a scan that changed the items
	 * triggers a rebuild.
	 */
	protected void startScanning() {
		isScanning = true;
		
		TimerTask task = new TimerTask() {
			public void run() {
				if (folderIsShowing()) {
					boolean stateChanged = false;
					
					if (!isWorking && isOpen) {
						stateChanged = scanDirectory();
					}
					
					if (stateChanged) {
						makePanel();
					}
				}
			}
		};
		
		scanningTimer = new Timer();
		scanningTimer.schedule(task, 0, SCAN_PERIOD);
	}
	
	/**
	 * True only when the browser window is visible and this panel's top folder is the one the
	 * browser currently shows. Hidden or replaced trees stop scanning work without stopping their
	 * timers.
	 */
	protected boolean folderIsShowing() {
		if (parent.isVisible()) {
			return parent.isCurrentFolder(topFolder);
		}
		
		return false;
	}
	
	/**
	 * Works when no timer exists. After cancel the Timer cannot be reused, so startScanning always
	 * makes a new one.
	 */
	protected void stopScanning() {
		isScanning = false;
		
		if (scanningTimer != null) {
			scanningTimer.cancel();
		}
		
		scanningTimer = null;
	}
	
	/**
	 * Returns true when rows were added or removed, and false at once when the browser forbids
	 * view updates. New entries are found by their absence from scanned, and vanished entries by
	 * what is left of the copy taken before the listing is walked. Adds and removes are queued to
	 * the event thread, so they land before any makePanel the caller queues next.
	 */
	private boolean scanDirectory() {
		if (!parent.canUpdateFileView()) {
			return false;
		}
		
		boolean stateChanged = false;
		
		isWorking = true;

		// listFiles returns null when the folder cannot be listed; then nothing is added, and
		// every previously scanned file counts as removed.
		File[] files = folder.listFiles(new FolderFileFilter());

		//Track (potential) removed file(s)...
		TreeSet<File> scannedPrevious = new TreeSet<File>(scanned);
		// Created only on the first new file. The animation starts after WORKING_TIME_THRESHOLD ms
		// and ticks every 250 ms, so short scans never show it.
		Timer timer = null;
		
		if (files != null) {
			for (File file : files) {
				if (!file.isHidden()) {
					try {
						if (scanned.contains(file)) {
							// Each file still present is struck from the copy; whatever remains in
							// scannedPrevious after the loop has left the directory.
							scannedPrevious.remove(file);
						} else {
							// The file is recorded before it is read, so a file whose read throws
							// stays in scanned and is not retried until it leaves the listing or
							// clearAndUpdate runs.
							scanned.add(file);
							
							if (timer == null) {
								timer = new Timer();
								timer.schedule(getSearchingTask(), WORKING_TIME_THRESHOLD, 250);
							}
							
							PreviewItem item = null;
							
							if (file.isDirectory()) {
								FolderPreviewPanel previewPanel = null;
								
								// Reuses the handed-in panel when its directory is this one.
								// Otherwise a new closed, unselected child is made and the pending
								// panel is passed on to it for a deeper match.
								if (tempFromChild != null && tempFromChild.getFile().equals(file)) {
									previewPanel = tempFromChild;
									tempFromChild = null;
								} else {
									previewPanel = new FolderPreviewPanel(file, this, false, false, false, tempFromChild);
								}
	
								item = previewPanel;
	
								addItem(item);
								stateChanged = true;
							} else {
								Header header = new Header();
								String headerType = Header.detectHeaderType(file);
								
								// The first new file detected as DICOM (also the answer when no
								// format claims the file) makes the whole folder be read as series.
								// The flag blocks a second folder read and is reset only when files
								// vanish or on clearAndUpdate.
								// Files grouped into a series are added to scanned, so later
								// passes of this loop skip them.
								if (!readAsDicomFolder && "DICOM".equals(headerType)) {
									readAsDicomFolder = true;
									DicomFolderObj dfo;
	
									// Locking on DCMTK.class makes folder reads from different
									// panels' timer threads run one at a time.
									synchronized (DCMTK.class) {
										Map<String, DicomFolderObj> dicomMapNative = null;
										TreeSet<String> dicomNames = new TreeSet<String>();
										
										// When forceNonNativeRead is set, or the native read
										// returns null, the series are read by the branch further
										// down instead.
										if (!DCMTK.forceNonNativeRead) {
											dicomMapNative = DCMTK.readDICOMFolder(folder);
										}
									
										if (dicomMapNative != null) {
											Collection<DicomFolderObj> dicoms = dicomMapNative.values();
											Iterator<DicomFolderObj> it = dicoms.iterator();
	
											while (it.hasNext()) {
												dfo = it.next();
												header = dfo.makeHeader();
												String name = header.getReadable().toString();
												
												// Gives duplicate series names a numeric suffix
												// built from the base name each time. For example,
												// two series whose readable name is "T1" become "T1"
												// and "T1 1". After 999 attempts the last name is
												// kept as is.
												int ctrN = 1;
												
												while ((items.contains(name) || dicomNames.contains(name)) && ctrN < 1000) {
													name = header.getReadable().toString() + " " + ctrN;
													ctrN++;
												}
												// dicomNames covers names chosen earlier in this
												// same scan, whose items may still be waiting in the
												// event queue and so be absent from items.
												dicomNames.add(name);
	
												File[] dicomFiles = dfo.getFiles().toArray(new File[dfo.getFiles().size()]);
	
												//Pick thumbnail from middle slice
												int slices = header.getImageDimensions().getSlices();
												item = new ImagePreviewItem(name, dicomFiles[Math.min(dicomFiles.length - 1, slices / 2)], header);
	
												// Every file of the series becomes an associated
												// file and is marked scanned. Later passes of this
												// listing, and later scans, then skip it instead of
												// making one row per slice.
												for (int ctrD = 0; ctrD < dicomFiles.length; ctrD++) {
													item.addAssociatedFile(dicomFiles[ctrD]);
													scanned.add(dicomFiles[ctrD]);
												}
	
												addItem(item);
											}
										} else {
											// Non-native DICOM read, one preview item per series
											TreeMap<String, Vector<DICOM>> dicomMap = new TreeMap<String, Vector<DICOM>>();
											// Fills dicomMap with one Vector of DICOM objects per
											// key. Being a TreeMap, series are then visited in key
											// order.
											Header.doReadDICOMFolder(folder, dicomMap, 0);
											Collection<Vector<DICOM>> values = dicomMap.values();
	
	
											if (values.size() > 0) {
												Object[] obs = values.toArray();
	
												Vector<DICOM> chosenDICOM;
												DICOM[] dicomArray;
	
												for (int ctr = 0; ctr < obs.length; ctr++) {
													chosenDICOM = (Vector<DICOM>) obs[ctr];
	
													int size = chosenDICOM.size();
													dicomArray = new DICOM[size];
													
													for (int ctrD = 0; ctrD < size; ctrD++) {
														dicomArray[ctrD] = chosenDICOM.elementAt(ctrD);
													}
	
													File chosenFile = new File(dicomArray[0].getImageFile());
	
													header = new Header();
													// The header is built from all slices of the series,
													// not just the first.
													header.createFromDICOMHeaders(dicomArray);
	
													String name = header.getReadable().toString();
													
													int ctrN = 1;
													
													while ((items.contains(name) || dicomNames.contains(name)) && ctrN < 1000) {
														name = header.getReadable().toString() + " " + ctrN;
														ctrN++;
													}
													dicomNames.add(name);
	
													// The row's own file is the first slice in the
													// series vector.
													item = new ImagePreviewItem(name, new File(dicomArray[0].getImageFile()), header);
	
													for (int ctrD = 0; ctrD < dicomArray.length; ctrD++) {
														item.addAssociatedFile(new File(dicomArray[ctrD].getImageFile()));
														scanned.add(new File(dicomArray[ctrD].getImageFile()));
													}
	
													addItem(item);
												}
											}
										}
									}
								} else {
									// Reached for non-DICOM files, and also for a DICOM file that
									// appears after the folder was already read as series. For
									// example, a slice copied in later gets its own row named
									// after its file.
									String name = file.getName();
									header.readFile(file.toURI(), null);
									item = new ImagePreviewItem(name, file, header);
	
									addItem(item);
								}
								
								// Set even when the DICOM folder read yielded no series, so the
								// caller still rebuilds.
								stateChanged = true;
							}
						}
					} catch (Exception ex) {
						// Entries that cannot be read are skipped
					}
				}
			}
		}
		
		//Remove files no longer in directory listing...
		if (scannedPrevious.size() > 0) {
			// Any disappearance clears readAsDicomFolder, so the next new DICOM file triggers a
			// fresh read of the whole folder.
			stateChanged = true;
			readAsDicomFolder = false;
			
			Iterator<File> itp = scannedPrevious.iterator();

			while (itp.hasNext()) {
				File file = itp.next();
				scanned.remove(file);

				//Remove item from list (based on file)
				synchronized (items) {
				Iterator<PreviewItem> it = items.iterator();

				while (it.hasNext()) {
					PreviewItem pi = it.next();
					
					if (pi.getFile().equals(file) || pi.containsAssociatedFile(file)) {
						removeItem(pi);
						
						//Remove associated files from scanned list
						Vector<File> associatedFiles = pi.getAllAssociatedFiles();
						
						if (associatedFiles != null) {
							Enumeration<File> en = associatedFiles.elements();
							
							while (en.hasMoreElements()) {
								File aFile = en.nextElement();
								scanned.remove(aFile);
							}
						}
						
						break;
					}
				}
				}
			}
		}

		// Stops the animation, if one was started, and blanks the label.
		if (timer != null) {
			timer.cancel();
			clearWorkingName();
		}
		
		isWorking = false;
		
		return stateChanged;
	}
	
	/**
	 * The add runs later on the event thread. Callers on the timer thread therefore see it in
	 * items only after that queued task has run.
	 */
	public void addItem(final PreviewItem item) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
				synchronized (items) {
					items.add(item);
				}
			}
		});
	}

	/**
	 * Queued like addItem, so a removal takes effect only after the event thread runs it.
	 */
	public void removeItem(final PreviewItem item) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		    	synchronized (items) {
		    		items.remove(item);
		    	}
			}
		});
	}

	/**
	 * Wraps a child folder panel in a horizontal row with trailing glue, so the child stays
	 * left-aligned at its preferred width.
	 */
	public JPanel makeFolderPreviewPanel(FolderPreviewPanel previewPanel) {
		final FolderPreviewPanel fpp = previewPanel;

		JPanel previewPanelPanel = new JPanel();
		previewPanelPanel.setLayout(new BoxLayout(previewPanelPanel, BoxLayout.X_AXIS));
		previewPanelPanel.setBorder(null);
		previewPanelPanel.setBackground(ImageBrowser.INSIDE_COLOR);
		previewPanelPanel.add(fpp);
		previewPanelPanel.add(Box.createHorizontalGlue());

		return previewPanelPanel;
	}

	/**
	 * Builds one image row: indent, name label, ROI tag and dimensions label. Presses and drags on
	 * any of these, and on the row itself, go to the same handlers. References to the new
	 * components are stored on the item, so selection painting can restyle them later.
	 */
	public JPanel makeImagePreviewPanel(final ImagePreviewItem item) {
		Header header = item.getHeader();
		
		new Orientation(header.getOrientationString(), header.getImageDimensions(), header.getVoxelDimensions(), header.getOrigin());
		ImageDimensions id = header.getImageDimensions();
		int timepoints = id.getTimepoints();
	
		// An item counts as an ROI when its header carries either NIFTI extension code, or when
		// its description starts with the prefix checked below.
		boolean isMangoROI = header.hasExtension(NIFTI.getHeaderExtensionMagicNumberOld()[0]) || header.hasExtension(NIFTI.getHeaderExtensionMagicNumber1()[0]);
		
		if (!isMangoROI) {
			String description = header.getImageDescription().getDescription();
			
			if (description != null) {
				isMangoROI = description.startsWith("Mango ROI");
			}
		}
		
		String orientationString = header.getOrientationString();

		if (orientationString == null) {
			orientationString = header.getOrientationString();
		}

		String direction = null;

		// Only a six-character orientation string is used, and its third character picks the
		// label. For example, a 'Z' there gives "Axial", while a null string or one of another
		// length gives "Unknown".
		if (orientationString != null && orientationString.length() == 6) {
			if (orientationString.charAt(2) == 'X') {
				direction = "Sagittal";
			} else if (orientationString.charAt(2) == 'Y') {
				direction = "Coronal";
			} else if (orientationString.charAt(2) == 'Z') {
				direction = "Axial";
			} else {
				direction = "Unknown";
			}
		} else {
			direction = "Unknown";
		}

		String labelName = item.getName();

		JLabel fileLabel = new JLabel(labelName);
		fileLabel.setBackground(ImageBrowser.INSIDE_COLOR);
		fileLabel.setFont(FILE_FONT);

		fileLabel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				doFileMousePressedEvent(me, item);
			}
		});

		fileLabel.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent me) {
				doFileMouseDraggedEvent(me, item);
			}
		});

		item.setLabel(fileLabel);

		// For example, a 256 x 256 x 180 axial volume gives " (256 x 256 x 180  Axial) ". With 120
		// timepoints, " (120 Timepoints) " is appended.
		String dataString = " (" + id.getX() + " x " + id.getY() + " x " + id.getZ() + "  " + direction + ") ";

		if (timepoints > 1) {
			dataString += " (" + timepoints + " Timepoints) ";
		}
		
		String roiString = "";
		
		if (isMangoROI) {
			roiString += " (ROI)";
		}
		
		JLabel roiLabel = new JLabel(roiString);
		roiLabel.setForeground(ROI_COLOR);
		roiLabel.setFont(WORKING_FONT_BOLD);
		roiLabel.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));

		JLabel dataLabel = new JLabel(dataString);
		item.setDataLabel(dataLabel);
		item.setROILabel(roiLabel);
		// The timeseries flag lets updateSelectedItem restore the right dimension color when the
		// row is deselected.
		item.setTimeseries(timepoints > 1);

		if (timepoints > 1) {
			dataLabel.setForeground(SERIES_COLOR);
		} else {
			dataLabel.setForeground(VOLUME_COLOR);
		}
		
		dataLabel.setBackground(ImageBrowser.INSIDE_COLOR);
		dataLabel.setFont(WORKING_FONT);
		dataLabel.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));

		dataLabel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				doFileMousePressedEvent(me, item);
			}
		});

		dataLabel.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent me) {
				doFileMouseDraggedEvent(me, item);
			}
		});

		JPanel fileLabelPanel = new JPanel();
		fileLabelPanel.setLayout(new BoxLayout(fileLabelPanel, BoxLayout.X_AXIS));
		fileLabelPanel.setPreferredSize(DEFAULT_SIZE);
		fileLabelPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, fileLabelPanel.getPreferredSize().height));
		fileLabelPanel.setMinimumSize(fileLabelPanel.getPreferredSize());
		fileLabelPanel.setBackground(Color.WHITE);
		fileLabelPanel.setBorder(null);

		// Files sit FILE_OFFSET * depth + 5 pixels in, which is 45 px at depth 2. Their folder's
		// header row is indented FILE_OFFSET * (depth - 1), so files land 25 px to the right of
		// it.
		fileLabelPanel.add(Box.createRigidArea(new Dimension(FILE_OFFSET * depth + 5, 1)));
		fileLabelPanel.add(fileLabel);
		fileLabelPanel.add(roiLabel);
		fileLabelPanel.add(dataLabel);
		fileLabelPanel.add(Box.createHorizontalGlue());

		fileLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				doFileMousePressedEvent(me, item);
			}
		});

		fileLabelPanel.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent me) {
				doFileMouseDraggedEvent(me, item);
			}
		});

		// The panel must be set before updateSelectedItem, which reads it to paint the row's
		// components.
		item.setPanel(fileLabelPanel);
		updateSelectedItem(item);

		return fileLabelPanel;
	}
	
	/**
	 * Meta on macOS, or Control on Windows and Unix, toggles one row; Shift extends from the
	 * browser's last press. A double click makes this row the only selection and hands it to the
	 * browser's doFile with the Shift state. A Shift-click does nothing when there is no earlier
	 * press point to extend from.
	 */
	private void doFileMousePressedEvent(MouseEvent me, ImagePreviewItem item) {
		Point pressedPoint = MouseInfo.getPointerInfo().getLocation();
		previousPoint = null;

		isMetaDown = (me.isMetaDown() && PlatformSpecificSafe.isMac) || (me.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix));
		isShiftDown = me.isShiftDown();

		if (me.getClickCount() > 1) {
			parent.setLastPressed(item);
			parent.clearSelection();
			item.setSelected(true);
			updateSelectionColor();
			parent.updatePath(item.getFile().toString());
			parent.updatePreview(item.getFile(), item.getHeader());
			parent.doFile(me.isShiftDown());
		} else {
			if (isShiftDown) {
				Point previousPressedPoint = parent.getPreviousPressedPoint();

				//If null... Do nothing!
				if (previousPressedPoint != null) {
					parent.selectBetween(item);
				}
			} else {
				parent.setLastPressed(item);

				if (!isMetaDown) {
					parent.clearSelection();
				}
				
				if (!isMetaDown) {
					item.setSelected(true);
				} else {
					item.setSelected(!item.isSelected());
				}
				
				parent.setPressedPoint(pressedPoint);
			}

			parent.updateSelectionColor();
			parent.updatePath(item.getFile().toString());
			parent.updatePreview(item.getFile(), item.getHeader());
		}
	}

	/**
	 * Drags that began with Shift are ignored. The box runs from the pressed label's top to the
	 * pointer's y in that label's coordinates; dragging upward makes its height negative, which
	 * updateSelectedRegion treats as an upward sweep. previousPoint lets the browser scroll the
	 * view relative to the last event.
	 */
	private void doFileMouseDraggedEvent(MouseEvent me, ImagePreviewItem item) {
		if (!isShiftDown) {
			Point point = me.getPoint();
			Point screenPoint = MouseInfo.getPointerInfo().getLocation();

			if (isMetaDown) {
				parent.updateSelectedRegion(new Rectangle(0, 0, Integer.MAX_VALUE, point.y), item.getLabel(), (Point) screenPoint.clone());
			} else {
				parent.updateSelectedSingle(new Rectangle(0, 0, Integer.MAX_VALUE, point.y), item.getLabel(), (Point) screenPoint.clone());
			}

			parent.updateViewPort(previousPoint, (Point) screenPoint.clone(), item.getLabel());

			previousPoint = screenPoint;
		}
	}

	/**
	 * Does nothing while a scan is running. A double click opens the folder in the browser: with
	 * Shift it is added through addFolder, otherwise it replaces the current folder. A single
	 * click uses the same toggle and range rules as files and clears the image preview.
	 */
	private void doFolderMousePressedEvent(MouseEvent me) {
		Point pressedPoint = MouseInfo.getPointerInfo().getLocation();
		previousPoint = null;

		isMetaDown = (me.isMetaDown() && PlatformSpecificSafe.isMac) || (me.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix));
		isShiftDown = me.isShiftDown();

		if (!isWorking) {
			if (me.getClickCount() > 1) {
				parent.setLastPressed(this);

				if (me.isShiftDown()) {
					parent.addFolder(folder, false);
				} else {
					parent.replaceFolder(folder);
				}
			} else {
				if (isShiftDown) {
					Point previousPressedPoint = parent.getPreviousPressedPoint();

					//If null... Do nothing!
					if (previousPressedPoint != null) {
						parent.selectBetween(this);
					}
				} else {
					parent.setLastPressed(this);

					if (!isMetaDown) {
						parent.clearSelection();
					}
					
					if (!isMetaDown) {
						isSelected = true;
					} else {
						isSelected = !isSelected;
					}
					
					parent.setPressedPoint(pressedPoint);
				}

				parent.updateSelectionColor();
				parent.updatePath(folder.toString());
				parent.updatePreview(null, null);
			}
		}
	}

	/**
	 * Same drag handling as for files, anchored on this folder's name label.
	 */
	private void doFolderMouseDraggedEvent(MouseEvent me) {
		if (!isShiftDown) {
			Point point = me.getPoint();
			Point screenPoint = MouseInfo.getPointerInfo().getLocation();

			if (isMetaDown) {
				parent.updateSelectedRegion(new Rectangle(0, 0, Integer.MAX_VALUE, point.y), folderName, (Point) screenPoint.clone());
			} else {
				parent.updateSelectedSingle(new Rectangle(0, 0, Integer.MAX_VALUE, point.y), folderName, (Point) screenPoint.clone());
			}

			parent.updateViewPort(previousPoint, (Point) screenPoint.clone(), folderName);
			previousPoint = screenPoint;
		}
	}

	/**
	 * Shows the update arrow only when the folder is open and doUpdate is set, otherwise the open
	 * or closed icon. The flat-button settings are applied again each time.
	 */
	public void updateCursor(boolean doUpdate) {
		if (isOpen && doUpdate) {
			button.setIcon(ICON_FOLDER_UPDATE);
		} else if (isOpen) {
			button.setIcon(ICON_FOLDER_OPEN);
		} else {
			button.setIcon(ICON_FOLDER_CLOSED);
		}
		
		button.setBorder(null);
		button.setBorderPainted(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setContentAreaFilled(false);
	}

	/**
	 * Builds the folder's header row once, at construction; makeOpenPanel and makeClosedPanel
	 * reuse it. Clicking the button toggles the folder through actionPerformed. An Alt-press on an
	 * open folder instead clears and rescans it, and actionPerformed skips the toggle for Alt.
	 */
	public void makeFolderPanel() {
		final ImageBrowser parentF = parent;

		button = new JButton(ICON_FOLDER_OPEN);
		button.setBorder(null);
		button.setBorderPainted(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setContentAreaFilled(false);
		button.setPreferredSize(new Dimension(22, 22));
		button.setActionCommand("Button");
		button.addActionListener(this);
		button.setFocusable(false);
		button.setBackground(ImageBrowser.INSIDE_COLOR);

		button.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				// Clears selection only within this folder's subtree, and does so even while a
				// scan runs.
				clearSelection();

				if (!isWorking) {
					if (isOpen && me.isAltDown()) {
						clearAndUpdate();
					} else {
						parentF.updatePath(folder.toString());
						parentF.updatePreview(null, null);
					}
				}
			}

			// Records that the pointer is over this button, which findHeldCursor looks for. With
			// Alt held over an open folder, the rescan icon is shown.
			public void mouseEntered(MouseEvent me) {
				if (!isWorking) {
					holdingCursor = true;

					if (isOpen && me.isAltDown()) {
						button.setIcon(ICON_FOLDER_UPDATE);
						button.setBorder(null);
						button.setBorderPainted(false);
						button.setMargin(new Insets(0, 0, 0, 0));
						button.setContentAreaFilled(false);
					}
				}
			}

			public void mouseExited(MouseEvent me) {
				if (isOpen) {
					button.setIcon(ICON_FOLDER_OPEN);
				} else {
					button.setIcon(ICON_FOLDER_CLOSED);
				}
				
				button.setBorder(null);
				button.setBorderPainted(false);
				button.setMargin(new Insets(0, 0, 0, 0));
				button.setContentAreaFilled(false);

				holdingCursor = false;
			}
		});

		folderName = new JLabel(parent.fileSystemView.getSystemDisplayName(folder));
		folderName.setFont(FOLDER_FONT);

		folderName.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				doFolderMousePressedEvent(me);
			}
		});

		folderName.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent me) {
				doFolderMouseDraggedEvent(me);
			}
		});

		folderData = new JLabel("");
		folderData.setFont(WORKING_FONT);
		folderData.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

		folderData.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				doFolderMousePressedEvent(me);
			}
		});

		folderData.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent me) {
				doFolderMouseDraggedEvent(me);
			}
		});

		workingName = new JLabel("");
		workingName.setFont(WORKING_FONT);
		workingName.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

		folderPanel = new JPanel();
		folderPanel.setLayout(new BoxLayout(folderPanel, BoxLayout.X_AXIS));

		// The header indent is one level less than depth. For example, depth 1 gives 0 px and
		// depth 3 gives 40 px.
		folderPanel.add(Box.createRigidArea(new Dimension(FILE_OFFSET * (depth - 1), 1)));
		folderPanel.add(button);
		folderPanel.add(folderName);
		folderPanel.add(folderData);
		folderPanel.add(workingName);
		folderPanel.add(Box.createHorizontalGlue());
		folderPanel.setBackground(ImageBrowser.INSIDE_COLOR);
		
		folderPanel.setPreferredSize(DEFAULT_SIZE);
		folderPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, folderPanel.getPreferredSize().height));
		folderPanel.setMinimumSize(folderPanel.getPreferredSize());

		folderPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				doFolderMousePressedEvent(me);
			}
		});

		folderPanel.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent me) {
				doFolderMouseDraggedEvent(me);
			}
		});
	}

	/**
	 * "*" passes every name; otherwise the test is a case-sensitive substring match. For example,
	 * "T1" passes "brain_T1" but not "brain_t1", and an empty filter passes everything.
	 */
	private boolean filterName(String text, String nameFilter) {
		String name = null;
		boolean passName = false;

		name = text;

		if (nameFilter.equals("*") || name.indexOf(nameFilter) != -1) {
			passName = true;
		}

		return passName;
	}

	/**
	 * Splits at the last dot, so "scan.nii.gz" gives name "scan.nii" and extension "gz", and an
	 * extension filter "nii" then fails. A name with no dot has no extension and passes any
	 * extension filter.
	 */
	private boolean filterNameAndExtension(String text, String nameFilter, String extFilter) {
		String name = null;
		String ext = null;
		boolean passName = false;
		boolean passExt = false;

		if (text.indexOf(".") != -1) {
			name = text.substring(0, text.lastIndexOf("."));
			ext = text.substring(text.lastIndexOf(".") + 1);
		} else {
			name = text;
		}

		if (nameFilter.equals("*") || name.indexOf(nameFilter) != -1) {
			passName = true;
		}

		if (extFilter.equals("*") || ext == null || ext.indexOf(extFilter) != -1) {
			passExt = true;
		}

		return passName && passExt;
	}

	/**
	 * Applies the filters down the whole subtree. This folder is hidden when its own name fails,
	 * unless it is the top folder. makePanel then rebuilds rows, and makeOpenPanel applies the
	 * browser's current filters again.
	 */
	protected void filter(String name, String ext) {
		Iterator<PreviewItem> it = items.iterator();

		if (!isTopFolder) {
			//Filter this folder's name
			setVisible(filterName(this.toString(), name));
		}

		while (it.hasNext()) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;
			
			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
				folderItem.filter(name, ext);
			} else if (pi instanceof ImagePreviewItem) {
				ImagePreviewItem item = (ImagePreviewItem) pi;
				JPanel panel = item.getPanel();
				
				if (panel != null) {
					panel.setVisible(filterNameAndExtension(item.toString(), name, ext));
				}
			}
		}
		
		makePanel();
	}

	/**
	 * All work is deferred to the event thread. The timer is started or stopped first, so the
	 * scanning state always matches isOpen before the rows are rebuilt.
	 */
	protected void makePanel() {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		    	if (isOpen && !isScanning) {
					startScanning();
				} else if (!isOpen && isScanning) {
					stopScanning();
				}
				
				if (isOpen) {
					makeOpenPanel();
				} else {
					makeClosedPanel();
				}
			}
		});
	}
	
	/**
	 * Rebuilds the whole files column from items on each call. Image rows get new labels and
	 * panels, stored back on their items; child folders are reused as they are, so their own state
	 * survives. The top folder shows no header row and gets vertical glue, so its contents sit at
	 * the top.
	 */
	protected void makeOpenPanel() {
		JPanel thisF = this;
		
		final String nameFilter = parent.getNameFilter();
		final String extFilter = parent.getExtFilter();
		
		filesPanel = new JPanel();
		filesPanel.setLayout(new BoxLayout(filesPanel, BoxLayout.Y_AXIS));
		filesPanel.setBackground(ImageBrowser.INSIDE_COLOR);

		int countFiles = 0;
		
		Iterator<PreviewItem> it = items.iterator();
		
		while (it.hasNext()) {
			Object obj = it.next();
			PreviewItem item = (PreviewItem) obj;

			if (item instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) item;
				JPanel panel = makeFolderPreviewPanel(folderItem);
				filesPanel.add(panel);
				panel.setVisible(filterName(item.toString(), nameFilter));
			} else if (item instanceof ImagePreviewItem) {
				countFiles++;
				ImagePreviewItem imageItem = (ImagePreviewItem) item;
				JPanel panel = makeImagePreviewPanel(imageItem);
				filesPanel.add(panel);
				panel.setVisible(filterNameAndExtension(item.toString(), nameFilter, extFilter));
			}
		}

		// The image count is shown only above four. For example, 5 images show " (5 Images) " and
		// 4 show nothing. Subfolders are not counted.
		if (countFiles > 4) {
			folderData.setText(" (" + countFiles + " Images) ");
		} else {
			folderData.setText("");
		}

		button.setIcon(ICON_FOLDER_OPEN);
		button.setBorder(null);
		button.setBorderPainted(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setContentAreaFilled(false);

		removeAll();

		closedPanel = null;

		openPanel = new JPanel();
		openPanel.setBackground(ImageBrowser.INSIDE_COLOR);
		openPanel.setLayout(new BoxLayout(openPanel, BoxLayout.Y_AXIS));

		if (!isTopFolder) {
			openPanel.add(folderPanel);
		}
		
		openPanel.add(filesPanel);
		
		if (isTopFolder) {
			openPanel.add(Box.createVerticalGlue());
		}
		
		setBackground(ImageBrowser.INSIDE_COLOR);
		setLayout(new BoxLayout(thisF, BoxLayout.X_AXIS));
		add(openPanel);

		refresh();

		// Keeps the last row in view after each rebuild.
		if (items.size() > 0) {
			parent.scrollToRect(items.last());
		}
	}

	/**
	 * A closed folder shows only its header row. Its items remain in memory, but no row panels are
	 * built for them.
	 */
	protected void makeClosedPanel() {
		JPanel thisF = this;

		button.setIcon(ICON_FOLDER_CLOSED);
		button.setBorder(null);
		button.setBorderPainted(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setContentAreaFilled(false);

		removeAll();

		openPanel = null;

		closedPanel = new JPanel();
		closedPanel.setBackground(ImageBrowser.INSIDE_COLOR);
		closedPanel.setLayout(new BoxLayout(closedPanel, BoxLayout.Y_AXIS));
		
		closedPanel.add(folderPanel);
		
		if (isTopFolder) {
			closedPanel.add(Box.createVerticalGlue());
		}
		
		setBackground(ImageBrowser.INSIDE_COLOR);
		setLayout(new BoxLayout(thisF, BoxLayout.X_AXIS));
		add(closedPanel);

		refresh();
	}

	/**
	 * Open and closed toggle only when no scan is running and Alt is not held. An Alt-click is
	 * left to the button's mousePressed handler, which rescans instead.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();

		if (command.startsWith("Button")) {
			boolean isAltDown = (ae.getModifiers() & ActionEvent.ALT_MASK) != 0;

			if (!isWorking && !isAltDown) {
				isOpen = !isOpen;
				makePanel();
			}
		}
	}

	/**
	 * Gives a 1x1 rectangle at the component's top edge in browser coordinates, for use in
	 * vertical scrolling.
	 */
	public Rectangle findScrollRect(Component comp) {
		Point toPoint = SwingUtilities.convertPoint(comp, new Point(0, 0), parent);
		return new Rectangle(0, toPoint.y, 1, 1);
	}

	public void refresh() {
		validate();
		repaint();
		parent.validate();
		parent.repaint();
	}

	/**
	 * Steps the label "" -> "Scanning..." -> "Scanning" -> "Scanning." -> "Scanning.." ->
	 * "Scanning..." and repeats. Any other text is left unchanged.
	 */
	public void updateWorkingName() {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		    	String workingString = workingName.getText();
		    	
				if (workingString.equals("")) {
					workingName.setText("Scanning...");
				} else if (workingString.equals("Scanning...")) {
					workingName.setText("Scanning");
				} else if (workingString.equals("Scanning")) {
					workingName.setText("Scanning.");
				} else if (workingString.equals("Scanning.")) {
					workingName.setText("Scanning..");
				} else if (workingString.equals("Scanning..")) {
					workingName.setText("Scanning...");
				}
		    }
		});
	}
	
	public void clearWorkingName() {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
				workingName.setText("");
		    }
		});
	}
	
	/**
	 * Recurses into every child folder, open or closed, and deselects this folder last. No
	 * repainting is done here.
	 */
	protected void clearSelection() {
		Iterator<PreviewItem> it = items.iterator();
		
		while (it.hasNext()) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;
			
			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
				folderItem.clearSelection();
			} else if (pi instanceof ImagePreviewItem) {
				ImagePreviewItem item = (ImagePreviewItem) pi;
				item.setSelected(false);
			}
		}

		isSelected = false;
	}

	/**
	 * Finds the folder holding the bottom row of the open tree. Each item overwrites the result,
	 * so the last item decides. For example, open A holding [img1, open B holding [img2]] yields
	 * B. A closed folder yields itself.
	 */
	protected FolderPreviewPanel findLastItemFolder() {
		Iterator<PreviewItem> it = items.iterator();
		FolderPreviewPanel lastItemFolder = this;

		while (it.hasNext() && isOpen) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
				lastItemFolder = folderItem.findLastItemFolder();
			} else if (pi instanceof ImagePreviewItem) {
				lastItemFolder = this;
			}
		}

		return lastItemFolder;
	}

	/**
	 * Depth-first search, in display order, of the open tree, returning whichever of the two items
	 * comes first. It returns null when neither is reachable through open folders. A child folder
	 * matches itself inside its own recursive call.
	 */
	protected PreviewItem findFirstofPair(PreviewItem itemA, PreviewItem itemB) {
		Iterator<PreviewItem> it = items.iterator();
		PreviewItem returnItem = null;

		if (this == itemA || this == itemB) {
			returnItem = this;
		}

		while (it.hasNext() && isOpen && returnItem == null) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
				returnItem = folderItem.findFirstofPair(itemA, itemB);
			} else if (pi == itemA || pi == itemB) {
				returnItem = pi;
			}
		}

		return returnItem;
	}

	/**
	 * isBetween flows through the rows in display order. It turns on at itemA and turns off after
	 * itemB, and the updated value is returned so the caller continues with the following
	 * siblings. Hidden rows are never selected. For example, rows [x, A, y, B, z] select A, y and
	 * B. itemA must come first, which findFirstofPair provides.
	 */
	protected boolean selectBetween(PreviewItem itemA, PreviewItem itemB, boolean isBetween) {
		Iterator<PreviewItem> it = items.iterator();

		if (!isBetween && this == itemA) {
			isBetween = true;
		}

		isSelected = isBetween && isVisible();

		if (isBetween && this == itemB) {
			isBetween = false;
		}
		
		if (isSelected) {
			folderName.setForeground(Color.WHITE);
		} else {
			folderName.setForeground(Color.BLACK);
		}
		
		while (it.hasNext() && isOpen) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (!isBetween && pi == itemA) {
				isBetween = true;
			}

			pi.setSelected(isBetween && pi.getPanel().isVisible());

			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;

				if (folderItem.isVisible()) {
					isBetween = folderItem.selectBetween(itemA, itemB, isBetween);
				}
			} else {
				ImagePreviewItem item = (ImagePreviewItem) pi;
				JLabel label = item.getLabel();

				if (pi.isSelected()) {
					label.setForeground(Color.WHITE);
					label.setFont(FILE_FONT_BOLD);
				} else {
					label.setForeground(Color.BLACK);
					label.setFont(FILE_FONT);
				}
			}

			if (isBetween && pi == itemB) {
				isBetween = false;
			}
		}

		return isBetween;
	}

	/**
	 * Returns the last selected row in display order: this folder, then anything selected later in
	 * the subtree. Closed subfolders are searched too.
	 */
	protected PreviewItem getLastSelectedItem() {
		PreviewItem item = null;
		Iterator<PreviewItem> it = items.iterator();

		if (isSelected) {
			item = this;
		}

		while (it.hasNext()) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
				PreviewItem temp = folderItem.getLastSelectedItem();

				if (temp != null) {
					item = temp;
				}
			} else if (pi instanceof ImagePreviewItem && pi.isSelected()) {
				item = pi;
			}
		}

		return item;
	}

	/**
	 * Returns the first folder, in depth-first order, that the pointer is over, or null.
	 */
	protected FolderPreviewPanel findHeldCursor() {
		FolderPreviewPanel item = null;
		Iterator<PreviewItem> it = items.iterator();

		if (holdingCursor) {
			item = this;
		}

		while (it.hasNext() && item == null) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
				item = folderItem.findHeldCursor();
			}
		}

		return item;
	}

	/**
	 * Returns the bottom-most row whose visibility flag is set, counting this folder itself. Open
	 * state is not checked, so the contents of closed subfolders are included.
	 */
	protected PreviewItem getLastVisibleItem() {
		PreviewItem item = null;
		Iterator<PreviewItem> it = items.iterator();

		if (isVisible()) {
			item = this;
		}

		while (it.hasNext()) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
				PreviewItem temp = folderItem.getLastVisibleItem();

				if (temp != null) {
					item = temp;
				}
			} else if (pi instanceof ImagePreviewItem && pi.getPanel().isVisible()) {
				item = pi;
			}
		}

		return item;
	}

	/**
	 * Walks the children in reverse, case-insensitive name order. Once the given item is passed,
	 * the next entry is the row above it: a visible open folder is descended to its last visible
	 * row, and hidden folders are skipped. It returns false once something is selected. It returns
	 * true when the item was found but its row above lies outside this folder. When the item is
	 * the first child, this folder's own header row is selected instead.
	 */
	protected boolean selectPreviousItem(PreviewItem item) {
		TreeSet<PreviewItem> reverseSet = new TreeSet<PreviewItem>(new HeaderComparatorReverse());
		reverseSet.addAll(items);

		Iterator<PreviewItem> it = reverseSet.iterator();
		boolean found = false;

		if (item == this) {
			return true;
		}

		outer:
		while (it.hasNext()) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (found) {
				while (pi instanceof FolderPreviewPanel) {
					FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;

					if (folderItem.isVisible()) {
						if (folderItem.isOpen() && folderItem.items.size() > 0) {
							PreviewItem temp = ((FolderPreviewPanel) pi).getLastVisibleItem();

							// The folder has no visible row below its header, so the folder itself
							// is selected.
							if (temp == pi) {
								break;
							}
							
							pi = temp;
						} else {
							break;
						}
					} else {
						// Hidden folder: move on to the next entry
						continue outer;
					}
				}

				parent.updatePath(pi.getFile().toString());

				if (pi instanceof ImagePreviewItem) {
					ImagePreviewItem imageItem = (ImagePreviewItem) pi;
					parent.updatePreview(imageItem.getFile(), imageItem.getHeader());
				}

				pi.setSelected(true);

				return false;
			} else if (pi instanceof FolderPreviewPanel) {
				found = ((FolderPreviewPanel) pi).selectPreviousItem(item);
			} else if (pi instanceof ImagePreviewItem && pi == item) {
				found = true;
			}
		}

		if (found && isVisible()) {
			isSelected = true;
			return false;
		} else {
			return found;
		}
	}

	/**
	 * Forward variant, in display order. previous is a one-element array shared by all recursive
	 * calls, holding the last visible row seen so far. When the item is reached, that row is
	 * selected. For example, rows [F, a, b] with item b select a. It returns true only when the
	 * item has no visible row above it anywhere in the walk.
	 */
	protected boolean selectPreviousItem(PreviewItem item, PreviewItem[] previous) {
		Iterator<PreviewItem> it = items.iterator();
		boolean found = false;

		if (item == this) {
			found = true;
		} else {
			if (isVisible()) {
				previous[0] = this;
			}
		}

		while (it.hasNext() && isOpen) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (found) {
				if (previous[0] != null) {
					previous[0].setSelected(true);

					parent.updatePath(previous[0].getFile().toString());

					if (previous[0] instanceof ImagePreviewItem) {
						ImagePreviewItem imageItem = (ImagePreviewItem) previous[0];
						parent.updatePreview(imageItem.getFile(), imageItem.getHeader());
					}

					return false;
				}
			} else {
				if (pi instanceof FolderPreviewPanel) {
					FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
					found = folderItem.selectPreviousItem(item, previous);
				} else if (pi instanceof ImagePreviewItem) {
					if (pi == item) {
						found = true;
					} else if (pi.getPanel().isVisible()) {
						previous[0] = pi;
					}
				}
			}
		}

		if (found && previous[0] != null) {
			previous[0].setSelected(true);

			parent.updatePath(previous[0].getFile().toString());

			if (previous[0] instanceof ImagePreviewItem) {
				ImagePreviewItem imageItem = (ImagePreviewItem) previous[0];
				parent.updatePreview(imageItem.getFile(), imageItem.getHeader());
			}

			return false;
		} else {
			return found;
		}
	}

	/**
	 * Selects the first visible sibling after the item, in display order. It returns true when the
	 * item was found but was the last row here, so the caller continues with its own next sibling.
	 * If the item is this folder, its first visible child is chosen. A closed folder skips its
	 * children.
	 */
	protected boolean selectNextItem(PreviewItem item) {
		Iterator<PreviewItem> it = items.iterator();
		boolean found = false;

		if (item == this) {
			found = true;
		}

		while (it.hasNext() && isOpen) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (found) {
				if (pi.getPanel().isVisible()) {
					pi.setSelected(true);

					parent.updatePath(pi.getFile().toString());

					if (pi instanceof ImagePreviewItem) {
						ImagePreviewItem imageItem = (ImagePreviewItem) pi;
						parent.updatePreview(imageItem.getFile(), imageItem.getHeader());
					}

					return false;
				}
			} else {
				if (pi instanceof FolderPreviewPanel) {
					FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
					found = folderItem.selectNextItem(item);
				} else if (pi instanceof ImagePreviewItem && pi == item) {
					found = true;
				}
			}
		}

		return found;
	}

	/**
	 * Stops at the first selected row found, searching depth-first through open and closed
	 * subfolders alike.
	 */
	protected boolean hasSelected() {
		if (isSelected) {
			return true;
		}

		Iterator<PreviewItem> it = items.iterator();

		while (it.hasNext()) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;

				if (folderItem.hasSelected()) {
					return true;
				}
			} else if (pi instanceof ImagePreviewItem) {
				ImagePreviewItem item = (ImagePreviewItem) pi;

				if (item.isSelected()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Children are added before this folder itself, so within each subtree the folder comes after
	 * its contents.
	 */
	protected void getSelectedItems(Vector<PreviewItem> selectedItems) {
		Iterator<PreviewItem> it = items.iterator();

		while (it.hasNext()) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
				folderItem.getSelectedItems(selectedItems);
			} else if (pi instanceof ImagePreviewItem) {
				ImagePreviewItem item = (ImagePreviewItem) pi;

				if (item.isSelected()) {
					selectedItems.add(item);
				}
			}
		}

		if (isSelected) {
			selectedItems.add(this);
		}
	}

	/**
	 * Looks only at this folder's direct items. It selects the first, in sort order, whose name
	 * starts with the given text, ignoring case, and returns it. It returns null with the
	 * selection unchanged when nothing matches.
	 */
	protected PreviewItem gotoLetter(String letter) {
		Iterator<PreviewItem> it = items.iterator();

		while (it.hasNext()) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			String name = pi.toString();

			if (name.toUpperCase().startsWith(letter.toUpperCase())) {
				parent.clearSelection();
				pi.setSelected(true);
				parent.updateSelectionColor();
				return pi;
			}
		}

		return null;
	}

	/**
	 * Collects only direct image rows; subfolders are not searched.
	 */
	protected void getImageItems(Vector<ImagePreviewItem> theItems) {
		Iterator<PreviewItem> it = items.iterator();

		while (it.hasNext()) {
			Object obj = it.next();

			if (obj instanceof ImagePreviewItem) {
				theItems.add((ImagePreviewItem) obj);
			}
		}
	}

	/**
	 * Each selected image becomes one DeleteItem covering its own file, the header's image file,
	 * any multi-image files and all associated files. For example, a DICOM series row covers every
	 * slice. The TreeSet drops repeats. A selected folder adds one DeleteItem for the directory,
	 * after its contents.
	 */
	protected void getSelectedDeleteItems(Vector<DeleteItem> selectedItemsD) {
		Iterator<PreviewItem> it = items.iterator();
		DeleteItem deleteItem;

		while (it.hasNext()) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
				folderItem.getSelectedDeleteItems(selectedItemsD);
			} else if (pi instanceof ImagePreviewItem) {
				ImagePreviewItem item = (ImagePreviewItem) pi;
				boolean selected = item.isSelected();

				if (selected) {
					TreeSet<File> deletedFiles = new TreeSet<File>();
					File file = item.getFile();
					Header header = item.getHeader();
					File imageFile = new File(header.getImageFile());
					URI[] multiFiles = header.getMultiImageFiles();

					deletedFiles.add(file);

					if (!deletedFiles.contains(imageFile)) {
						deletedFiles.add(imageFile);
					}

					if (multiFiles != null) {
						for (int ctr = 0; ctr < multiFiles.length; ctr++) {
							deletedFiles.add(new File(multiFiles[ctr]));
						}
					}

					Vector<File> associatedFiles = item.getAllAssociatedFiles();

					if (associatedFiles != null) {
						Enumeration<File> en = associatedFiles.elements();

						while (en.hasMoreElements()) {
							File fileAssociated = en.nextElement();

							if (!deletedFiles.contains(fileAssociated)) {
								deletedFiles.add(fileAssociated);
							}
						}
					}

					deleteItem = new DeleteItem(deletedFiles);

					selectedItemsD.add(deleteItem);
				}
			}
		}

		if (isSelected) {
			deleteItem = new DeleteItem(folder);
			selectedItemsD.add(deleteItem);
		}
	}

	/**
	 * Like getSelectedDeleteItems but flattened into one Vector. Only the image file and the
	 * associated files are checked against what is already there, so multi-image files, and files
	 * shared by several selected rows, can appear more than once.
	 */
	protected void getSelectedFiles(Vector<File> selectedFiles) {
		Iterator<PreviewItem> it = items.iterator();

		while (it.hasNext()) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
				folderItem.getSelectedFiles(selectedFiles);
			} else if (pi instanceof ImagePreviewItem) {
				ImagePreviewItem item = (ImagePreviewItem) pi;
				boolean selected = item.isSelected();

				if (selected) {
					File file = item.getFile();
					Header header = item.getHeader();
					File imageFile = new File(header.getImageFile());
					URI[] multiFiles = header.getMultiImageFiles();

					selectedFiles.add(file);

					if (!selectedFiles.contains(imageFile)) {
						selectedFiles.add(imageFile);
					}

					if (multiFiles != null) {
						for (int ctr = 0; ctr < multiFiles.length; ctr++) {
							selectedFiles.add(new File(multiFiles[ctr]));
						}
					}

					Vector<File> associatedFiles = item.getAllAssociatedFiles();

					if (associatedFiles != null) {
						Enumeration<File> en = associatedFiles.elements();

						while (en.hasMoreElements()) {
							File fileAssociated = en.nextElement();

							if (!selectedFiles.contains(fileAssociated)) {
								selectedFiles.add(fileAssociated);
							}
						}
					}
				}
			}
		}

		if (isSelected) {
			selectedFiles.add(folder);
		}
	}
	
	/**
	 * label is null until makeImagePreviewPanel has built the row. That method sets the name, data
	 * and ROI labels together, so a non-null label means the other two are set. Every component of
	 * the row then takes the same background, so the whole line shows as one highlighted strip.
	 */
	protected void updateSelectedItem(ImagePreviewItem item) {
		JLabel label = item.getLabel();
		JLabel dataLabel = item.getDataLabel();
		JLabel roiLabel = item.getROILabel();
		JPanel panel = item.getPanel();
		boolean selected = item.isSelected();

		if (label != null) {
			if (selected) {
				label.setForeground(Color.WHITE);
				label.setFont(FILE_FONT_BOLD);
				dataLabel.setForeground(Color.WHITE);
				dataLabel.setFont(WORKING_FONT_BOLD);
				roiLabel.setForeground(Color.WHITE);
				item.getPanel().setBackground(ImageBrowser.SELECTED_COLOR);
			} else {
				label.setForeground(Color.BLACK);
				label.setFont(FILE_FONT);
				
				if (item.isTimeseries()) {
					dataLabel.setForeground(SERIES_COLOR);
				} else {
					dataLabel.setForeground(VOLUME_COLOR);
				}
				
				dataLabel.setFont(WORKING_FONT);
				roiLabel.setForeground(ROI_COLOR);
				item.getPanel().setBackground(Color.WHITE);
			}
		}

		if (panel != null) {
			Component[] coms = panel.getComponents();

			if (coms != null) {
				for (int ctr = 0; ctr < coms.length; ctr++) {
					if (selected) {
						coms[ctr].setBackground(ImageBrowser.SELECTED_COLOR);
					} else {
						coms[ctr].setBackground(Color.WHITE);
					}
				}
			}
		}
	}

	/**
	 * Restyles only this folder's header row; the children are handled by updateSelectionColor.
	 */
	protected void updateSelectedSelf() {
		if (isSelected) {
			folderName.setForeground(Color.WHITE);
			folderName.setBackground(ImageBrowser.SELECTED_COLOR);
			folderName.setFont(FILE_FONT_BOLD);
			folderData.setFont(WORKING_FONT_BOLD);
			folderData.setForeground(Color.WHITE);
			folderPanel.setBackground(ImageBrowser.SELECTED_COLOR);
		} else {
			folderName.setForeground(Color.BLACK);
			folderName.setFont(FILE_FONT);
			folderName.setBackground(Color.WHITE);
			folderPanel.setBackground(Color.WHITE);
			folderData.setFont(WORKING_FONT);
			folderData.setForeground(Color.BLACK);
			setBackground(Color.WHITE);
		}
	}

	/**
	 * Repaints selection state for the whole subtree, children first and then this folder's
	 * header.
	 */
	protected void updateSelectionColor() {
		Iterator<PreviewItem> it = items.iterator();

		while (it.hasNext()) {
			Object obj = it.next();
			PreviewItem pi = (PreviewItem) obj;

			if (pi instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) pi;
				folderItem.updateSelectionColor();
			} else if (pi instanceof ImagePreviewItem) {
				ImagePreviewItem item = (ImagePreviewItem) pi;
				updateSelectedItem(item);
			}
		}

		updateSelectedSelf();
	}

	/**
	 * Expects a non-null array; listFiles results must be checked for null before they are passed
	 * in.
	 */
	public int countSubFolders(File[] files) {
		int count = 0;

		for (int ctr = 0; ctr < files.length; ctr++) {
			if (files[ctr].isDirectory()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * The system display name of the folder. Sorting, filtering and letter jumps all compare on
	 * this text.
	 */
	public String toString() {
		return parent.fileSystemView.getSystemDisplayName(folder);
	}

	/**
	 * Single-selection drag: each row is selected exactly when the pointer's screen y falls within
	 * its label's height, so only the row under the pointer stays selected. For example, with a 16
	 * px label, local y = 5 selects it and y = 16 does not.
	 */
	protected void updateSelectedSingle(Rectangle selectionBox, Component comp, Point screenPoint) {
		Point aScreenPoint = (Point) screenPoint.clone();
		SwingUtilities.convertPointFromScreen(aScreenPoint, folderName);

		Rectangle bounds = SwingUtilities.getLocalBounds(folderName);

		isSelected = aScreenPoint.y >= 0 && aScreenPoint.y < bounds.height;
		
		if (isSelected) {
			parent.updatePath(folder.toString());
			parent.updatePreview(null, null);
		}
		
		updateSelectedSelf();

		Iterator<PreviewItem> it = items.iterator();

		while (it.hasNext()) {
			Object obj = it.next();

			if (obj instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) obj;
				folderItem.updateSelectedSingle(selectionBox, comp, (Point) screenPoint.clone());
			} else if (obj instanceof ImagePreviewItem) {
				ImagePreviewItem item = (ImagePreviewItem) obj;
				JLabel label = item.getLabel();

				if (label != null) {
					aScreenPoint = (Point) screenPoint.clone();

					SwingUtilities.convertPointFromScreen(aScreenPoint, label);
					bounds = SwingUtilities.getLocalBounds(label);

					item.setSelected(aScreenPoint.y >= 0 && aScreenPoint.y < bounds.height);

					updateSelectedItem(item);
				}
			}
		}
	}

	/**
	 * Each row is taken to span 15 px below its label's top on screen, and is selected when that
	 * span overlaps the box vertically. For example, a box at y = 100 with height 50 selects a
	 * label whose top is at 140, since 155 >= 100 and 140 <= 150.
	 */
	protected void updateSelectedScreenRegion(Rectangle selectionBox) {
		Point top = new Point(0, 0);
		Point bot = new Point(0, 15);

		SwingUtilities.convertPointToScreen(top, folderName);
		SwingUtilities.convertPointToScreen(bot, folderName);

		isSelected = bot.y >= selectionBox.y && top.y <= selectionBox.y + selectionBox.height;

		updateSelectedSelf();

		Iterator<PreviewItem> it = items.iterator();

		while (it.hasNext()) {
			Object obj = it.next();

			if (obj instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) obj;
				folderItem.updateSelectedScreenRegion(selectionBox);
			} else if (obj instanceof ImagePreviewItem) {
				ImagePreviewItem item = (ImagePreviewItem) obj;
				JLabel label = item.getLabel();

				if (label != null) {
					top = new Point(0, 0);
					bot = new Point(0, 15);

					SwingUtilities.convertPointToScreen(top, label);
					SwingUtilities.convertPointToScreen(bot, label);

					item.setSelected(bot.y >= selectionBox.y && top.y <= selectionBox.y + selectionBox.height);

					updateSelectedItem(item);
				}
			}
		}
	}

	/**
	 * Additive drag: rectangles are taken in the pressed label's coordinates, where the box runs
	 * from 0 to the drag's y. Selection is OR-ed in, so a row swept over stays selected if the
	 * drag pulls back. Going down, a row is added when its top is in [0, height); for example, a
	 * drag to y = 50 adds a row at y = 32. Going up to y = -40, a 16 px row at y = -20 is added,
	 * since -40 < -4 and -20 <= 0.
	 */
	protected void updateSelectedRegion(Rectangle selectionBox, Component comp, Point screenPoint) {
		Rectangle compRect = SwingUtilities.convertRectangle(folderName, SwingUtilities.getLocalBounds(folderName), comp);
		compRect.x = 0;

		if (comp == folderName) {
			isSelected = true;
		} else if (selectionBox.height > 0) {
			isSelected = isSelected || (selectionBox.height > compRect.y && compRect.y >= 0);
		} else {
			isSelected = isSelected || (selectionBox.height < compRect.y + compRect.height && compRect.y <= 0);
		}

		updateSelectedSelf();

		Point aScreenPoint = (Point) screenPoint.clone();
		SwingUtilities.convertPointFromScreen(aScreenPoint, folderName);

		Rectangle bounds = SwingUtilities.getLocalBounds(folderName);

		// The path and preview follow whichever row is under the pointer, whether or not that row
		// changed selection.
		if (aScreenPoint.y >= 0 && aScreenPoint.y <= bounds.height) {
			parent.updatePath(folder.toString());
			parent.updatePreview(null, null);
		}

		Iterator<PreviewItem> it = items.iterator();

		while (it.hasNext()) {
			Object obj = it.next();

			if (obj instanceof FolderPreviewPanel) {
				FolderPreviewPanel folderItem = (FolderPreviewPanel) obj;
				folderItem.updateSelectedRegion(selectionBox, comp, (Point) screenPoint.clone());
			} else if (obj instanceof ImagePreviewItem) {
				ImagePreviewItem item = (ImagePreviewItem) obj;
				JLabel label = item.getLabel();

				if (label != null) {
					compRect = SwingUtilities.convertRectangle(label, SwingUtilities.getLocalBounds(label), comp);
					compRect.x = 0;

					if (comp == label) {
						item.setSelected(true);
					} else if (selectionBox.height > 0) {
						item.setSelected(item.isSelected() || (selectionBox.height > compRect.y && compRect.y >= 0));
					} else {
						item.setSelected(item.isSelected() || (selectionBox.height < compRect.y + compRect.height && compRect.y <= 0));
					}

					updateSelectedItem(item);
				}

				aScreenPoint = (Point) screenPoint.clone();
				SwingUtilities.convertPointFromScreen(aScreenPoint, label);
				bounds = SwingUtilities.getLocalBounds(label);

				if (aScreenPoint.y >= 0 && aScreenPoint.y <= bounds.height) {
					parent.updatePath(item.getFile().toString());
					parent.updatePreview(item.getFile(), item.getHeader());
				}
			}
		}
	}

	/**
	 * Orders by lower-cased display name, descending. Names that differ only in case compare
	 * equal, so a TreeSet built with this comparator keeps only one of them.
	 */
	class HeaderComparatorReverse implements Comparator<Object> {
		public int compare(Object first, Object second) {
			String stringA = first.toString().toLowerCase();
			String stringB = second.toString().toLowerCase();
			return stringB.compareTo(stringA);
		}

		public boolean equals(Object other) {
			return other instanceof HeaderComparatorReverse;
		}
	}
	
	/**
	 * Forgets all files and rows, including child panels, and any pending child to reuse, then
	 * restarts the timer. The first tick rereads the whole directory. items is cleared directly
	 * rather than through the queued removeItem.
	 */
	public void clearAndUpdate() {
		stopScanning();
		
		scanned.clear();
		synchronized (items) {
			items.clear();
		}
		this.tempFromChild = null;
		readAsDicomFolder = false;
		
		startScanning();
	}
	
	public FolderPreviewPanel getParentFolder() {
		return parentFolder;
	}
	
	/**
	 * Follows parentFolder links up to the root panel.
	 */
	private FolderPreviewPanel getTopFolder() {
		if (parentFolder == null) {
			return this;
		}
		
		return parentFolder.getTopFolder();
	}
	
	/**
	 * Only changes the flag. Layout changes show on the next makeOpenPanel or makeClosedPanel, and
	 * filter reads the flag on its next run.
	 */
	public void setTopFolderState(boolean top) {
		isTopFolder = top;
	}
	
	public File getFile() {
		return folder;
	}
	
	public JLabel getLabel() {
		return folderName;
	}
	
	/**
	 * Does nothing: the label is always folderName, built in makeFolderPanel.
	 */
	public void setLabel(JLabel label) {}
	
	public JPanel getPanel() {
		return this;
	}
	
	/**
	 * Does nothing: a folder's row panel is the folder panel itself.
	 */
	public void setPanel(JPanel panel) {}

	/**
	 * A folder's only associated file is its directory, so this replaces folder and
	 * containsAssociatedFile compares against the new value.
	 */
	public void addAssociatedFile(File aFile) {
		this.folder = aFile;
	}
	
	public boolean containsAssociatedFile(File aFile) {
		return folder.equals(aFile);
	}

	/**
	 * Folders report no associated files. The removal loop in scanDirectory checks for null and so
	 * clears nothing extra for them.
	 */
	public Vector<File> getAllAssociatedFiles() {
		return null;
	}
	
	public String getName() {
		return parent.fileSystemView.getSystemDisplayName(folder);
	}
	
	public boolean isOpen() {
		return isOpen;
	}
	
	public boolean isSelected() {
		return isSelected;
	}
	
	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	/**
	 * Drops names starting with "." or "_", hidden files, "Thumbs.db", and names ending in ".zip"
	 * or ".tar". It applies to directories as well, so a folder named "_tmp" is never listed. The
	 * suffix test is case-sensitive, so "A.ZIP" passes.
	 */
	static class FolderFileFilter implements FileFilter {

		public FolderFileFilter() {
		}

		public boolean accept(File file) {
			String name = file.getName();

			if (name.startsWith(".")) {
				return false;
			}
			if (name.startsWith("_")) {
				return false;
			}
			if (file.isHidden()) {
				return false;
			}
			if (name.equals("Thumbs.db")) {
				return false;
			}
			if (name.endsWith(".zip")) {
				return false;
			}
			if (name.endsWith(".tar")) {
				return false;
			}

			return true;
		}

	}
	
}
