/*
 * A window that opens folders as tabs, shows each folder's image files in a tree, previews the
 * selected entry and sends chosen files to Mango's load set. Buttons, the parent-folder combo box
 * and both filter fields all report to actionPerformed, which dispatches on the action command
 * string. Tree selections arrive through valueChanged, and folder callbacks arrive through
 * updateCurrentFolder and openSelected. The selected tab drives the current-folder label, the
 * ancestor list in the combo box and which controls are enabled. For that reason
 * updateEnabledItems and updateParentFolderBox are re-run after any tab is added, selected or
 * closed.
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
	/**
	 * Set while updateParentFolderBox rebuilds the combo box, so the action events fired by
	 * removeAllItems and addItem are ignored instead of being treated as the user choosing an
	 * ancestor folder.
	 */
	private boolean parentFolderBoxFreeze;

	private final JButton closeFolderButton;
	private final JButton loadImageButton;
	private final JButton refreshFolderButton;

	private final JComboBox<PathLabel> parentFolderBox;

	private final JLabel currentFolderLabel;
	private final JLabel filterDotLabel;
	private final JLabel filterLabel;

	private final JTabbedPane folderTabPanel;

	private final Mango mango;

	private final MangoTextField filterExtText;
	private final MangoTextField filterNameText;

	private final PreviewPanel previewPanel;

	private static final long serialVersionUID = 1L;

	protected static final FileSystemView FILE_SYSTEM_VIEW = FileSystemView.getFileSystemView();
	/**
	 * One filter shared by every ImageBrowser instance. Both parts start as "*", so any name
	 * matches and the extension check is off; setFilter replaces its rules in place.
	 */
	protected static final ImageFileFilter FILE_FILTER = new ImageFileFilter(ImageFileFilter.DEFAULT_FILTER, ImageFileFilter.DEFAULT_FILTER);

	public static final Dimension START_SIZE = new Dimension(550, 500);

	public static final String ACTION_ADD_FOLDER = "Add...";
	public static final String ACTION_CLOSE_FOLDER = "Close";
	public static final String ACTION_FILTER_FILES = "Filter Files";
	public static final String ACTION_LOAD_IMAGE = "Open";
	public static final String ACTION_PARENT_FOLDER_SELECTED = "Parent Folder Selected";
	public static final String ACTION_REFRESH_FOLDER = "Update";

	public static final String TITLE = "Image Browser";

	/**
	 * Used by makeNiceFolderName: names longer than 25 characters become the first 15, then "...",
	 * then the last 5, giving 23 characters.
	 */
	public static final int MAX_FOLDER_NAME_PREFIX_SIZE = 15;
	public static final int MAX_FOLDER_NAME_SIZE = 25;
	public static final int MAX_FOLDER_NAME_SUFFIX_SIZE = 5;

	/**
	 * The buttons set no action command, so Swing reports each button's text; that text equals an
	 * ACTION_ constant, which is what lets actionPerformed dispatch on it.
	 */
	public ImageBrowser(Mango mango) {
		this.mango = mango;

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 4));

		this.parentFolderBox = new JComboBox<>();
		this.parentFolderBox.setActionCommand(ImageBrowser.ACTION_PARENT_FOLDER_SELECTED);
		this.parentFolderBox.addActionListener(this);

		this.refreshFolderButton = new JButton(ImageBrowser.ACTION_REFRESH_FOLDER);
		this.refreshFolderButton.addActionListener(this);

		JButton addFolderButton = new JButton(ImageBrowser.ACTION_ADD_FOLDER);
		addFolderButton.addActionListener(this);

		this.closeFolderButton = new JButton(ImageBrowser.ACTION_CLOSE_FOLDER);
		this.closeFolderButton.addActionListener(this);

		this.loadImageButton = new JButton(ImageBrowser.ACTION_LOAD_IMAGE);
		this.loadImageButton.addActionListener(this);

		buttonPanel.add(this.refreshFolderButton);
		buttonPanel.add(Box.createHorizontalStrut(2));
		buttonPanel.add(this.closeFolderButton);
		buttonPanel.add(Box.createHorizontalStrut(2));
		buttonPanel.add(addFolderButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(this.parentFolderBox);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(this.loadImageButton);

		this.folderTabPanel = new JTabbedPane();
		this.folderTabPanel.setPreferredSize(START_SIZE);
		// Any tab switch re-runs selectFolder for the new tab, so the label, the ancestor list and
		// the enabled controls follow the visible folder.
		this.folderTabPanel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				selectFolder(getSelectedFolder(), true);
			}
		});

		this.previewPanel = new PreviewPanel();

		this.currentFolderLabel = new JLabel();

		JPanel currentFolderPanel = new JPanel();
		currentFolderPanel.setLayout(new BoxLayout(currentFolderPanel, BoxLayout.X_AXIS));
		currentFolderPanel.add(this.currentFolderLabel);
		currentFolderPanel.add(Box.createHorizontalGlue());
		// The label may shrink to zero or grow without limit, so a long path does not force the
		// window wider.
		this.currentFolderLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		this.currentFolderLabel.setMinimumSize(new Dimension(0, 0));

		JPanel currentFolderPanelY = new JPanel();
		currentFolderPanelY.setLayout(new BoxLayout(currentFolderPanelY, BoxLayout.Y_AXIS));
		currentFolderPanelY.add(Box.createVerticalGlue());
		currentFolderPanelY.add(currentFolderPanel);

		this.filterLabel = new JLabel("File Filter:");

		this.filterDotLabel = new JLabel(".");

		this.filterNameText = new MangoTextField(ImageFileFilter.DEFAULT_FILTER, 6);
		this.filterNameText.setActionCommand(ImageBrowser.ACTION_FILTER_FILES);
		this.filterNameText.addActionListener(this);
		// Pinning each field to its preferred size stops BoxLayout from stretching it across the
		// bottom row.
		this.filterNameText.setMaximumSize(this.filterNameText.getPreferredSize());
		this.filterNameText.setMinimumSize(this.filterNameText.getPreferredSize());

		this.filterExtText = new MangoTextField(ImageFileFilter.DEFAULT_FILTER, 2);
		this.filterExtText.setActionCommand(ImageBrowser.ACTION_FILTER_FILES);
		this.filterExtText.addActionListener(this);
		this.filterExtText.setMaximumSize(this.filterExtText.getPreferredSize());
		this.filterExtText.setMinimumSize(this.filterExtText.getPreferredSize());

		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
		filterPanel.add(Box.createHorizontalGlue());
		filterPanel.add(this.filterLabel);
		filterPanel.add(Box.createHorizontalStrut(6));
		filterPanel.add(this.filterNameText);
		filterPanel.add(this.filterDotLabel);
		filterPanel.add(this.filterExtText);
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
		mainPanel.add(this.folderTabPanel, BorderLayout.CENTER);
		mainPanel.add(this.previewPanel, BorderLayout.EAST);
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);

		getContentPane().add(mainPanel, BorderLayout.CENTER);

		setTitle(ImageBrowser.TITLE);
		setIconImage(MangoStyle.ICON_APP.getImage());
		pack();
		setLocation(DisplayUtils.getCenterDialogLocation(Mango.getInstance().getToolBox(), getSize()));
		// Hiding rather than disposing keeps the open tabs alive for the next toggleVisible.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();

		if(command.equals(ImageBrowser.ACTION_ADD_FOLDER)) {
			// addFolder ignores a null or nonexistent directory, so nothing is added if the
			// chooser gives no usable folder.
			addFolder(selectFolder());
		} else if(command.equals(ImageBrowser.ACTION_PARENT_FOLDER_SELECTED)) {
			// Skipped while the box is being rebuilt. Otherwise the chosen ancestor becomes the
			// new root of the current tab, and an entry with a null file leaves it unchanged.
			if(!this.parentFolderBoxFreeze) {
				PathLabel pathLabel = (PathLabel) this.parentFolderBox.getSelectedItem();
				File pathLabelDir = pathLabel.getFile();

				if(pathLabelDir != null) {
					updateCurrentFolder(pathLabelDir, false);
				}
			}
		} else if(command.equals(ImageBrowser.ACTION_REFRESH_FOLDER)) {
			// The button is disabled by updateEnabledItems when no tab exists, so a folder is
			// selected here.
			ImageFolder folder = getSelectedFolder();
			folder.refreshFolder();
			this.previewPanel.clearPreview();
		} else if(command.equals(ImageBrowser.ACTION_CLOSE_FOLDER)) {
			closeCurrentFolder();
		} else if(command.equals(ImageBrowser.ACTION_FILTER_FILES)) {
			String filterName = this.filterNameText.getText();

			// An empty field is reset to "*". For the extension, "*" is stripped to an empty
			// string, which turns the extension check off.
			if(filterName.length() == 0) {
				this.filterNameText.setText(ImageFileFilter.DEFAULT_FILTER);
				filterName = this.filterNameText.getText();
			}

			String filterExt = this.filterExtText.getText();

			if(filterExt.length() == 0) {
				this.filterExtText.setText(ImageFileFilter.DEFAULT_FILTER);
				filterExt = this.filterExtText.getText();
			}

			ImageBrowser.FILE_FILTER.setFilter(filterName, filterExt);

			// A null directory keeps the tab's root and only refreshes it under the new shared
			// filter.
			updateCurrentFolder(null, false);
		} else if(command.equals(ImageBrowser.ACTION_LOAD_IMAGE)) {
			openSelected();
		}
	}

	public boolean addFolder() {
		return addFolder(getDefaultFolder());
	}

	public boolean addFolder(File dir) {
		boolean success = false;
		if(dir != null && dir.exists()) {
			ImageFolder imageFolder = new ImageFolder(dir, this);
			this.folderTabPanel.addTab(makeNiceFolderName(ImageBrowser.FILE_SYSTEM_VIEW.getSystemDisplayName(dir)), imageFolder);
			selectFolder(imageFolder, true);

			success = true;
		}

		updateEnabledItems();

		return success;
	}

	/**
	 * Returns the root directory of each tab, in tab order.
	 */
	public File[] getAllFolders() {
		int count = this.folderTabPanel.getTabCount();
		File[] files = new File[count];

		for(int ctr = 0; ctr < count; ctr++) {
			files[ctr] = ((ImageFolder) this.folderTabPanel.getComponentAt(ctr)).getParentDir();
		}

		return files;
	}

	@Override
	public void openSelected() {
		TreeSet<LoadItem> loadSet = new TreeSet<>(new StringComparator());

		ImageFolder folder = getSelectedFolder();
		TreePath[] selectedPaths = folder.getTree().getSelectionPaths();

		if(selectedPaths != null) {
			for(TreePath selectedPath : selectedPaths) {
				FileNode node = (FileNode) selectedPath.getLastPathComponent();

				if(node.getHeaderInfo() != null) {
					LoadItem li = new LoadItem(node.getFile());
					loadSet.add(li);
				} else {
					folder.getTree().expandPath(selectedPath);
				}
			}
		}

		if(loadSet.size() > 0) {
			this.mango.addToLoadSet(loadSet);
		}
	}

	public void toggleVisible() {
		setVisible(!Mango.getInstance().getImageBrowser().isVisible());
	}

	@Override
	public void updateCurrentFolder(File dir, boolean doBlur) {
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			@Override
			public void run() {
				ImageFolder folder = getSelectedFolder();
				if(dir != null) {
					folder.setParentDir(dir);
				}
				folder.refreshFolder();

				updateParentFolderBox();

				ImageBrowser.this.currentFolderLabel.setText(folder.getParentDir().toString());
				ImageBrowser.this.folderTabPanel.setTitleAt(ImageBrowser.this.folderTabPanel.indexOfComponent(folder), makeNiceFolderName(ImageBrowser.FILE_SYSTEM_VIEW.getSystemDisplayName(folder.getParentDir())));

				if(doBlur)
				{
					doBlur();
				}
			}
		});
	}

	/**
	 * Picks the tab that should show the given file, refreshes it and returns focus to the viewer.
	 * For example, with roots /data and /data/mri, a file /data/mri/a.nii selects the /data/mri
	 * tab, because its path has more components. A null file only refreshes the selected tab and
	 * clears the preview.
	 */
	public void updateImageFolder(File file, boolean requestFocus) {
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			@Override
			public void run() {
				if(file != null) {
					File parentFolder = file.getParentFile();
					int count = ImageBrowser.this.folderTabPanel.getTabCount();
					ImageFolder deepest = null;
					int deepestIndex = -1;

					// A folder with the file's parent expanded wins outright; otherwise the deepest containing root is used
					folderLoop:
					for(int ctr = 0; ctr < count; ctr++) {
						ImageFolder folder = (ImageFolder) ImageBrowser.this.folderTabPanel.getComponentAt(ctr);
						File parentDir = folder.getParentDir();

						File[] expandedFolders = folder.getExpandedSubFolders();

						for(File dir : expandedFolders) {
							if(dir.equals(parentFolder)) {
								deepest = folder;
								// The labelled break stops scanning the remaining tabs once an
								// expanded match is found.
								break folderLoop;
							}
						}

						if(FileUtilities.containsFile(parentDir, file)) {
							int index = FileUtilities.getPathComponents(parentDir).length;

							// The comparison is strict, so when two roots have equal depth the
							// earlier tab wins.
							if(index > deepestIndex) {
								deepestIndex = index;
								deepest = folder;
							}
						}
					}

					if(deepest != null) {
						selectFolder(deepest, requestFocus);
						deepest.refreshFolder();
						updateParentFolderBox();
						ImageBrowser.this.currentFolderLabel.setText(deepest.getParentDir().toString());
						ImageBrowser.this.folderTabPanel.setTitleAt(ImageBrowser.this.folderTabPanel.indexOfComponent(deepest), makeNiceFolderName(ImageBrowser.FILE_SYSTEM_VIEW.getSystemDisplayName(deepest.getParentDir())));
					}

					// Runs whether or not a tab matched.
					doBlur();
				} else {
					ImageFolder folder = getSelectedFolder();
					folder.refreshFolder();

					ImageBrowser.this.previewPanel.clearPreview();
				}
			}
		});
	}

	@Override
	public void valueChanged(TreeSelectionEvent tse) {
		FileNode node = (FileNode) getSelectedFolder().getTree().getLastSelectedPathComponent();

		if(node != null) {
			File file = node.getFile();
			HeaderInfo header = node.getHeaderInfo();
			SurfaceInfo surface = node.getSurfaceInfo();

			if(header != null) {
				this.previewPanel.updatePreview(node, file, header);
			} else if(surface != null) {
				this.previewPanel.updatePreview(node, file, surface);
			} else {
				this.previewPanel.clearPreview();
			}

			this.currentFolderLabel.setText(file.toString());
		}
	}

	private void closeCurrentFolder() {
		// Removing the tab relies on the tab change listener to refresh the label, the combo box
		// and the enabled controls for whichever tab becomes selected.
		this.folderTabPanel.remove(getSelectedFolder());
		this.previewPanel.clearPreview();
	}

	private void doBlur() {
		// Give focus back to the frame of the current image viewer
		JFrame currentViewerFrame = Mango.getInstance().getCurrentViewerFrame();

		if(currentViewerFrame != null) {
			currentViewerFrame.requestFocus();
		}
	}

	private File getDefaultFolder() {
		return new File(Platform.getHomeDirectory());
	}

	/**
	 * Returns null when no tabs are open; callers either check for this or run only while controls
	 * are enabled.
	 */
	private ImageFolder getSelectedFolder() {
		Component comp = this.folderTabPanel.getSelectedComponent();
		if(comp != null) {
			return (ImageFolder) comp;
		} else {
			return null;
		}
	}

	/**
	 * For example, a 30-character name keeps characters 0 to 14, then "...", then characters 25 to
	 * 29.
	 */
	private String makeNiceFolderName(String name) {
		if(name.length() > ImageBrowser.MAX_FOLDER_NAME_SIZE) {
			String prefix = name.substring(0, ImageBrowser.MAX_FOLDER_NAME_PREFIX_SIZE);
			String suffix = name.substring(name.length() - ImageBrowser.MAX_FOLDER_NAME_SUFFIX_SIZE);
			return prefix + "..." + suffix;
		} else {
			return name;
		}
	}

	private File selectFolder() {
		String directory = this.mango.getLoadFileDirectory();
		// The chooser starts at Mango's last load directory.
		return OpenFileDialog.showOpenFolderChooser(Mango.getInstance().getToolBox(), directory);
	}

	private void selectFolder(ImageFolder imageFolder, boolean requestFocus) {
		if(imageFolder != null) {
			this.folderTabPanel.setSelectedComponent(imageFolder);
			this.currentFolderLabel.setText(imageFolder.getParentDir().toString());
			// Made focusable first so that the following requestFocus can take effect.
			imageFolder.getTree().setFocusable(true);
			if(requestFocus) {
				imageFolder.getTree().requestFocus();
			}
			updateParentFolderBox();
		}
		updateEnabledItems();
	}

	private void updateEnabledItems() {
		ImageFolder folder = getSelectedFolder();

		// With no tab open, every control that acts on a folder is disabled and the label is
		// cleared.
		if(folder == null) {
			this.currentFolderLabel.setText("");
			this.parentFolderBox.setEnabled(false);
			this.refreshFolderButton.setEnabled(false);
			this.closeFolderButton.setEnabled(false);
			this.loadImageButton.setEnabled(false);
			this.filterNameText.setEnabled(false);
			this.filterExtText.setEnabled(false);
			this.filterLabel.setEnabled(false);
			this.filterDotLabel.setEnabled(false);
		} else {
			this.parentFolderBox.setEnabled(true);
			this.refreshFolderButton.setEnabled(true);
			this.closeFolderButton.setEnabled(true);
			this.loadImageButton.setEnabled(true);
			this.filterNameText.setEnabled(true);
			this.filterExtText.setEnabled(true);
			this.filterLabel.setEnabled(true);
			this.filterDotLabel.setEnabled(true);
		}

		updateParentFolderBox();
	}

	/**
	 * Rebuilds the list as a blank first entry followed by each ancestor of the root, nearest
	 * first. For example, root /home/user/pics yields the blank entry, /home/user, /home and /;
	 * the root itself is not listed.
	 */
	private void updateParentFolderBox() {
		this.parentFolderBoxFreeze = true;
		this.parentFolderBox.removeAllItems();

		this.parentFolderBox.addItem(new PathLabel());

		ImageFolder imageFolder = getSelectedFolder();
		if(imageFolder != null) {
			File file = imageFolder.getParentDir();

			while(file.getParentFile() != null) {
				file = file.getParentFile();
				this.parentFolderBox.addItem(new PathLabel(file, ImageBrowser.FILE_SYSTEM_VIEW.getSystemDisplayName(file)));
			}
		}

		this.parentFolderBoxFreeze = false;
	}
}
