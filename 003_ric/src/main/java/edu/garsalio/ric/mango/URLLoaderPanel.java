/*
 * Builds a panel for choosing what to load: a text field for a typed address above a tabbed pane
 * holding one selection panel from a fresh instance of each toolbox loader. The mode given to the
 * constructor decides whether each loader supplies its image, overlay or ROI selection panel; the
 * overlay and ROI modes read the viewer's loaded file name and volume dimensions. getURL prefers
 * typed text and otherwise asks the loader behind the selected tab, and the boolean queries
 * likewise read that loader's settings.
 */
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

public class URLLoaderPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Mode values tested by the constructor; any other value leaves every selection panel null, so
	 * no tabs are added.
	 */
	public static final int MODE_IMAGE = 0;
	public static final int MODE_OVERLAY = 1;
	public static final int MODE_ROI = 2;

	public static final String MESSAGE = "Enter a URL or make a selection from below...";
	private JTabbedPane tabbedPane;
	private JTextField result;
	private JLabel label;
	/**
	 * Kept in the same order as the tabs, so a tab index maps straight to its loader.
	 */
	private Vector<ImageLoader> loaders = new Vector<ImageLoader>();
	/**
	 * True while the field shows the gray MESSAGE hint rather than user text.
	 */
	private boolean usingMessage;

	public URLLoaderPanel(Mango mango, OrthogonalViewer viewer, int mode,
			JButton loadButton) {

		result = new ListeningTextField("", 30);
		result.setMinimumSize(result.getPreferredSize());
		result.setMaximumSize(result.getPreferredSize());
		result.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent me) {
				// The first press clears the hint, turns the text black and makes the field
				// focusable; later presses leave typed text alone.
				if (usingMessage) {
					result.setText("");
					result.setForeground(Color.BLACK);
					result.setFocusable(true);
					result.requestFocus();
					usingMessage = false;
				}
			}
		});

		label = new JLabel("URL: ");
		JPanel directPanel = new JPanel();
		directPanel
				.setLayout(new BoxLayout(directPanel, BoxLayout.X_AXIS));
		directPanel.add(label);
		directPanel.add(result);

		tabbedPane = new JTabbedPane();

		Vector<ImageLoader> allLoaders = mango.getToolBox().getLoaders();
		Enumeration<ImageLoader> en = allLoaders.elements();
		while (en.hasMoreElements()) {
			ImageLoader il = en.nextElement();
			ImageLoader ilNew = null;
			try {
				// Each panel works on its own instance made by the class's no-argument
				// constructor, so selection state is held on this copy rather than on the
				// toolbox's loader.
				ilNew = il.getClass().newInstance();
			} catch (Throwable ex) {
				System.err.println("URLLoaderPanel: " + ex.getMessage());
			}
			JPanel selectionPanel = null;
			if (mode == MODE_IMAGE) {
				selectionPanel = ilNew.getImageSelectionPanel(loadButton);
			} else if (mode == MODE_OVERLAY) {
				selectionPanel = ilNew
						.getOverlaySelectionPanel(viewer.getLoadedFile()
								.getName(), viewer.getVolume()
								.getImageDimensions(), viewer.getVolume()
								.getVoxelDimensions(), loadButton);

			} else if (mode == MODE_ROI) {
				selectionPanel = ilNew.getROISelectionPanel(viewer
						.getLoadedFile().getName(), viewer.getVolume()
						.getImageDimensions(), viewer.getVolume()
						.getVoxelDimensions(), loadButton);
			}
			// Loaders that return null for this mode get no tab and are not stored, which keeps
			// tab and list indices aligned.
			if (selectionPanel != null) {
				tabbedPane.addTab(PluginManager.getPluginName(ilNew),
						selectionPanel);
				loaders.add(ilNew);
			}
		}

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(directPanel);
		// The hint is shown only when at least one tab exists; with none the field starts empty
		// and focusable.
		if (tabbedPane.getTabCount() > 0) {
			add(tabbedPane);
			result.setText(MESSAGE);
			result.setForeground(Color.GRAY);
			result.setFocusable(false);
			usingMessage = true;
		}

	}

	public void updateFocus() {
		tabbedPane.requestFocus();
	}

	public String getURL() {
		String url = null;
		// Typed text wins unless it is blank or still the hint; for example "  " falls through to
		// the selected tab's loader, and null comes back when no tab is selected.
		if (result.getText().trim().length() > 0
				&& !result.getText().equals(MESSAGE)) {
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

	public boolean isParametricOverlay() {
		// Returns false when no tab is selected; otherwise the answer comes from the selected
		// tab's loader, as in the three queries below.
		int selectedIndex = tabbedPane.getSelectedIndex();
		if (selectedIndex >= 0) {
			ImageLoader selectedLoader = loaders.get(selectedIndex);
			return selectedLoader.isParametricOverlay();
		} else {
			return false;
		}
	}

	public boolean isImportingROI() {
		int selectedIndex = tabbedPane.getSelectedIndex();
		if (selectedIndex >= 0) {
			ImageLoader selectedLoader = loaders.get(selectedIndex);
			return selectedLoader.isImportingROI();
		} else {
			return false;
		}
	}

	public boolean isImportingInWorldSpace() {
		int selectedIndex = tabbedPane.getSelectedIndex();
		if (selectedIndex >= 0) {
			ImageLoader selectedLoader = loaders.get(selectedIndex);
			return selectedLoader.isImportingInWorldSpace();
		} else {
			return false;
		}
	}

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
