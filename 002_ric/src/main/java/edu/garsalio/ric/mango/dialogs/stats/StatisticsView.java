package edu.garsalio.ric.mango.dialogs.stats;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Results panel with one row per Statistic. Every cell of a row holds the same Statistic, and the
 * cell renderer picks the field to show from the column index.
 */
public class StatisticsView extends JPanel implements MouseListener, ResultsView {

	// other classes
	private final Mango mango;
	private final TableManager manager;

	// gui elements
    private DefaultTableModel model;
   
    private JScrollBar scrollBar;
    private RowNumberTable rowTable;
    private StatisticsTable table;

	// variables
	private boolean isAddingNewLine;
	private long lastAddedTimestamp; // used to mark recently added lines with a border

	private int pressedRow; // -1 if no option was selected
	
	// constants
    private static final long serialVersionUID = 1L;

    /**
     * Must stay declared above the COL_ constants. Each takes the next value of this counter in
     * declaration order, so COL_VOLUME is 0, COL_COUNT is 6, and the counter ends at 7, the number
     * of cells per row. Moved below them, it would be reset to 0 and rows would get no cells.
     */
    private static int numColumns = 0;

    public static final String NAME = "Global Statistics";
	public static final String COL_DESCRIPTION_NAME = "Description";
	public static final String COL_MEAN_NAME = "Mean";
	public static final String COL_SUM_NAME = "Sum";
	public static final String COL_SD_NAME = "SD";
	public static final String COL_SIZE_NAME = "Size";
	public static final String COL_COUNT_NAME = "Count";
	public static final String COL_VOLUME_NAME = "Image";

	/**
	 * The renderer, headers and widths all look columns up by these indices, so reordering these
	 * lines changes which field each column shows.
	 */
	public static final int COL_VOLUME = numColumns++;
	public static final int COL_DESCRIPTION = numColumns++;
	public static final int COL_MEAN = numColumns++;
	public static final int COL_SUM = numColumns++;
	public static final int COL_SD = numColumns++;
	public static final int COL_SIZE = numColumns++;
	public static final int COL_COUNT = numColumns++;

    public StatisticsView(TableManager manager) {
		this.manager = manager;
		mango = Mango.getInstance();
		pressedRow = -1;

		createGUI();
    }
    
    private void createGUI(){

		ResultsTableHeaderRenderer headerRenderer = new ResultsTableHeaderRenderer();

		model = new DefaultTableModel();
		table = new StatisticsTable(model, new StatisticsViewCellRenderer(false));
	
		JScrollPane scroller = new JScrollPane(table);
		rowTable = new RowNumberTable(table);
		scroller.setRowHeaderView(rowTable);
		scroller.setCorner(JScrollPane.UPPER_LEFT_CORNER, rowTable.getTableHeader());

		scrollBar = scroller.getVerticalScrollBar();
	
		// scroll to the bottom after a new line was added
		scrollBar.addAdjustmentListener(new AdjustmentListener(){
			// Fires on the scroll bar change caused by a new row. The flag makes it jump to the
			// bottom once, then later scrolling by the user is left alone.
			public void adjustmentValueChanged(final AdjustmentEvent ae){
				if(isAddingNewLine){
					scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getVisibleAmount());
					isAddingNewLine = false;
				}
			}
		});

		JTableHeader tableHeader = table.getTableHeader();
		tableHeader.setReorderingAllowed(false);

		// The index lookups below need the seven model.addColumn calls first. Their order does not
		// matter: every cell holds the same Statistic, and the COL_ index decides what is shown.
		TableColumnModel tableColumnModel = table.getColumnModel();

		table.addMouseListener(this);
		
		//add the columns to the model
		model.addColumn(COL_VOLUME);
		model.addColumn(COL_DESCRIPTION);
		model.addColumn(COL_COUNT);
		model.addColumn(COL_SIZE);
		model.addColumn(COL_SD);
		model.addColumn(COL_MEAN);
		model.addColumn(COL_SUM);

		//set the cell renderers
		tableColumnModel.getColumn(COL_VOLUME).setCellRenderer(new StatisticsViewCellRenderer(false));
		tableColumnModel.getColumn(COL_DESCRIPTION).setCellRenderer(new StatisticsViewCellRenderer(false));
		tableColumnModel.getColumn(COL_COUNT).setCellRenderer(new StatisticsViewCellRenderer(true));
		tableColumnModel.getColumn(COL_SIZE).setCellRenderer(new StatisticsViewCellRenderer(true));
		tableColumnModel.getColumn(COL_SD).setCellRenderer(new StatisticsViewCellRenderer(true));
		tableColumnModel.getColumn(COL_MEAN).setCellRenderer(new StatisticsViewCellRenderer(true));
		tableColumnModel.getColumn(COL_SUM).setCellRenderer(new StatisticsViewCellRenderer(true));
		
