/*
 * Shows one volume's header text for the viewer's current slice and timepoint in a read-only text
 * area. A Find box highlights matches and steps through them, and an Edit button hands the
 * viewer's loaded file to the header editor. The constructor registers the panel as a slice
 * listener, so every slice change rebuilds the text through updateInfo. Find runs a Search on a
 * single-thread executor and waits on its Future. It paints every match yellow and the first match
 * past lastFound red. lastFound carries over between presses, so repeated Finds advance and then
 * wrap. The owning dialog sets hasBeenViewed and calls resetLastFound when the panel's tabs first
 * switch.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.imageinfo;

import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Volume;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.apache.commons.lang3.StringUtils;

public class HeaderPanel extends JPanel implements ActionListener, SliceListener
{
	//Text Search
	private JScrollPane scrollerFormat;
	private JTextArea messageFormat;
	private JTextField searchText;
	private final SliceViewer viewer;
	private final Volume volume;
	/**
	 * Only stored here; the dialog's tab listener reads and sets it so its reset runs once.
	 */
	private boolean hasBeenViewed;
	/**
	 * Offset of the match last marked red; -1 lets a match at offset 0 pass the start > lastFound
	 * test.
	 */
	private int lastFound = -1;
	
	private static final long serialVersionUID = 1L;
    /**
     * Alpha 128 of 255 keeps text under ordinary matches readable, while the current match uses
     * the opaque red painter below.
     */
    public static final DefaultHighlighter.DefaultHighlightPainter PAINTER_YELLOW = new DefaultHighlighter.DefaultHighlightPainter(new Color(255,255,0,128));
    public static final DefaultHighlighter.DefaultHighlightPainter PAINTER_YELLOW_CURRENT = new DefaultHighlighter.DefaultHighlightPainter(Color.RED);
    public static final Font HELP_FONT = new Font("SansSerif", Font.PLAIN, 12);
    public static final int NUM_COLS = 0;
	public static final String ACTION_FIND = "Find";
	public static final String ACTION_EDIT = "Edit...";
		

	protected HeaderPanel(SliceViewer viewer, Volume volume)
	{		
		this.viewer = viewer;
		this.volume = volume;

		// Only slice changes in the volume's native direction trigger a refresh.
		viewer.addSliceListener(this, viewer.getNativeSliceDirection());

		// createPanel must run first because updateInfo writes into messageFormat, which
		// createPanel creates.
		createPanel();
		updateInfo();
	}


	/**
	 * @param ae {@link ActionEvent}
	 * @see ActionListener#actionPerformed(ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		String command = ae.getActionCommand();

		// Pressing Enter in the search field and clicking the Find button both send this command.
		if (command.equals(ACTION_FIND)) {
			JTextArea textArea = messageFormat;
			Cursor startCursor = textArea.getCursor();
			Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
			Highlighter highlighter = textArea.getHighlighter();

			String searchStr = searchText.getText();

			// An empty search leaves the existing highlights and lastFound untouched.
			if(searchStr.length() > 0) {
				// Search lowercases both its pattern and each line, so matching ignores case.
				Search search = new Search(textArea.getDocument(), searchStr);

				textArea.setCursor(waitCursor);
				removeAllHighlights();

				ExecutorService service = Executors.newSingleThreadExecutor();
				Future<List<Integer>> offsets = service.submit(search);
				// shutdown lets the single worker thread end once the task finishes; offsets.get()
				// below blocks until the list is ready.
				service.shutdown();

				try {
					//highlight all matches (yellow)
					//highlight the next match after the last found one (red) and scroll to it,
					//wrapping around to the first match when there is none further on
					Rectangle firstRect = null;
					int firstFound = 0;
					Rectangle currentRect = null;
					
					// Offsets arrive in document order, for example 10, 40, 70 with lastFound 40:
					// first becomes 10 and current becomes 70, so lastFound is now 70. On the next
					// press nothing exceeds 70, so the else branch wraps back to 10.
					for (Integer start : offsets.get())
					{
						Rectangle rect = textArea.getUI().modelToView(textArea, start);
						
						if (firstRect == null)
						{
							firstRect = rect;
							firstFound = start;
						}

						// The currentRect check keeps only the first offset past lastFound, even
						// though lastFound itself changes inside the loop.
						if (currentRect == null && start > lastFound)
						{
							currentRect = rect;
							lastFound = start;
						}

						highlighter.addHighlight(start, start + searchStr.length(), PAINTER_YELLOW);
					}

					if (currentRect != null)
					{
						textArea.scrollRectToVisible(currentRect);
						// The red highlight is added after the yellow one over the same range.
						highlighter.addHighlight(lastFound, lastFound + searchStr.length(), PAINTER_YELLOW_CURRENT);
					}
					else if (firstRect != null)
					{
						textArea.scrollRectToVisible(firstRect);
						lastFound = firstFound;
						highlighter.addHighlight(lastFound, lastFound + searchStr.length(), PAINTER_YELLOW_CURRENT);
					}
				} catch (Exception ex) {
					AppLogger.error(ex);
				}

				textArea.setCursor(startCursor);
			}
		} else if (command.equals(ACTION_EDIT)) {
			// Opens the editor on the viewer's loaded file, whichever volume this panel shows.
			viewer.getMango().openHeaderEditor(viewer.getLoadedFile(), viewer);
		}
	}
	

	public JScrollPane getScrollPane()
	{
		return scrollerFormat;
	}
	

	public JTextArea getTextArea()
	{
		return messageFormat;
	}
	

	public void setHasBeenViewed(boolean hasBeenViewed)
	{
		this.hasBeenViewed = hasBeenViewed;
	}


	/**
	 * All arguments are ignored; the text is rebuilt from the viewer's current slice and
	 * timepoint.
	 */
	@Override
	public void sliceChanged(int slicePos, int sliceDirection, boolean isMain)
	{
		updateInfo();
	}

	
	private void createPanel()
	{
		JPanel formatPanel = new JPanel();
		formatPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		formatPanel.setBackground(Color.WHITE);
		messageFormat = new JTextArea();
		messageFormat.setLineWrap(true);
		messageFormat.setColumns(NUM_COLS);
		messageFormat.setFont(HELP_FONT);
		messageFormat.setEditable(false);
		// Uses the same 50-pixel margin that ImageInfoDialog.componentResized applies when the
		// frame changes size.
		messageFormat.setSize(ImageInfoDialog.START_SIZE.width - 50, ImageInfoDialog.START_SIZE.height - 50);

		((DefaultCaret)messageFormat.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

		formatPanel.add(messageFormat, BorderLayout.CENTER);

		scrollerFormat = new JScrollPane(formatPanel);
		scrollerFormat.getVerticalScrollBar().setUnitIncrement(ImageInfoDialog.SCROLL_INCREMENT);
		scrollerFormat.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		searchText = new JTextField("", 14);
		searchText.addActionListener(this);
		searchText.setActionCommand(ACTION_FIND);
		searchText.setMinimumSize(searchText.getPreferredSize());
		// With equal minimum and preferred heights and an unbounded maximum width, BoxLayout can
		// widen the field but not stretch it vertically.
		searchText.setMaximumSize(new Dimension(Integer.MAX_VALUE, searchText.getPreferredSize().height));
		JButton searchButton = new JButton(ACTION_FIND);

		searchButton.setActionCommand(ACTION_FIND);
		searchButton.addActionListener(this);

        JButton editButton = new JButton(ACTION_EDIT);

        editButton.setActionCommand(ACTION_EDIT);
        editButton.addActionListener(this);

		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.X_AXIS));
		searchPanel.add(Box.createHorizontalStrut(8));
		searchPanel.add(searchText);
		searchPanel.add(Box.createHorizontalStrut(2));
		searchPanel.add(searchButton);
		searchPanel.add(Box.createHorizontalStrut(2));
		searchPanel.add(editButton);
		searchPanel.add(Box.createHorizontalStrut(8));
		searchPanel.setMinimumSize(searchPanel.getPreferredSize());
		searchPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, searchPanel.getPreferredSize().height));

		// Stacks the scrolling text above the search row, with small struts between them.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(scrollerFormat);
		add(Box.createVerticalStrut(3));
		add(searchPanel);
		add(Box.createVerticalStrut(2));
	}
	
	
	private void removeAllHighlights()
	{
		messageFormat.getHighlighter().removeAllHighlights();
	}
	
	
	private void updateInfo()
	{
		int timepoint = viewer.getCurrentTimepoint();
		int slice = viewer.getCurrentSliceNativeOrder();
		// Falls back from per-slice metadata to format-wide info, then to a fixed message,
		// treating whitespace-only text as blank.
		String headerInfo = volume.getSliceMetadata(slice, timepoint);

		if (StringUtils.isBlank(headerInfo))
			headerInfo = volume.getFormatSpecificInfo();

		if (StringUtils.isBlank(headerInfo))
			headerInfo = "No header available.";

		StringBuffer sb = new StringBuffer(32);
		sb.append("File Format: ").append(volume.getLoadedHeaderType())
			.append("\n-----\n").append(headerInfo.trim()).append("\n-----\n");

		// For example: "File Format: <type>", a "-----" line, the trimmed header, then another
		// "-----" line.
		messageFormat.setText(sb.toString());
	}


	protected boolean hasBeenViewed()
	{
		return hasBeenViewed;
	}


	protected void resetLastFound()
	{
		// The next Find then marks the first match, even one at offset 0.
		lastFound = -1;
	}
}
