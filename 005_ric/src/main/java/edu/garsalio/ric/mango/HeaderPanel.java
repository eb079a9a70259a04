/*
 * Shows header text for either one file of a DICOM folder or a loaded volume in a read-only,
 * line-wrapped text area, with a case-insensitive find box and, where stepping makes sense, a
 * "Next File" button. The folder constructor builds the panel, reads the first file's header
 * through DCMTK and opens its own frame; the volume constructor is embedded by ImageInfoDialog
 * and, for Series headers, registers for slice changes so each change re-runs updateInfo. Find
 * runs a Search task, highlights every match and marks the first match after lastFound in red,
 * wrapping to the first. Next advances currentSlice or the viewer and then re-reads the text.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.formats.dicom.Series;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.Segment;

/**Text panel for the info dialog
 */


public class HeaderPanel extends JPanel implements ActionListener, KeyListener, SliceListener {
	
	/**
	 * The folder constructor sets only mango and folder, and the volume constructor sets only
	 * viewer and volume, so isDICOMFolder tells which pair is non-null.
	 */
	private MangoExecutive mango;
	private MangoSliceViewer viewer;
	private Volume volume;
	private DicomFolderObj folder;
	
	
	private JTextArea messageFormat;
	private JScrollPane scrollerFormat;
	private JTextField searchText;
	private JButton searchButton, nextButton;
	/**
	 * Document offset of the match drawn in red; -1 means the next Find selects the first match in
	 * the text.
	 */
	private int lastFound=-1;
	/**
	 * In folder mode an index into folder.getFiles(); otherwise a flat index that
	 * updateCurrentSlice builds from the viewer's slice and timepoint.
	 */
	private int currentSlice;
	private final boolean isDICOMFolder;
	private boolean hasBeenViewed;
	
	
	public static final Font HELP_FONT = new Font("SansSerif",Font.PLAIN,12);
	public static final int NUM_COLS=0;
	
