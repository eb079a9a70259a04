package edu.garsalio.ric.mango.dialogs.imagebrowser;

import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.datatransfer.Transferable;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * One tab of the image browser: a tree of the images and subfolders under a root folder. Folders
 * are scanned for images in the background, the first time they are opened; meanwhile a folder is
 * labelled "Scanning...". Double-clicking a folder makes it the root, Backspace goes up to the
 * parent of the root, and double-clicking an image or pressing Enter opens the selected images.
 * Selected rows can be dragged onto a viewer.
 */
public class ImageFolder extends JScrollPane {
	private File parentDir;
	/**
	 * Counts refreshes, so that a scan that finishes after a newer refresh began is dropped.
	 */
	private int refreshCount;

	private final FolderTreeModel model;
	private final ImageFolderListener listener;
	private final JTree tree;

	private static final long serialVersionUID = 1L;

	public ImageFolder(File dir, ImageFolderListener listener) {
		this.parentDir = dir;
		this.listener = listener;

		model = new FolderTreeModel();

		tree = new JTree(model);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new FileTreeRenderer());
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		// Double-clicks open images and enter folders instead of expanding them; the handles still
		// expand folders.
		tree.setToggleClickCount(0);
		tree.addTreeSelectionListener(listener);
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent tee) throws ExpandVetoException {
				TreePath path = tee.getPath();
				FileNode node = (FileNode) path.getLastPathComponent();

				// A folder opens only once its children are read. Until then the expansion is
				// refused and the folder is expanded again when the scan is done.
				if (!node.isChildrenLoaded()) {
					scanFolder(path);
					throw new ExpandVetoException(tee);
				}
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent tee) {
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				if (me.getClickCount() == 2) {
					TreePath path = tree.getPathForLocation(me.getX(), me.getY());

					if (path != null) {
						FileNode node = (FileNode) path.getLastPathComponent();

						if (node.isDirectory()) {
							ImageFolder.this.listener.updateCurrentFolder(node.getFile(), false);
						} else {
							ImageFolder.this.listener.openSelected();
						}
					}
				}
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					ImageFolder.this.listener.openSelected();
				} else if (ke.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					File upDir = parentDir.getParentFile();

					if (upDir != null) {
						ImageFolder.this.listener.updateCurrentFolder(upDir, false);
					}
				}
			}
		});

		tree.setDragEnabled(true);
		tree.setTransferHandler(new TransferHandler() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getSourceActions(JComponent comp) {
				return COPY;
			}

			@Override
			protected Transferable createTransferable(JComponent comp) {
				TreePath[] paths = tree.getSelectionPaths();

				if (paths == null) {
					return null;
				}

				FileNode[] nodes = new FileNode[paths.length];
				for (int ctr = 0; ctr < paths.length; ctr++) {
					nodes[ctr] = (FileNode) paths[ctr].getLastPathComponent();
				}

				return new NodesTransferable(nodes);
			}
		});

		setViewportView(tree);

		refreshFolder();
	}

	/**
	 * Folders whose contents are showing, the root included. Empty while the first scan of the root
	 * is still running.
	 */
	public File[] getExpandedSubFolders() {
		List<File> dirs = new ArrayList<>();
		FileNode root = (FileNode) model.getRoot();

		if (root != null) {
			Enumeration<TreePath> expanded = tree.getExpandedDescendants(new TreePath(root));

			if (expanded != null) {
				while (expanded.hasMoreElements()) {
					dirs.add(((FileNode) expanded.nextElement().getLastPathComponent()).getFile());
				}
			}
		}

		return dirs.toArray(new File[dirs.size()]);
	}

	public File getParentDir() {
		return parentDir;
	}

	public JTree getTree() {
		return tree;
	}

	/**
	 * Reads the root folder again in the background, with the folder filter as it is now. The
	 * folders that were open and are still found under the root are read again and reopened.
	 */
	public void refreshFolder() {
		final int refresh = ++refreshCount;
		final FileNode root = new FileNode(parentDir);
		final File[] expandedDirs = getExpandedSubFolders();

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				root.loadImages();

				final List<TreePath> paths = new ArrayList<>();
				for (File dir : expandedDirs) {
					TreePath path = loadPath(root, dir);

					if (path != null) {
						paths.add(path);
					}
				}

				SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
					@Override
					public void run() {
						if (refresh == refreshCount) {
							model.setRoot(root);

							for (TreePath path : paths) {
								tree.expandPath(path);
							}
						}
					}
				});
			}
		}, "Image Browser Scan");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Takes effect at the next refreshFolder.
	 */
	public void setParentDir(File dir) {
		parentDir = dir;
	}

	/**
	 * Reads each folder on the way from the root down to dir and returns the tree path to dir,
	 * or null when dir is not under the root or has gone. Runs on the scanning thread, before the
	 * nodes are shown.
	 */
	private static TreePath loadPath(FileNode root, File dir) {
		File rootDir = root.getFile();

		if (dir.equals(rootDir)) {
			return null;
		}

		if (!FileUtilities.containsFile(rootDir, dir)) {
			return null;
		}

		// The folders between the root and dir, nearest the root first.
		List<File> chain = new ArrayList<>();
		for (File file = dir; file != null && !file.equals(rootDir); file = file.getParentFile()) {
			chain.add(0, file);
		}

		TreePath path = new TreePath(root);
		FileNode node = root;

		for (File file : chain) {
			FileNode child = null;
			int count = node.getChildCount();

			for (int ctr = 0; ctr < count; ctr++) {
				FileNode candidate = (FileNode) node.getChildAt(ctr);

				if (candidate.isDirectory() && candidate.getFile().equals(file)) {
					child = candidate;
					break;
				}
			}

			if (child == null) {
				return null;
			}

			child.loadImages();
			path = path.pathByAddingChild(child);
			node = child;
		}

		return path;
	}

	/**
	 * Reads the children of the folder at the end of path in the background, showing "Scanning..."
	 * meanwhile, then opens it. A folder already being scanned is left alone.
	 */
	private void scanFolder(final TreePath path) {
		final FileNode node = (FileNode) path.getLastPathComponent();

		if (node.isScanning()) {
			return;
		}

		node.setScanning(true);
		model.pathChanged(path);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				node.loadImages();

				SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
					@Override
					public void run() {
						node.setScanning(false);
						model.pathStructureChanged(path);
						tree.expandPath(path);
					}
				});
			}
		}, "Image Browser Scan");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * A tree model that reports changes by tree path. FileNode builds a new parent node on each
	 * getParent call, so the paths DefaultTreeModel would find by following parents do not lead
	 * back to this tree's root.
	 */
	private static class FolderTreeModel extends DefaultTreeModel {
		private static final long serialVersionUID = 1L;

		FolderTreeModel() {
			super(null);
		}

		/**
		 * Repaints the row at the end of path, for example when its label changes.
		 */
		void pathChanged(TreePath path) {
			TreePath parentPath = path.getParentPath();
			Object node = path.getLastPathComponent();

			if (parentPath == null) {
				fireTreeNodesChanged(this, path.getPath(), null, null);
			} else {
				int index = getIndexOfChild(parentPath.getLastPathComponent(), node);

				if (index != -1) {
					fireTreeNodesChanged(this, parentPath.getPath(), new int[] { index }, new Object[] { node });
				}
			}
		}

		/**
		 * Tells the tree that the children of the node at the end of path have changed.
		 */
		void pathStructureChanged(TreePath path) {
			fireTreeStructureChanged(this, path.getPath(), null, null);
		}
	}
}
