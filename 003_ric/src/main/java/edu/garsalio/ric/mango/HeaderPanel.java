package edu.garsalio.ric.mango;

import edu.garsalio.ric.dicom.DCMTK;
import edu.garsalio.ric.dicom.DicomFolderObj;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.Volume;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.Segment;

public class HeaderPanel extends JPanel implements ActionListener,
		KeyListener, SliceListener {
	private MangoExecutive mango = null;
	private MangoSliceViewer viewer = null;
	private Volume volume = null;
	private DicomFolderObj folder = null;

	private JTextArea messageFormat;
	private JScrollPane scrollerFormat;
	private JTextField searchText;
	private JButton searchButton;
	private JButton nextButton;

	private int lastFound = -1;
	private int currentSlice;
	private boolean isDICOMFolder;
	private boolean hasBeenViewed;

	public static final Font HELP_FONT = new Font("SansSerif", Font.PLAIN, 12);
	public static final int NUM_COLS = 0;

	public static final DefaultHighlighter.DefaultHighlightPainter yellowPainter = new DefaultHighlighter.DefaultHighlightPainter(
			new Color(255, 255, 0, 128));
	public static final DefaultHighlighter.DefaultHighlightPainter yellowPainterCurrent = new DefaultHighlighter.DefaultHighlightPainter(
			Color.RED);

	private static final long serialVersionUID = 1L;

	public HeaderPanel(MangoExecutive mango, DicomFolderObj folder) {
		this.mango = mango;
		this.folder = folder;
		// This flag must be set before createPanel, which reads volume only when it is false.
		// volume is null in this constructor.
		isDICOMFolder = true;
		createPanel();
		updateInfo();
		showGUI();
	}

	public HeaderPanel(MangoSliceViewer viewer, Volume volume) {
		this.viewer = viewer;
		this.volume = volume;
		isDICOMFolder = false;
		if (volume.isDICOM()) {
			// Only DICOM volumes listen for slice changes, so only their header text follows the
			// viewer.
			viewer.addSliceListener(this, viewer.getNativeSliceDirection());
		}
		createPanel();
		updateCurrentSlice();
		updateInfo();
	}

	private void updateCurrentSlice() {
		if (volume.isMosaicOrientation()) {
			// In mosaic orientation the index is the timepoint alone, and the slice position is
			// not used.
			currentSlice = viewer.getVolume().getCurrentTimepoint();
		} else {
			if (viewer.sliceOrderingIsForwardOrientation()) {
				// Forward ordering counts slices timepoint after timepoint. With 40 slices, slice
				// 5 of timepoint 2 gives 5 + 2 * 40 = 85.
				currentSlice = viewer.getSliceNumberInSliceDirection()
						+ (viewer.getVolume().getCurrentTimepoint() * viewer
								.getVolume().getNumSlices());
			} else {
				// Reverse slice ordering counts slices from the far end within each timepoint.
				// With 40 slices, slice 0 of timepoint 2 gives (40 - 0 - 1) + 2 * 40 = 119.
				currentSlice = (viewer.getVolume().getNumSlices()
						- viewer.getSliceNumberInSliceDirection() - 1)
						+ (viewer.getVolume().getCurrentTimepoint() * viewer
								.getVolume().getNumSlices());
			}
		}
	}

	private void createPanel() {
		// Create text area for displaying image format information
		JPanel formatPanel = new JPanel();
		formatPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		formatPanel.setBackground(Color.WHITE);

		messageFormat = new JTextArea();
		messageFormat.setLineWrap(true);
		messageFormat.setColumns(NUM_COLS);
		messageFormat.setFont(HELP_FONT);
		messageFormat.setEditable(false);
		// NUM_COLS is 0, so the wrapping width comes from this size and from the resize listeners.
		// The caret below never updates, so setText leaves the scroll position alone; only Find
		// and the explicit scroll resets move it.
		messageFormat.setSize(ImageInfoDialog.START_SIZE.width - 50, ImageInfoDialog.START_SIZE.height - 50);
		((DefaultCaret) messageFormat.getCaret())
				.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

		formatPanel.add(messageFormat, BorderLayout.CENTER);
		// Create Scroll Pane to allow screens with higer resolution to see all
		// text
		scrollerFormat = new JScrollPane(formatPanel);
		scrollerFormat.getVerticalScrollBar().setUnitIncrement(ImageInfoDialog.SCROLL_INCREMENT);
		scrollerFormat
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// Create buttons for search text functionality
		searchText = new JTextField("", 14);
		searchText.addActionListener(this);
		searchText.setActionCommand("Find");
		// A fixed height with unlimited width lets BoxLayout stretch the field sideways only.
		searchText.setMinimumSize(searchText.getPreferredSize());
		searchText.setMaximumSize(new Dimension(Integer.MAX_VALUE, searchText
				.getPreferredSize().height));

		searchButton = new JButton("Find");
		searchButton.setActionCommand("Find");
		searchButton.addActionListener(this);

		nextButton = new JButton("Next File");
		nextButton.setActionCommand("Next");
		nextButton.addActionListener(this);

		// Create separate panel to hold buttons for allow horizontal layout
		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.X_AXIS));
		searchPanel.add(Box.createHorizontalStrut(8));
		searchPanel.add(searchText);
		searchPanel.add(Box.createHorizontalStrut(2));
		searchPanel.add(searchButton);
		// The short-circuit on isDICOMFolder keeps volume, which is null for a folder, from being
		// read. The Next File button is added only for folders and DICOM volumes.
		if (isDICOMFolder || volume.isDICOM()) {
			searchPanel.add(Box.createHorizontalStrut(8));
			searchPanel.add(nextButton);
		}
		searchPanel.add(Box.createHorizontalStrut(8));

		searchPanel.setMinimumSize(searchPanel.getPreferredSize());
		searchPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, searchPanel
				.getPreferredSize().height));

		// Add all information to main panel for vertical layout
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(scrollerFormat);
		add(Box.createVerticalStrut(3));
		add(searchPanel);
		add(Box.createVerticalStrut(2));
	}

	/**
	 * Removes all current highlights
	 */
	private void removeAllHighlights() {
		Highlighter highlighter = messageFormat.getHighlighter();
		highlighter.removeAllHighlights();
	}

	/**
	 * Handles actions from buttons on this panel
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if (command.equals("Find")) {
			// Change cursor to the 'wait' cursor
			JTextArea textArea = messageFormat;

			Cursor startCursor = textArea.getCursor();
			Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
			Highlighter highlighter = textArea.getHighlighter();

			String searchStr = searchText.getText();
			// An empty search string does nothing, and the old highlights stay in place.
			if (searchStr.length() > 0) {
				// Created callable task to search for text
				Search search = new Search(textArea.getDocument(), searchStr);

				textArea.setCursor(waitCursor);

				// Remove all old highlights
				removeAllHighlights();

				// get() below blocks until the search finishes, so this handler waits for it.
				// Highlights are added on this thread after it returns.
				ExecutorService service = Executors.newSingleThreadExecutor();
				Future<List<Integer>> offsets = service.submit(search);
				service.shutdown();

				try {
					// Get all search results
					Rectangle firstRect = null;
					int firstFound = 0;
					Rectangle currentRect = null;
					// Any failure here, including one inside the search, skips the remaining
					// highlights. The cursor is still restored below.
					for (Integer start : offsets.get()) {
						Rectangle rect = textArea.getUI().modelToView(textArea,
								start);
						// Used to keep track of the first result in case no
						// result follows the last one found
						if (firstRect == null) {
							firstRect = rect;
							firstFound = start;
						}

						// Only a match strictly after lastFound becomes current, so repeated Find
						// steps forward through the matches. lastFound keeps its value between
						// searches until resetLastFound sets it back to -1.
						if (currentRect == null && start > lastFound) {
							currentRect = rect;
							lastFound = start;
						}

						// Every match gets the translucent yellow highlight. The current one also
						// gets a red highlight on top.
						highlighter.addHighlight(start, start
								+ searchStr.length(), yellowPainter);
					}

					// A result follows the last one found: scroll to it
					if (currentRect != null) {
						textArea.scrollRectToVisible(currentRect);

						highlighter.addHighlight(lastFound, lastFound
								+ searchStr.length(), yellowPainterCurrent);
					} else if (firstRect != null) {
						// No result follows the last one found: wrap around
						// to the first result
						textArea.scrollRectToVisible(firstRect);

						lastFound = firstFound;

						highlighter.addHighlight(lastFound, lastFound
								+ searchStr.length(), yellowPainterCurrent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				textArea.setCursor(startCursor);
			}
		} else if (command.equals("Next")) {
			// In every branch the position wraps back to the first slice or file after the last
			// one. With 40 slices, 39 becomes 0.
			if (Header.forceNonNativeRead && !isDICOMFolder) {
				currentSlice++;
				currentSlice %= volume.getNumSlices();
			} else {
				if (isDICOMFolder) {
					currentSlice++;
					currentSlice %= folder.getFiles().size();
				} else {
					// If incrementSlice returns false, the viewer is sent back to slice 0.
					// updateInfo then recomputes currentSlice from the viewer.
					if (!viewer.incrementSlice(viewer.getNativeSliceDirection())) {
						viewer.setOriginalSliceNumber(0);
					}
				}
			}
			updateInfo();
		}
	}

	/**
	 * Loads the header information of the current slice into the text area
	 */
	private void updateInfo() {
		if (Header.forceNonNativeRead && !isDICOMFolder) {
			// This branch uses currentSlice as stored, without recomputing it from the viewer.
			messageFormat.setText(volume.getFormatSpecificInfo(currentSlice)
					+ "\n");
		} else {
			if (isDICOMFolder) {
				// DCMTK header reading is not thread safe, be careful of
				// that when modifying!!!
				synchronized (DCMTK.class) {
				messageFormat.setText(DCMTK.readHeaderInfo((File) folder
						.getFiles().get(currentSlice))
						+ "\n");
				}
			} else {
				// The index is recomputed here because the viewer's slice or timepoint may have
				// moved since the last update.
				updateCurrentSlice();
				messageFormat.setText(volume.getFormatSpecificInfo(currentSlice)
						+ "\n");
			}
		}
	}

	/**
	* Callable that searches through a document to find a string
	*/
	private static class Search implements Callable<List<Integer>> {
		private Document document;
		List<Integer> dataOffsets;
		String searchString;

		/**
		 * Constructor
		 */
		public Search(Document document, String searchString) {
			this.document = document;
			// The search string and each line are both lowercased, so matching ignores case.
			this.searchString = searchString.toLowerCase();
		}

		/**
		 * Performs the search and places the resulting offsets in an integer
		 * list dataOffsets
		 */
		public List<Integer> call() throws Exception {
			// dataOffsets is rebuilt on every call, so each call returns a new list of document
			// offsets in ascending order.
			search();
			return dataOffsets;
		}

		/**
		 * Searches through the offsets of the document to find the data
		 */
		private void search() {
			List<Integer> lineOffsets = new ArrayList<Integer>();
			dataOffsets = new ArrayList<Integer>();
			Element element = document.getDefaultRootElement();
			int elementCount = element.getElementCount();
			// Gets all line offsets within the document
			for (int i = 0; i < elementCount; i++) {
				lineOffsets.add(element.getElement(i).getStartOffset());
			}

			// The final end offset lets line i span lineOffsets[i] to lineOffsets[i + 1]. Starts
			// 0, 10 and 25 with end 31 give three lines.
			lineOffsets.add(element.getElement(
					element.getElementCount() - 1).getEndOffset());
			int count = 0;
			while (count < (lineOffsets.size() - 1)) {

				int lsOffset = lineOffsets.get(count);
				int leOffset = lineOffsets.get(++count);

				Segment seg = new Segment();
				try {
					document.getText(lsOffset, leOffset - lsOffset, seg);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
				// Each line is searched on its own, so a match never spans a line break. After a
				// match the search resumes past its end, so matches never overlap: "aa" in "aaa"
				// is found once, at 0. If getText fails, the segment stays empty and the line
				// yields no matches.
				String line = seg.toString().toLowerCase();
				// Searches for all data which may match the users data on this
				// line of text
				for (int mark = 0; (mark = line.indexOf(searchString, mark)) > -1; mark += searchString
						.length()) {
					// If a match is found adds the start offset to dataOffsets
					// which will be highlighted
					dataOffsets.add(lsOffset + mark);
				}
			}
		}
	}

	/**
	 * Updates currentSlice.
	 */

	public void setCurrentSlice(int val) {
		this.currentSlice = val;
	}

	/**
	 * Resets the last found data offset to -1, before any match
	 */
	public void resetLastFound() {
		lastFound = -1;
	}

	public JScrollPane getScrollPane() {
		return scrollerFormat;
	}

	public JTextArea getTextArea() {
		return messageFormat;
	}

	/**
	 * Creates frame to display header information
	 */
	private void showGUI() {
		JFrame frame = new JFrame();
		frame.setSize(ImageInfoDialog.START_SIZE);
		messageFormat.setSize(getSize().width - ImageInfoDialog.INNER_PANEL_SIZE_DIFF,
				getSize().height - ImageInfoDialog.INNER_PANEL_SIZE_DIFF);
		// showGUI is called only from the folder constructor, which sets folder and mango.
		frame.setTitle("Info: " + folder.getName());
		frame.setLocation(DisplayInfo
				.getCenterDialogLocation((Component) mango.getToolBox(), frame.getSize()));
		frame.setIconImage(Constants.APP_ICON.getImage());
		frame.getContentPane().add(this, BorderLayout.CENTER);
		frame.getContentPane().setPreferredSize(new Dimension(450, 510));
		setBackground(Constants.BACKGROUND_COLOR);

		frame.addKeyListener(this);
		frame.pack();
		frame.setVisible(true);
		frame.setResizable(true);
		frame.requestFocus();
		frame.toFront();
		frame.addComponentListener(new ComponentAdapter() {
			/*
			 * This adjusts the width or height of the inner panels on the
			 * information dialog as the user changes the size of the information
			 * dialog
			 */
			public void componentResized(ComponentEvent ce) {
				if (messageFormat != null) {
					// We remove the scroll size to ensure we can see the
					// scroll bar
					messageFormat.setSize(getSize().width
							- ImageInfoDialog.INNER_PANEL_SIZE_DIFF, getSize().height
							- ImageInfoDialog.INNER_PANEL_SIZE_DIFF);
				}

				// repaints to ensure change are visible.
				repaint();
			}
		});

		// The reset is deferred to the event queue so it runs after the pending layout and text
		// updates from pack and setVisible.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				scrollerFormat.getVerticalScrollBar().setValue(0);
			}
		});
	}

	// Do nothing (standard KeyListener method definition)
	public void keyReleased(KeyEvent ke) {
	}

	// Do nothing (standard KeyListener method definition)
	public void keyTyped(KeyEvent ke) {
	}

	public void keyPressed(KeyEvent ke) {
		int keyCode = ke.getKeyCode();

		switch (keyCode) {
		case KeyEvent.VK_C:
			// META_DOWN_MASK is the Command key on macOS. Nothing is copied when there is no
			// selection.
			if ((ke.getModifiersEx() & KeyEvent.META_DOWN_MASK) != 0) {
				// Get the System Selection string using the Clipboard
				// object
				String selectedText = messageFormat.getSelectedText();
				if (selectedText != null) {
					StringSelection clipboardString = new StringSelection(
							selectedText);
					Toolkit.getDefaultToolkit().getSystemClipboard()
							.setContents(clipboardString, null);
				}
			}
			break;
		}
	}

	/**
	 * @param hasBeenViewed
	 *            the hasBeenViewed to set
	 */
	public void setHasBeenViewed(boolean hasBeenViewed) {
		this.hasBeenViewed = hasBeenViewed;
	}

	/**
	 * @return the hasBeenViewed
	 */
	public boolean hasBeenViewed() {
		return hasBeenViewed;
	}

	/**
	 * The slice arguments are ignored. updateInfo takes the position from the viewer or from the
	 * stored index.
	 */
	@Override
	public void sliceChanged(int slicePos, int sliceDirection, boolean isMain) {
		updateInfo();
	}
}