		//set the header renderers
		tableColumnModel.getColumn(COL_VOLUME).setHeaderRenderer(headerRenderer);
		tableColumnModel.getColumn(COL_DESCRIPTION).setHeaderRenderer(headerRenderer);
		tableColumnModel.getColumn(COL_COUNT).setHeaderRenderer(headerRenderer);
		tableColumnModel.getColumn(COL_SIZE).setHeaderRenderer(headerRenderer);
		tableColumnModel.getColumn(COL_SD).setHeaderRenderer(headerRenderer);
		tableColumnModel.getColumn(COL_MEAN).setHeaderRenderer(headerRenderer);
		tableColumnModel.getColumn(COL_SUM).setHeaderRenderer(headerRenderer);

		//set the header text
		tableHeader.getColumnModel().getColumn(COL_VOLUME).setHeaderValue(COL_VOLUME_NAME);
		tableHeader.getColumnModel().getColumn(COL_DESCRIPTION).setHeaderValue(COL_DESCRIPTION_NAME);
		tableHeader.getColumnModel().getColumn(COL_COUNT).setHeaderValue(COL_COUNT_NAME);
		tableHeader.getColumnModel().getColumn(COL_SIZE).setHeaderValue(COL_SIZE_NAME);
		tableHeader.getColumnModel().getColumn(COL_SD).setHeaderValue(COL_SD_NAME);
		tableHeader.getColumnModel().getColumn(COL_MEAN).setHeaderValue(COL_MEAN_NAME);
		tableHeader.getColumnModel().getColumn(COL_SUM).setHeaderValue(COL_SUM_NAME);

		//column sizes
		tableColumnModel.getColumn(COL_VOLUME).setPreferredWidth(150);
		tableColumnModel.getColumn(COL_DESCRIPTION).setPreferredWidth(150);
		tableColumnModel.getColumn(COL_COUNT).setPreferredWidth(100);
		tableColumnModel.getColumn(COL_SIZE).setPreferredWidth(100);
		tableColumnModel.getColumn(COL_SD).setPreferredWidth(100);
		tableColumnModel.getColumn(COL_MEAN).setPreferredWidth(100);
		tableColumnModel.getColumn(COL_SUM).setPreferredWidth(100);

