/*
 * Browses image files in tabs, each holding an ImageFolder tree, with a preview panel, a drop-down
 * of ancestor folders and a name.extension filter held in a static filter object. Buttons and
 * filter fields are handled in actionPerformed by action command. Tab changes and additions go
 * through selectFolder, which updates the path label, the drop-down and the enabled state of the
 * controls. Tree selection drives the preview, and openSelected passes files with header info to
 * Mango's load set. updateCurrentFolder and updateImageFolder defer their work to the Swing event
 * thread. parentFolderBoxFreeze stops the drop-down from navigating while it is being refilled.
 */
package edu.garsalio.ric.mango.dialogs.imagebrowser;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.core.LoadItem;
import edu.garsalio.ric.mango.core.StringComparator;
import edu.garsalio.ric.mango.dialogs.modal.file.OpenFileDialog;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.TreePath;

public class ImageBrowser extends JFrame implements ActionListener, ImageFolderListener, TreeSelectionListener {

	/*
	 * This boolean, when true, prevents the parent folder box from responding to selection events while it is being
	 * repopulated.
	 */
	private boolean parentFolderBoxFreeze;

	private final JButton closeFolderButton, loadImageButton, refreshFolderButton;
	private final JComboBox<PathLabel> parentFolderBox;
	private final JLabel currentFolderLabel, filterDotLabel, filterLabel;
	private final JTabbedPane folderTabPanel;
	private final Mango mango;
	private final MangoTextField filterExtText, filterNameText;
	private final PreviewPanel previewPanel;

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so the view and the file filter are shared by every ImageBrowser instance.
	 */
	protected static final FileSystemView FILE_SYSTEM_VIEW = FileSystemView.getFileSystemView();
	protected static final ImageFileFilter FILE_FILTER = new ImageFileFilter("*", "*");

	public static final Dimension START_SIZE = new Dimension(550, 500);

	/**
	 * Each string is both a button label and, for buttons, its action command; ACTION_FILTER_FILES
	 * is set as the command on both filter text fields.
	 */
	public static final String ACTION_ADD_FOLDER = "Add...", ACTION_CLOSE_FOLDER = "Close",
			ACTION_FILTER_FILES = "Filter Files", ACTION_LOAD_IMAGE = "Open",
			ACTION_PARENT_FOLDER_SELECTED = "Parent Folder Selected", ACTION_REFRESH_FOLDER = "Update",
			TITLE = "Image Browser";
	/**
	 * Tab titles longer than 25 characters become the first 15 characters, "..." and the last 5,
	 * for 23 characters in total.
	 */
	public static final int MAX_FOLDER_NAME_PREFIX_SIZE = 15, MAX_FOLDER_NAME_SIZE = 25, MAX_FOLDER_NAME_SUFFIX_SIZE = 5;

