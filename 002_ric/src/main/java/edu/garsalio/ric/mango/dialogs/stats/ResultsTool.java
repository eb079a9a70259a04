/*
 * Collects analysis results in a frame with two tabs, Global Statistics (index 0) and Point
 * Statistics (index 1), each a ResultsView over a StatisticsTable. Callers push results in through
 * addPoint and the addStatistic overloads. Every statistic becomes a row in the statistics view
 * and, through addPointFromStat, one or three rows in the points view. Toolbar buttons and the
 * Clear popup go through actionPerformed, which acts on the selected tab and then refreshes it.
 * The views call back through TableManager, and lineAdded centers, shows and restores the frame.
 */
package edu.garsalio.ric.mango.dialogs.stats;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoDropDownButton;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.AnalysisPoint;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public final class ResultsTool extends JFrame implements ActionListener, PopupMenuListener, TableManager {
    private JButton clearButton;
    private JPopupMenu clearButtonPopup;
    private JTabbedPane tabbedPane;
    private PointsView pointsView;
    private StatisticsView statsView;
    /**
     * Time in milliseconds when the Clear popup was last canceled. It starts at 0, so the first
     * Clear press is always far past the 250 ms threshold.
     */
    private long popupTimeCanceled;
    private final Mango mango;

    private static final long serialVersionUID = 1L;

    public static final Dimension START_SIZE = new Dimension(825, 200);
    public static final String NAME = "All Results";
    /**
     * The component listener in createGUI raises any smaller width or height back to MINIMUM_WIDTH
     * and MINIMUM_HEIGHT.
     */
    public static final int MINIMUM_HEIGHT = 200;
    public static final int MINIMUM_WIDTH = 650;
    public static final int PADDING = 10;

	/**
	 * Creates the ResultsTool.
	 * 
	 * @param mango - The application instance.
	 */
	public ResultsTool(Mango mango) {
		this.mango = mango;
		createGUI();
    }
    
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Export... and Copy come from the button labels; the other commands are set explicitly on
        // the Clear button and its popup items.
        String command = ae.getActionCommand();
        if (command.equals("Export...")) {
            getCurrentResultsView().export();
        } else if(command.equals("Copy")){
            getCurrentResultsView().getTable().copy();
        } else if (command.equals("Clear")) {
            // If the popup was canceled less than 250 ms ago, this press is taken as the click
            // that dismissed it and the popup is not reopened, so the button toggles the popup
            // closed. When shown, the popup sits at offset (2, 35) from the button.
            long timeSinceCancel = (new Date()).getTime()-popupTimeCanceled;
            if ( (clearButtonPopup.getComponentCount()>0) && (timeSinceCancel > 250) ) {
                clearButtonPopup.show(clearButton, 2, 35);
            }
        } else if (command.equals("Clear Selected")) {
            getCurrentResultsView().getTable().delete(false);
        } else if (command.equals("Clear Table")) {
            getCurrentResultsView().getTable().delete(true);
        } else if (command.equals("Clear All Tables")) {
            // Clear All Tables ignores the selected tab and empties both tables.
            statsView.getTable().delete(true);
            pointsView.getTable().delete(true);
        }
        
        // Runs after every command, including Export and Copy, and refreshes only the selected
        // tab.
        getCurrentResultsView().updateTable();
    }

    public void addPoint(SliceViewer viewer, Volume volume,
            Coordinate4D coordinate, double result, String description) {
        
        AnalysisPointImpl poi = new AnalysisPointImpl(coordinate, result, viewer, volume, description, "Point");
        pointsView.makeLine(poi);
        
        // Index 1 is the Point Statistics tab, per the addTab order in createGUI.
        tabbedPane.setSelectedIndex(1);
    }
    
    public void addStatistic(SliceViewer viewer, Volume volume, AnalysisImpl stats) {
        statsView.makeLine(viewer, volume, stats);
        // Type 7 analyses get a statistics row but no point rows.
        if (stats.getType()!=7) {
            addPointFromStat(viewer, volume, stats);
        }
    }

    public void addStatistic(SliceViewer viewer, Volume volume, List<AnalysisImpl> stats) {
        statsView.makeLine(viewer, volume, stats);
        // Unlike the single-analysis overload, each analysis in the list yields point rows
        // whatever its type.
        for (AnalysisImpl stat : stats) {
            addPointFromStat(viewer, volume, stat);
        }
    }
    
    public List<Analysis> getAllAnalyses(){
        JTable table = statsView.getTable();
        List<Analysis> stats = new ArrayList<Analysis>();
        int numRows = table.getRowCount();
        for (int ctrR=0; ctrR<numRows; ctrR++) {
            // Relies on column 0 of every statistics row holding a Statistic; the unwrapped
            // analyses are returned in table row order.
            Statistic stat = (Statistic) table.getValueAt(ctrR, 0);
            AnalysisImpl analysis = stat.getAnalysis();
            stats.add(analysis);
        }
        return stats;
    }

    public List<AnalysisPoint> getAllAnalysisPoints() {
        JTable table = pointsView.getTable();
        List<AnalysisPoint> stats = new ArrayList<AnalysisPoint>();
        int numRows = table.getRowCount();
        for (int ctrR=0; ctrR<numRows; ctrR++) {
            // Column 0 of every points row is expected to hold an AnalysisPointImpl.
            AnalysisPoint stat = (AnalysisPointImpl) table.getValueAt(ctrR,0);
            stats.add(stat);
        }
        return stats;
    }

    @Override
    public JFrame getFrame() {return this;}

    @Override
    public void lineAdded() {
        // Recenters only while hidden, so a frame the user has moved keeps its place when more
        // lines arrive.
        if (!isVisible()) {updateLocation();}
        validate();
        
        setVisible(true);
        // Showing an iconified frame leaves it minimized, so the iconified bit is cleared to
        // restore it.
        if((this.getState() & Frame.ICONIFIED) != 0){
            this.setState(Frame.NORMAL);
        }
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent pme) {
        if (pme.getSource() == clearButtonPopup) {
            // Pairs with the check in actionPerformed so the popup is not reopened right after it
            // closes.
            popupTimeCanceled = (new Date()).getTime();
        }
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}

    /**
     * Updates the rendering of both tables.
     */
    public void updateTables() {
        statsView.updateTable();
        pointsView.updateTable();
    }

    private void addPointFromStat(SliceViewer viewer, Volume volume, AnalysisImpl stats){
        // Type 0 yields one Point row at the maximum coordinate with the max value. Any other type
        // yields three rows, Max, Min and Centroid, each at its own coordinate and value. So one
        // analysis of a type other than 0 adds three rows to the Point Statistics table.
        if (stats.getType()==0) {
            AnalysisPointImpl poi = new AnalysisPointImpl(stats.getMaxCoordinate(),
                    stats.max, viewer, volume, stats.description, "Point");
            // Color and ROI are copied from the analysis onto each point row.
            poi.setColor(stats.getColor());
            poi.setROI(stats.getROI());
            pointsView.makeLine(poi);
        } else {
            String type = "Max";
            
            AnalysisPointImpl poi = new AnalysisPointImpl(stats.getMaxCoordinate(),
                    stats.max, viewer, volume, stats.description, type);
            poi.setColor(stats.getColor());
            poi.setROI(stats.getROI());
            pointsView.makeLine(poi);
            
            type = "Min";
            poi = new AnalysisPointImpl(stats.getMinCoordinate(),
                    stats.min, viewer, volume, stats.description, type);
            poi.setColor(stats.getColor());
            poi.setROI(stats.getROI());
            pointsView.makeLine(poi);
            
            type = "Centroid";
            poi = new AnalysisPointImpl(stats.getCentroidCoordinate(),
                    stats.centroid, viewer, volume, stats.description, type);
            poi.setColor(stats.getColor());
            poi.setROI(stats.getROI());
            pointsView.makeLine(poi);
        }
    }

    private void createGUI() {
		tabbedPane = new JTabbedPane();

		JPanel statsPanel = new JPanel(new BorderLayout());
		statsView = new StatisticsView(this);
		statsPanel.add(statsView, BorderLayout.CENTER);
		
        JPanel pointsPanel = new JPanel(new BorderLayout());
        pointsView = new PointsView(this);
        pointsPanel.add(pointsView, BorderLayout.CENTER);
        
		// The order of these two addTab calls fixes the indices that getCurrentResultsView and
		// addPoint rely on.
		tabbedPane.addTab("Global Statistics", statsPanel);
		tabbedPane.addTab("Point Statistics", pointsPanel);
		
		clearButton = new MangoDropDownButton("Clear");
		clearButton.addActionListener(this);
		// The drop-down button only opens the popup; the clearing commands come from the popup
		// items.
		clearButton.setActionCommand("Clear");
		makeClearButtonPopup();
		
        JButton exportButton = new JButton("Export...");
        exportButton.addActionListener(this);

        JButton copyButton = new JButton("Copy");
        copyButton.addActionListener(this);
        
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalStrut(PADDING));
		buttonPanel.add(clearButton);
		// Copy and Export are left off the toolbar in applet mode, though actionPerformed still
		// handles their commands.
		if(!mango.isApplet()){
		    buttonPanel.add(Box.createHorizontalStrut(4));
		    buttonPanel.add(copyButton);
		    buttonPanel.add(Box.createHorizontalStrut(4));
		    buttonPanel.add(exportButton);
		}
		buttonPanel.add(Box.createHorizontalGlue());
		JLabel instructionLabel = new JLabel("Click a row to navigate to "
		        + "that point in the associated viewer.");
		instructionLabel.setForeground(Color.GRAY);
		buttonPanel.add(instructionLabel);
		buttonPanel.add(Box.createHorizontalStrut(4));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 8, 8, 8));
		
		this.addComponentListener(new ComponentAdapter() {
		    public void componentResized(ComponentEvent ce) {
		        Dimension dim = ResultsTool.this.getSize();

		        // Each axis below its minimum is raised on its own. For example, a resize to 500
		        // by 300 becomes 650 by 300, and 500 by 150 becomes 650 by 200.
		        if ( (dim.width<MINIMUM_WIDTH) && (dim.height>=MINIMUM_HEIGHT) ) {
		            ResultsTool.this.setSize(MINIMUM_WIDTH, dim.height);
		        } else if ( (dim.width>=MINIMUM_WIDTH) && (dim.height<MINIMUM_HEIGHT) ) {
		            ResultsTool.this.setSize(dim.width, MINIMUM_HEIGHT);
		        } else if ( (dim.width<MINIMUM_WIDTH) && (dim.height<MINIMUM_HEIGHT) ) {
		            ResultsTool.this.setSize(MINIMUM_WIDTH, MINIMUM_HEIGHT);
		        }
		    }
		});
		
        // Closing only hides the frame, so the table rows remain until the frame is shown again.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
        setIconImage(MangoStyle.ICON_APP.getImage());
        setBackground(Color.LIGHT_GRAY);
        setTitle(NAME);
        setSize(START_SIZE);

        // START_SIZE is set just above, so the initial centering uses it.
        if (!isVisible()) {updateLocation();}
	}
	
	private ResultsView getCurrentResultsView() {
	    int index = tabbedPane.getSelectedIndex();
	    // Any index other than 0, including -1 when no tab is selected, falls through to the
	    // points view.
	    if (index == 0) {return statsView;}
	    else {return pointsView;}
	}
	
    private void makeClearButtonPopup() {
        clearButtonPopup = new JPopupMenu();
        
        JMenuItem mi = new JMenuItem("Selected");
        // These command strings must match the branches in actionPerformed.
        mi.setActionCommand("Clear Selected");
        mi.addActionListener(this);
        clearButtonPopup.add(mi);
        
        mi = new JMenuItem("Table");
        mi.setActionCommand("Clear Table");
        mi.addActionListener(this);
        clearButtonPopup.add(mi);
        
        mi = new JMenuItem("All Tables");
        mi.setActionCommand("Clear All Tables");
        mi.addActionListener(this);
        clearButtonPopup.add(mi);
        
        // Registering this frame lets popupMenuCanceled record the cancel time.
        clearButtonPopup.addPopupMenuListener(this);
    }
    
    private void updateLocation() {
		// Centers the frame at its current size on the toolbox window in desktop mode, and on the
		// applet otherwise.
		if(!mango.isApplet()){setLocation(DisplayUtils.getCenterDialogLocation(
		        mango.getToolBox(), getSize()));
		}else{
		    setLocation(DisplayUtils.getCenterDialogLocation(
		            Mango.getMangoApplet(), getSize()));
		}
	}
}