		// Pressing on a header clears the row selection.
		tableHeader.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(final MouseEvent me){
				table.clearSelection();
			}
		});

       	setLayout(new BorderLayout());
		this.add(scroller, BorderLayout.CENTER);    
    }
    
    /**
     * Updates all cell information.
     */
    public void updateTable(){
		table.repaint();
		table.getTableHeader().repaint();
    }

	/**
	 * Adds a Statistic to the model.
	 *
	 * @param	statistic	the Statistic to add to the table
	 */
	private void addLine(final Statistic statistic){
		//only add the line if it is of type 7 or 0, or has a positive count
		if(statistic.getAnalysis().getType() != 7
			&& statistic.getAnalysis().getType() != 0
			&& statistic.getAnalysis().getCount() <= 0)
		{
			return;
		}

		// clear the borders of older lines if the last line was added more than two seconds ago
		long timestamp = new Date().getTime();
		// Lines added within 2000 ms of the previous one keep the earlier borders, so lines at 0,
		// 1.5 and 3 s stay marked together, and a line at 6 s first clears them.
		// lastAddedTimestamp starts at 0, so the first line always clears.
		long diff = timestamp - lastAddedTimestamp;		

		if(diff > 2000){
			clearRecentFlags();
		}

		statistic.setAddBorder(true);
		lastAddedTimestamp = timestamp;
		// Consumed by the scroll bar listener, which then scrolls to the new last row.
		isAddingNewLine = true;

		// Same Statistic in every column. clearRecentFlags, export and goToCoordinate read it back
		// from column 0.
		Object[] data = new Object[numColumns];		

		for(int ctr=0; ctr<numColumns; ctr++){
			data[ctr] = statistic;
		}

		model.addRow(data);
		manager.lineAdded();
		((DefaultTableModel) rowTable.getModel()).fireTableDataChanged();
		rowTable.repaint();
		repaint();
	}
    
	/**
	 * Adds one analysis. Type 7 analyses also repaint the table and header after the add.
	 */
	public void makeLine(final SliceViewer viewer, final Volume volume, final AnalysisImpl stats){
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			public void run(){
				addLine(new Statistic(stats, viewer, volume));

				//repaint the table for type 7 analyses
                if(stats.getType() == 7)
                    updateTable();
			}
		});
	}

	/**
	 * Adds the analyses in list order inside one Runnable. Each still passes through addLine's
	 * filter, and no extra repaint is done for type 7.
	 */
	public void makeLine(final SliceViewer viewer, final Volume volume, final List<AnalysisImpl> stats){
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			public void run(){
				for (AnalysisImpl stat : stats){
					addLine(new Statistic(stat, viewer, volume));
				}
			}
		});
	}

	/**
	 * Clears all recently-created flags.
	 */
	private void clearRecentFlags(){

		int numRows = table.getRowCount();

		for(int ctrR=0; ctrR<numRows; ctrR++){
			Statistic stat = (Statistic) table.getValueAt(ctrR, 0);
			stat.setAddBorder(false);
		}

	}

	/**
     * Prompt the user to save this object to a CSV file.
     */
    public void export(){

		String oldDir = mango.getLoadFileDirectory();
		// Only its name, stats.csv, is used. The dialog opens in the load directory.
		File startFile = new File(oldDir, "stats.csv");

		File selectedFile = SaveFileDialog.showSaveFileChooser(manager.getFrame(),
			mango.getLoadFileDirectory(), startFile.getName());

		if(selectedFile != null){

			PrintWriter writer = null;

			try{
				writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));

				//header row
				// Eight header fields. Each row below prints eight values, each followed by a
				// comma, so every row ends with a trailing comma.
				writer.println("Viewer,Image,Description,Mean,Sum,SD,Size (mm),Voxels");

				//statistics rows
				int numRows = table.getRowCount();

				for(int ctrR=0; ctrR<numRows; ctrR++){
					Statistic stat = (Statistic) table.getValueAt(ctrR, 0);
					AnalysisImpl analysis = stat.getAnalysis();

					writer.print(PointsView.csvField(stat.getViewerName())+",");
					writer.print(PointsView.csvField(analysis.getName())+",");
					writer.print(PointsView.csvField(analysis.getExportableDescription())+",");

					// type 7 analyses leave mean, sum, SD and count empty
					if(analysis.getType() == 7){
						writer.print(",");
					}else{
						writer.print(analysis.getMean()+",");
					}

					if(analysis.getType() == 7){
						writer.print(",");
					}else{
						writer.print(analysis.getSum()+",");
					}

					if(analysis.getType() == 7){
						writer.print(",");
					}else{
						// Written for type 0 too, although the table leaves that cell blank.
						writer.print(analysis.getStandardDev()+",");
					}

					// Region size is written for every type, including 7.
					writer.print(analysis.getRegionSize()+",");

					if(analysis.getType() == 7){
						writer.print(",");
					}else{
						// Written for type 0 too, although the table leaves that cell blank.
						writer.print(analysis.getCount()+",");
					}

					writer.println();
				}


			}catch(Exception ex){
				AppLogger.error(ex);
				mango.showErrorDialog("Problem writing stats file!", "File Write Error");
				
			}finally{
				try{
					// If the file could not be opened, writer is still null. The resulting
					// exception is caught here and only logged.
					writer.close();

				}catch(Exception ex){
					AppLogger.warn(ex);
				}
			}

		}
    }
    
	/**
	 * Returns the StatisticsTable.
	 *
	 * @return	this frame's StatisticsTable
	 */
	public StatisticsTable getTable(){
		return table;
	}

	/**
	 * Shows the statistic of the given row in its viewer.
	 *
	 * @param	row	zero-indexed row of selection
	 */
    private void goToCoordinate(int row){
		//first, check to make sure the viewer is still open
		Statistic stat = (Statistic) table.getValueAt(row, 0);

		// Rows of closed viewers stay in the table, drawn in gray, but clicking them does nothing.
		if(!stat.isViewerClosed()){
			//set everything to match the viewer
			SliceViewer viewer = stat.getViewer();
			// Centers on the viewer's own volume, not on the statistic's volume, which is made the
			// current overlay.
			Coordinate coor = viewer.getVolume().getCenter();
			Volume vol = stat.getVolume();

            viewer.frameToFront();
            
            viewer.setCurrentOverlay(vol);
            viewer.setCurrentCoordinate(coor, true, -1);
			viewer.setCurrentSeriesPoint(stat.getSeriesPoint());
		    
            // Refreshes run once, after the overlay, coordinate and series point are all set.
            viewer.updateScreenSliceTransforms();
            viewer.updateSurface();
            viewer.updateSync();
		}
    }
	
    public void mouseClicked(MouseEvent e) { }
	/** Remembers the row the user pressed on. */
	public void mousePressed(MouseEvent me){
		// rowAtPoint gives -1 outside any row, which the release check rejects.
		pressedRow = table.rowAtPoint(me.getPoint());
	}

	/** Goes to the pressed row's statistic if released on the same row. */
	public void mouseReleased(MouseEvent me){
		int releasedRow = table.rowAtPoint(me.getPoint());

		// enforce that they release on the same option that they pressed on
		if(pressedRow >= 0 && pressedRow == releasedRow){
			goToCoordinate(pressedRow);
		}

		pressedRow = -1; // reset
	}
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }
}