	/**
	 * Creates a new instance of the object ImageBrowser.
	 *
	 * @param mango Mango's GUI proper
	 */
	public ImageBrowser(Mango mango) {
		this.mango = mango;

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 4));

		parentFolderBox = new JComboBox<>();
		parentFolderBox.setActionCommand(ACTION_PARENT_FOLDER_SELECTED);
		// Refilling the box can fire action events here, which is why updateParentFolderBox sets
		// parentFolderBoxFreeze first.
		parentFolderBox.addActionListener(this);

		refreshFolderButton = new JButton(ACTION_REFRESH_FOLDER);
		refreshFolderButton.addActionListener(this);

		JButton addFolderButton = new JButton(ACTION_ADD_FOLDER);
		addFolderButton.addActionListener(this);

		closeFolderButton = new JButton(ACTION_CLOSE_FOLDER);
		closeFolderButton.addActionListener(this);

		loadImageButton = new JButton(ACTION_LOAD_IMAGE);
		loadImageButton.addActionListener(this);

		buttonPanel.add(refreshFolderButton);
		buttonPanel.add(Box.createHorizontalStrut(2));
		buttonPanel.add(closeFolderButton);
		buttonPanel.add(Box.createHorizontalStrut(2));
		buttonPanel.add(addFolderButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(parentFolderBox);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(loadImageButton);

		folderTabPanel = new JTabbedPane();
		folderTabPanel.setPreferredSize(START_SIZE);
		// Fires on every change of the selected tab, including when a tab is removed; with no tabs
		// left, selectFolder gets null and only refreshes the enabled state of the controls.
		folderTabPanel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				selectFolder(getSelectedFolder(), true);
			}
		});

		previewPanel = new PreviewPanel();

		currentFolderLabel = new JLabel();

		JPanel currentFolderPanel = new JPanel();

		currentFolderPanel.setLayout(new BoxLayout(currentFolderPanel, BoxLayout.X_AXIS));
		currentFolderPanel.add(currentFolderLabel);
		currentFolderPanel.add(Box.createHorizontalGlue());
		// An unbounded maximum and a zero minimum let a long path label stretch or shrink with the
		// window.
		currentFolderLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		currentFolderLabel.setMinimumSize(new Dimension(0, 0));

		JPanel currentFolderPanelY = new JPanel();

		currentFolderPanelY.setLayout(new BoxLayout(currentFolderPanelY, BoxLayout.Y_AXIS));
		currentFolderPanelY.add(Box.createVerticalGlue());
		currentFolderPanelY.add(currentFolderPanel);

		filterLabel = new JLabel("File Filter:");
		filterDotLabel = new JLabel(".");
		filterNameText = new MangoTextField("*", 6);
		filterNameText.setActionCommand(ACTION_FILTER_FILES);
		filterNameText.addActionListener(this);
		// Pins each field to its preferred width, 6 and 2 columns, so BoxLayout does not stretch
		// it.
		filterNameText.setMaximumSize(filterNameText.getPreferredSize());
		filterNameText.setMinimumSize(filterNameText.getPreferredSize());
		filterExtText = new MangoTextField("*", 2);
		filterExtText.setActionCommand(ACTION_FILTER_FILES);
		filterExtText.addActionListener(this);
		filterExtText.setMaximumSize(filterExtText.getPreferredSize());
		filterExtText.setMinimumSize(filterExtText.getPreferredSize());

		JPanel filterPanel = new JPanel();

		filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
		filterPanel.add(Box.createHorizontalGlue());
		filterPanel.add(filterLabel);
		filterPanel.add(Box.createHorizontalStrut(6));
		filterPanel.add(filterNameText);
		filterPanel.add(filterDotLabel);
		filterPanel.add(filterExtText);
		filterPanel.add(Box.createHorizontalStrut(6));
		filterPanel.setMinimumSize(filterPanel.getPreferredSize());
		filterPanel.setMaximumSize(filterPanel.getPreferredSize());

		JPanel filterPanelY = new JPanel();

		filterPanelY.setLayout(new BoxLayout(filterPanelY, BoxLayout.Y_AXIS));
		filterPanelY.add(Box.createVerticalGlue());
		filterPanelY.add(filterPanel);

		JPanel bottomPanel = new JPanel();

		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
		bottomPanel.add(currentFolderPanelY);
		bottomPanel.add(filterPanelY);
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 6, 6));

		JPanel mainPanel = new JPanel(new BorderLayout());

		mainPanel.add(buttonPanel, BorderLayout.NORTH);
		mainPanel.add(folderTabPanel, BorderLayout.CENTER);
		mainPanel.add(previewPanel, BorderLayout.EAST);
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);

		getContentPane().add(mainPanel, BorderLayout.CENTER);

		setTitle(TITLE);
		setIconImage(MangoStyle.ICON_APP.getImage());
		pack();
		setLocation(DisplayUtils.getCenterDialogLocation(Mango.getInstance().getToolBox(), getSize()));
		// Closing only hides the frame, so open tabs and the filter settings are kept.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	/**
	 * When an event is performed, the resulting action is handled here.
	 * 
	 * @param ae The event that occurred
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if (command.equals(ACTION_ADD_FOLDER)) {
			// The chooser returns null when nothing is picked; addFolder then adds no tab and
			// returns false.
			addFolder(selectFolder());
		} else if (command.equals(ACTION_PARENT_FOLDER_SELECTED)) {
			if (!parentFolderBoxFreeze) {
				// Entries whose file is null are ignored, and no navigation happens while the box
				// is frozen during a rebuild.
				PathLabel pathLabel = (PathLabel) parentFolderBox.getSelectedItem();
				File pathLabelDir = pathLabel.getFile();
				if (pathLabelDir != null) {
					updateCurrentFolder(pathLabelDir, false);
				}
			}
		} else if (command.equals(ACTION_REFRESH_FOLDER)) {
			// This button is enabled only while a tab is selected (see updateEnabledItems), so a
			// folder is expected here.
			ImageFolder folder = getSelectedFolder();
			folder.refreshFolder();
			previewPanel.clearPreview();
		} else if (command.equals(ACTION_CLOSE_FOLDER)) {
			closeCurrentFolder();
		} else if (command.equals(ACTION_FILTER_FILES)) {
			String filterName = filterNameText.getText();
			// Empty fields are reset to "*" so the filter always gets a wildcard rather than an
			// empty pattern; for example, a name of "" and an extension of "png" become "*" and
			// "png".
			if (filterName.length() == 0) {
				filterNameText.setText("*");
				filterName = filterNameText.getText();
			}
			String filterExt = filterExtText.getText();
			if (filterExt.length() == 0) {
				filterExtText.setText("*");
				filterExt = filterExtText.getText();
			}
			FILE_FILTER.setFilter(filterName, filterExt);
			// A null folder keeps the tab's current directory and only refreshes it under the new
			// filter; other tabs are not refreshed here.
			updateCurrentFolder(null, false);
		} else if (command.equals(ACTION_LOAD_IMAGE)) {
			openSelected();
		}
	}

	/**
	 * Adds the default folder to the image browser.
	 * 
	 * @return True if the folder was added, false otherwise
	 */
	public boolean addFolder() {
		return addFolder(getDefaultFolder());
	}

	/**
	 * Adds the specified folder to the image browser.
	 * 
	 * @param dir The folder to be added to the image browser
	 * @return True if the folder was added, false otherwise
	 */
	public boolean addFolder(File dir) {
		boolean success = false;
		// A null or missing folder adds no tab, but the control states are still refreshed below.
		if (dir != null && dir.exists()) {
			ImageFolder imageFolder = new ImageFolder(dir, this);
			folderTabPanel.addTab(makeNiceFolderName(FILE_SYSTEM_VIEW.getSystemDisplayName(dir)), imageFolder);
			selectFolder(imageFolder, true);
			success = true;
		}
		updateEnabledItems();
		return success;
	}

	/**
	 * Returns an array consisting of all the files associated with the tabs in the image browser.
	 * 
	 * @return An array consisting of all the files associated with the tabs
	 */
	public File[] getAllFolders() {
		int count = folderTabPanel.getTabCount();
		File[] files = new File[count];
		for (int ctr = 0; ctr < count; ctr++) {
			// Returns roots in tab order and assumes every tab component is an ImageFolder.
			files[ctr] = ((ImageFolder) folderTabPanel.getComponentAt(ctr)).getParentDir();
		}
		return files;
	}

	@Override
	public void openSelected() {
		// The TreeSet orders the items with StringComparator and drops any that compare equal to
		// one already in the set.
		TreeSet<LoadItem> loadSet = new TreeSet<>(new StringComparator());

		ImageFolder folder = getSelectedFolder();
		TreePath[] selectedPaths = folder.getTree().getSelectionPaths();
		if (selectedPaths != null) {
			for (TreePath selectedPath : selectedPaths) {
				FileNode node = (FileNode) selectedPath.getLastPathComponent();
				// Nodes with header info are treated as loadable images; other selected nodes are
				// expanded in the tree instead of being loaded.
				if (node.getHeaderInfo() != null) {
					LoadItem li = new LoadItem(node.getFile());
					loadSet.add(li);
				} else {
					folder.getTree().expandPath(selectedPath);
				}
			}
		}

		// Nothing is sent to Mango when the selection held no loadable file.
		if (loadSet.size() > 0) {
			mango.addToLoadSet(loadSet);
		}
	}

	public void toggleVisible() {
		// Visibility is read from the browser that Mango holds, and this frame is set to the
		// opposite state.
		setVisible(!Mango.getInstance().getImageBrowser().isVisible());
	}

	@Override
	public void updateCurrentFolder(final File dir, final boolean doBlur) {
		// The work runs later on the event thread, so the tab has not yet changed when this method
		// returns.
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {

			@Override
			public void run() {
				// The folder is looked up when the runnable runs, so it acts on whichever tab is
				// selected at that time, not when the call was made.
				ImageFolder folder = getSelectedFolder();
				if (dir != null) {
					folder.setParentDir(dir);
				}
				folder.refreshFolder();
				updateParentFolderBox();
				currentFolderLabel.setText(folder.getParentDir().toString());
				folderTabPanel.setTitleAt(folderTabPanel.indexOfComponent(folder), makeNiceFolderName(FILE_SYSTEM_VIEW
						.getSystemDisplayName(folder.getParentDir())));
				if (doBlur) {
					doBlur();
				}
			}
		});
	}

	public void updateImageFolder(final File file, final boolean requestFocus) {
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			@Override
			public void run() {
				if (file != null) {
					File parentFolder = file.getParentFile();

					int count = folderTabPanel.getTabCount();
					// deepestIndex is the number of path components in the best tab root found so
					// far; -1 lets the first containing tab win.
					int deepestIndex = -1;
					ImageFolder deepest = null;

					// an expanded subfolder holding the file wins outright; otherwise the deepest containing tab is used
					folderSearch: for (int ctr = 0; ctr < count; ctr++) {
						ImageFolder folder = (ImageFolder) folderTabPanel.getComponentAt(ctr);
						File parentDir = folder.getParentDir();
						File[] expandedFolders = folder.getExpandedSubFolders();
						for (File dir : expandedFolders) {
							// An expanded subfolder only matches the file's direct parent folder,
							// not any higher ancestor.
							if (dir.equals(parentFolder)) {
								deepest = folder;
								break folderSearch;
							}
						}
						if (FileUtilities.containsFile(parentDir, file)) {
							// For example, for a file under /a/b/c, a tab rooted at /a/b has more
							// path components than one at /a and is chosen.
							int index = FileUtilities.getPathComponents(parentDir).length;
							// Strictly greater, so among roots of equal depth the earliest tab is
							// kept.
							if (index > deepestIndex) {
								deepestIndex = index;
								deepest = folder;
							}
						}
					}
					if (deepest != null) {
						selectFolder(deepest, requestFocus);
						deepest.refreshFolder();
						updateParentFolderBox();
						currentFolderLabel.setText(deepest.getParentDir().toString());
						folderTabPanel.setTitleAt(folderTabPanel.indexOfComponent(deepest), makeNiceFolderName(FILE_SYSTEM_VIEW
								.getSystemDisplayName(deepest.getParentDir())));
					}
					// Focus moves to the viewer frame whether or not any tab contained the file.
					doBlur();
				} else {
					// A null file just refreshes the selected tab and clears the preview.
					ImageFolder folder = getSelectedFolder();
					folder.refreshFolder();
					previewPanel.clearPreview();
				}
			}
		});
	}

	@Override
	public void valueChanged(TreeSelectionEvent tse) {
		// Reads the selected tab's tree rather than the event source, so the current tab's tree
		// should be the one that fired.
		FileNode node = (FileNode) getSelectedFolder().getTree().getLastSelectedPathComponent();
		if (node != null) {
			File file = node.getFile();
			HeaderInfo header = node.getHeaderInfo();
			SurfaceInfo surface = node.getSurfaceInfo();

			// Header info takes precedence; surface info is used only when there is no header.
			if (header != null) {
				previewPanel.updatePreview(node, file, header);
			} else if (surface != null) {
				previewPanel.updatePreview(node, file, surface);
			} else {
				previewPanel.clearPreview();
			}

			// Shows the selected file's path until selectFolder next resets the label to the tab's
			// folder.
			currentFolderLabel.setText(file.toString());
		}
	}

	/**
	 * Closes the current folder.
	 */
	private void closeCurrentFolder() {
		// Removing the tab fires the tab change listener, which selects the remaining tab, if any,
		// and refreshes the controls.
		folderTabPanel.remove(getSelectedFolder());
		previewPanel.clearPreview();
	}

	/**
	 * Blurs the focus from the image browser to the current viewer frame.
	 */
	private void doBlur() {
		JFrame currentViewerFrame = Mango.getInstance().getCurrentViewerFrame();
		if (currentViewerFrame != null) {
			currentViewerFrame.requestFocus();
		}
	}

	/** Returns the default folder. */
	private File getDefaultFolder() {
		return new File(Platform.getHomeDirectory());
	}

	/**
	 * Returns the currently selected folder.
	 * 
	 * @return The currently selected folder
	 */
	private ImageFolder getSelectedFolder() {
		// Null when no tab is open; callers that dereference the result rely on at least one tab
		// existing.
		Component comp = folderTabPanel.getSelectedComponent();
		if (comp != null) {
			return (ImageFolder) comp;
		} else {
			return null;
		}
	}

	/**
	 * Returns a shortened final folder name if the folder name is too long.
	 * 
	 * @param name The name of the final folder
	 * @return The new shortened name of the folder
	 */
	private String makeNiceFolderName(String name) {
		// For example, a 30-character name becomes characters 0 to 14, then "...", then characters
		// 25 to 29.
		if (name.length() > MAX_FOLDER_NAME_SIZE) {
			String prefix = name.substring(0, MAX_FOLDER_NAME_PREFIX_SIZE);
			String suffix = name.substring(name.length() - MAX_FOLDER_NAME_SUFFIX_SIZE);

			return prefix + "..." + suffix;
		} else {
			return name;
		}
	}

	/**
	 * Shows a folder chooser and returns the folder that was selected.
	 * 
	 * @return The selected folder, null otherwise
	 */
	private File selectFolder() {
		String directory = mango.getLoadFileDirectory();
		return OpenFileDialog.showOpenFolderChooser(Mango.getInstance().getToolBox(), directory);
	}

	/** Selects the specified Image Folder. */
	private void selectFolder(ImageFolder imageFolder, boolean requestFocus) {
		if (imageFolder != null) {
			folderTabPanel.setSelectedComponent(imageFolder);
			currentFolderLabel.setText(imageFolder.getParentDir().toString());
			// The tree is made focusable before the optional focus request, because requestFocus
			// has no effect on a component that cannot take focus.
			imageFolder.getTree().setFocusable(true);
			if (requestFocus) {
				imageFolder.getTree().requestFocus();
			}
			updateParentFolderBox();
		}
		// Runs even for a null folder, so the controls are disabled once no tab remains.
		updateEnabledItems();
	}

	/**
	 * Updates the active state of the components used by the image browser.
	 */
	private void updateEnabledItems() {
		ImageFolder folder = getSelectedFolder();
		if (folder == null) {
			currentFolderLabel.setText("");
			parentFolderBox.setEnabled(false);
			refreshFolderButton.setEnabled(false);
			closeFolderButton.setEnabled(false);
			loadImageButton.setEnabled(false);
			filterNameText.setEnabled(false);
			filterExtText.setEnabled(false);
			filterLabel.setEnabled(false);
			filterDotLabel.setEnabled(false);
		} else {
			parentFolderBox.setEnabled(true);
			refreshFolderButton.setEnabled(true);
			closeFolderButton.setEnabled(true);
			loadImageButton.setEnabled(true);
			filterNameText.setEnabled(true);
			filterExtText.setEnabled(true);
			filterLabel.setEnabled(true);
			filterDotLabel.setEnabled(true);
		}
		// Also rebuilds the drop-down, so selectFolder ends up refreshing it twice.
		updateParentFolderBox();
	}

	/**
	 * Updates the parent folder box in the image browser so that the proper annotated folder hierarchy is displayed.
	 */
	private void updateParentFolderBox() {
		// Set before the first change to the items so that events fired by removeAllItems and
		// addItem are ignored in actionPerformed.
		parentFolderBoxFreeze = true;
		parentFolderBox.removeAllItems();
		// The first entry is a placeholder, so the box starts on an entry that triggers no
		// navigation.
		parentFolderBox.addItem(new PathLabel());
		ImageFolder imageFolder = getSelectedFolder();
		if (imageFolder != null) {
			File file = imageFolder.getParentDir();
			// Walks upward until getParentFile returns null at the root; for /home/user/pics this
			// adds /home/user, /home and / in that order.
			while (file.getParentFile() != null) {
				file = file.getParentFile();
				parentFolderBox.addItem(new PathLabel(file, FILE_SYSTEM_VIEW.getSystemDisplayName(file)));
			}
		}
		parentFolderBoxFreeze = false;
	}
}