	/**
	 * All matches get the translucent yellow; the current match is then painted again in solid
	 * red.
	 */
	public static final DefaultHighlighter.DefaultHighlightPainter yellowPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 255, 0, 128));
	public static final DefaultHighlighter.DefaultHighlightPainter yellowPainterCurrent = new DefaultHighlighter.DefaultHighlightPainter(Color.RED);
	
	private static final long serialVersionUID = 1L;
	
	
	
	public HeaderPanel(MangoExecutive mango, DicomFolderObj folder) {
		
		this.mango=mango;
		this.folder=folder;
		isDICOMFolder=true;
		
		
		createPanel();
		
		updateInfo();
		showGUI();
		
	}
	
	/**
	 * @param viewer The MangoSliceViewer object that this HeaderPanel is for
	 * @param volume The Volume object whose header information is shown
	 */
	public HeaderPanel(MangoSliceViewer viewer, Volume volume) {
		
		this.viewer=viewer;
		this.volume=volume;
		isDICOMFolder=false;
		
		
		// Only Series headers follow the viewer's slice position; other volumes refresh only on
		// Next.
		if(volume.getReadableHeader() instanceof Series)
			viewer.addSliceListener(this,viewer.getNativeSliceDirection());
		
		
		createPanel();
		
		// Needed because updateInfo skips updateCurrentSlice when DCMTK.forceNonNativeRead is
		// set.
		updateCurrentSlice();
		
		updateInfo();
		
	}
	
	
	/**
	 * Mosaic series use the timepoint alone. Otherwise slice plus timepoint times slice count:
	 * with 20 slices, slice 3 at timepoint 2 gives 3+40=43 when ordering is forward, and
	 * (20-3-1)+40=56 when it is reversed.
	 */
	private void updateCurrentSlice() {
		
		if((volume.getReadableHeader() instanceof Series && ((Series) volume.getReadableHeader()).isMosaic())) {
			
			currentSlice=viewer.getVolume().getCurrentTimepoint();
			
		}else if(viewer.sliceOrderingIsForwardOrientation()) {
			
			currentSlice=viewer.getSliceNumberInSliceDirection()+(viewer.getVolume().getCurrentTimepoint()*viewer.getVolume().getNumSlices());
			
		}else {
			
			currentSlice=(viewer.getVolume().getNumSlices()-viewer.getSliceNumberInSliceDirection()-1)+(viewer.getVolume().getCurrentTimepoint()*viewer.getVolume().getNumSlices());
			
		}		
		
	}
	
	
	
	private void createPanel() {
		
		JPanel formatPanel=new JPanel();
		formatPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		formatPanel.setBackground(Color.WHITE);
		
		messageFormat=new JTextArea();
		messageFormat.setLineWrap(true);
		messageFormat.setColumns(NUM_COLS);
		messageFormat.setFont(HELP_FONT);
		messageFormat.setEditable(false);
		// Wrapping depends on the area's width, so it starts at the dialog's start size less the
		// margin, 400x460.
		messageFormat.setSize(ImageInfoDialog.START_SIZE.width-ImageInfoDialog.INNER_PANEL_SIZE_DIFF,ImageInfoDialog.START_SIZE.height-ImageInfoDialog.INNER_PANEL_SIZE_DIFF);
		((DefaultCaret)messageFormat.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		formatPanel.add(messageFormat, BorderLayout.CENTER);
		
		scrollerFormat=new JScrollPane(formatPanel);
		scrollerFormat.getVerticalScrollBar().setUnitIncrement(ImageInfoDialog.SCROLL_INCREMENT);
		scrollerFormat.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		searchText=new JTextField("",14);
		// Enter in the field fires the same "Find" command as the button.
		searchText.addActionListener(this);
		searchText.setActionCommand("Find");
		searchText.setMinimumSize(searchText.getPreferredSize());
		// Caps the height at the preferred height so the vertical BoxLayout gives extra space to
		// the scroll pane instead of the field.
		searchText.setMaximumSize(new Dimension(Integer.MAX_VALUE, searchText.getPreferredSize().height));
		
		searchButton=new JButton("Find");
		searchButton.setActionCommand("Find");
		searchButton.addActionListener(this);
		
		
		nextButton=new JButton("Next File");
		nextButton.setActionCommand("Next");
		nextButton.addActionListener(this);
		
		
		JPanel searchPanel=new JPanel();
		searchPanel.setLayout(new BoxLayout(searchPanel,BoxLayout.X_AXIS));
		searchPanel.add(Box.createHorizontalStrut(8));		
		searchPanel.add(searchText);
		searchPanel.add(Box.createHorizontalStrut(2));
		searchPanel.add(searchButton);
		// The isDICOMFolder test must come first: in folder mode volume is null and is never
		// dereferenced because || short-circuits.
		if(isDICOMFolder || volume.getReadableHeader() instanceof Series) {
			searchPanel.add(Box.createHorizontalStrut(8));
			searchPanel.add(nextButton);
		}
		searchPanel.add(Box.createHorizontalStrut(8));
		searchPanel.setMinimumSize(searchPanel.getPreferredSize());
		searchPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, searchPanel.getPreferredSize().height));
		
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		
		add(scrollerFormat);
		
		add(Box.createVerticalStrut(3));
		
		add(searchPanel);
		
		add(Box.createVerticalStrut(2));
		
	}
	
	
	private void removeAllHighlights() {
		
		messageFormat.getHighlighter().removeAllHighlights();
		
	}
	
	
	/**
	 * Handles "Find" from the field or button and "Next" from the Next File button.
	 */
	public void actionPerformed(ActionEvent ae) {
		
		final String command=ae.getActionCommand();
		
		if(command.equals("Find")) {
			
			final JTextArea textArea = messageFormat;
			Cursor startCursor=textArea.getCursor();
			Cursor waitCursor=new Cursor(Cursor.WAIT_CURSOR);
			
			Highlighter highlighter = textArea.getHighlighter();
			
			final String searchStr = searchText.getText();
			
			// An empty search string does nothing, leaving any earlier highlights in place.
			if(searchStr.length()>0) {
				
				Search search = new Search(textArea.getDocument(),searchStr);
				textArea.setCursor(waitCursor);
				removeAllHighlights();
				// The search runs on its own thread, but get() below blocks this thread until it
				// ends, so the wait cursor covers the whole search; shutdown only lets that thread
				// exit once the task is done.
				ExecutorService service = Executors.newSingleThreadExecutor();
				Future<List<Integer>> offsets = service.submit(search);
				service.shutdown();
				
				try {
					
					Rectangle firstRect=null;
					int firstFound=0;
					
					Rectangle currentRect=null;
					
					// Offsets arrive in ascending document order, so the first one past lastFound
					// is the next match. With matches at 10, 50, 90 and lastFound 50, 90 becomes
					// current; on the next Find none is past 90, so it wraps to 10.
					for(int start:offsets.get()) {
						
						// The match's on-screen rectangle, used to scroll it into view.
						Rectangle rect = textArea.getUI().modelToView(textArea, start);
						
						if(firstRect==null) {
							
							firstRect=rect;
							firstFound=start;
							
						}
						
						//If we are past the position of the last highlight
						if(currentRect==null && start>lastFound) {
							
							currentRect=rect;
							lastFound=start;
							
						}
						
						highlighter.addHighlight(start, start+searchStr.length(), yellowPainter);
						
					}
					
					//If we found a match in terms of position
					if(currentRect!=null) {
						
						textArea.scrollRectToVisible(currentRect);
						highlighter.addHighlight(lastFound,lastFound+searchStr.length(), yellowPainterCurrent);
						
					//Else, if we found a match at all (wrap back to beginning)
					}else if(firstRect!=null) {
						
						textArea.scrollRectToVisible(firstRect);
						lastFound=firstFound;
						highlighter.addHighlight(lastFound, lastFound+searchStr.length(), yellowPainterCurrent);
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				textArea.setCursor(startCursor);
				
			}
			
		}else if(command.equals("Next")) {

			// Folder and non-native modes step currentSlice with wraparound: with 20 files, index
			// 19 goes to 20 and then to 0.
			if(DCMTK.forceNonNativeRead && !isDICOMFolder) {
				
				currentSlice++;
				currentSlice%=volume.getNumSlices();
				
			}else if(isDICOMFolder) {
				
				currentSlice++;
				currentSlice%=folder.getFiles().size();
				
			}else {
				
				
				// Mosaics step with incrementSlice(3) only when there is more than one timepoint,
				// returning to timepoint 0 once the increment reports false; other volumes step
				// the native slice direction and return to slice 0.
				if((volume.getReadableHeader() instanceof Series && ((Series) volume.getReadableHeader()).isMosaic())) {
					
					if(volume.getNumTimepoints()>1) {
						
						if(!viewer.incrementSlice(3))
							viewer.setCurrentTimepoint(0,volume);
						
					}
					
				}else {
					
					if(!viewer.incrementSlice(viewer.getNativeSliceDirection()))
						viewer.setOriginalSliceNumber(0);
					
				}
				
			}
			
			// Re-reads the header for the new position.
			updateInfo();
			
		}
		
	}
	
	
	/**
	 * Folder mode reads the file at currentSlice through DCMTK; volume mode first refreshes
	 * currentSlice from the viewer, then shows the volume's format-specific info.
	 */
	private void updateInfo() {
		
		if(DCMTK.forceNonNativeRead && !isDICOMFolder) {
			
			messageFormat.setText(volume.getFormatSpecificInfo()+"\n");
			
		}else if(isDICOMFolder) {
			
			//Header reads through DCMTK are serialized
			synchronized(DCMTK.class) {
				// currentSlice must be a valid index into the folder's file list; Next keeps it in
				// range with the modulo.
				messageFormat.setText(DCMTK.readHeaderInfo(folder.getFiles().get(currentSlice))+"\n");
			}
			
		}else {			
			
			updateCurrentSlice();
			
			messageFormat.setText(volume.getFormatSpecificInfo()+"\n");
			
		}
		
	}
	
	
	/**
	 * Called only from the folder constructor, where mango and folder are set; the frame is titled
	 * with the folder name and centered on the toolbox.
	 */
	private void showGUI() {

		JFrame frame = new JFrame();
		frame.setSize(ImageInfoDialog.START_SIZE);
		messageFormat.setSize(getSize().width-ImageInfoDialog.INNER_PANEL_SIZE_DIFF,getSize().height-ImageInfoDialog.INNER_PANEL_SIZE_DIFF);
		frame.setTitle("Info: "+folder.getName());
		frame.setLocation(DisplayInfo.getCenterDialogLocation((Component)mango.getToolBox(),frame.getSize()));
		frame.setIconImage(Constants.APP_ICON.getImage());
		frame.getContentPane().add(this,BorderLayout.CENTER);
		frame.getContentPane().setPreferredSize(new Dimension(450,510));
		setBackground(Constants.BACKGROUND_COLOR);
		// Registered on the frame so Meta-C copies the text area's selection.
		frame.addKeyListener(this);
		frame.pack();
		frame.setVisible(true);
		frame.setResizable(true);
		frame.requestFocus();
		frame.toFront();
		
		// Keeps the text area sized to the panel less the margin so line wrapping follows the
		// window width.
		frame.addComponentListener(new ComponentAdapter() {
			
			public void componentResized(ComponentEvent ce) {
				
				if(messageFormat!=null)
					messageFormat.setSize(getSize().width-ImageInfoDialog.INNER_PANEL_SIZE_DIFF,getSize().height-ImageInfoDialog.INNER_PANEL_SIZE_DIFF);
				
				repaint();
				
			}
			
		});
		
		
		//Scroll to the top of the window (once it is created and resized)
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				
				scrollerFormat.getVerticalScrollBar().setValue(0);
				
			}
			
		});		

	}

	
	/**
	 * Copies only when Meta is held and text is selected; a null selection is skipped.
	 */
	public void keyPressed(KeyEvent ke) {
		
		int keyCode = ke.getKeyCode();
		
		switch(keyCode) {
		
		//Meta-C
		case(KeyEvent.VK_C):
			
			if((ke.getModifiersEx() & (KeyEvent.META_DOWN_MASK)) != 0) {
				
				String selectedText = messageFormat.getSelectedText();
				
				if(selectedText!=null) {
					
					StringSelection clipboardString = new StringSelection(selectedText);
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(clipboardString, null);
					
				}
				
			}
			
			break;
			
		}
		
	}
	
	
	/**
	 * Finds case-insensitively by lowercasing both the search string and each line, and returns
	 * document offsets of non-overlapping matches. Each line is searched separately, so a match
	 * never spans a line break.
	 */
	private static class Search implements Callable<List<Integer>> {
		
		private final Document document;
		List<Integer> dataOffsets;
		String searchString;
		
		/**Method for searching text for key terms
		 * 
		 * @param document
		 * @param searchString
		 */
		public Search(Document document,String searchString) {
			
			this.document=document;
			this.searchString=searchString.toLowerCase();
			
		}
		
		
		public List<Integer> call() throws Exception {
			
			search();
			return dataOffsets;
			
		}
		
		private void search() {
			
			List<Integer> lineOffsets=new ArrayList<Integer>();
			dataOffsets=new ArrayList<Integer>();
			
			Element element=document.getDefaultRootElement();
			
			for(int i=0,n=element.getElementCount();i<n;i++) {
				
				lineOffsets.add(element.getElement(i).getStartOffset());
				
			}
			
			// The last line's end offset closes the final range, giving one more boundary than
			// lines: starts 0, 12, 30 and end 45 yield ranges [0,12), [12,30) and [30,45).
			lineOffsets.add(element.getElement(element.getElementCount()-1).getEndOffset());
			
			
			for(int i=0;i<lineOffsets.size()-1;i++) {
				
				int lsOffset=lineOffsets.get(i);
				int leOffset=lineOffsets.get(i+1);
				
				Segment seg=new Segment();
				
				try {
					
					// If this fails, the Segment stays empty and the line yields no matches.
					document.getText(lsOffset,leOffset-lsOffset,seg);
					
				} catch (BadLocationException e) {
					
					e.printStackTrace();
					
				}
				
				String line=seg.toString().toLowerCase();
				
				int mark = 0;
				
				while((mark=line.indexOf(searchString,mark))>-1) {
					
					dataOffsets.add(lsOffset+mark);
					// Skipping past the match keeps matches from overlapping: "aaa" in "aaaaaa" is
					// found at 0 and 3 only.
					mark+=searchString.length();
					
				}
				
			}
			
		}
		
	}
	
	
	/**
	 * Not range-checked; in folder mode updateInfo indexes the file list with this value.
	 */
	public void setCurrentSlice(int val) {
		
		currentSlice=val;
		
	}
	
	
	/**
	 * Makes the next Find start again from the first match; the dialog calls this the first time a
	 * tab is viewed.
	 */
	public void resetLastFound() {
		
		lastFound=-1;
		
	}
	
	
	/**Gets the scroll pane for the text area containing all of the header information
	 * 
	 * @return The appropriate scroll pane
	 */
	public JScrollPane getScrollPane() {
		
		return(scrollerFormat);
		
	}
	
	
	/**Gets the text area containing all of the header information
	 * 
	 * @return the appropriate text area
	 */
	public JTextArea getTextArea() {
		
		return(messageFormat);
		
	}
	
	
	public void keyReleased(KeyEvent ke) {}
	public void keyTyped(KeyEvent ke) {}
	
	
	/**
	 * The dialog uses this flag to scroll to the top and reset the search only once.
	 */
	public void setHasBeenViewed(boolean hasBeenViewed) {
		
		this.hasBeenViewed=hasBeenViewed;
		
	}
	
	public boolean hasBeenViewed() {
		
		return(hasBeenViewed);
		
	}
	
	
	
	
	
	/**Called via SliceListener interface when its viewer's slice position changes
	 * 
	 * @param slicePos The new slice position
	 * @param sliceDirection The direction in which slicing is occurring
	 * @param isMain Whether the change comes from the main viewer
	 */
	public void sliceChanged(int slicePos, int sliceDirection, boolean isMain) {
		
		// The arguments are ignored; updateInfo reads the position straight from the viewer.
		updateInfo();
		
	}
	
	
	
	
}
