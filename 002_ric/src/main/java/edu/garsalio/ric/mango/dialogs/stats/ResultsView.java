/*
 * Common contract for the two result tabs: ResultsTool calls export, getTable and updateTable on
 * the selected view, and the constants give shared column widths, a selection color and a recency
 * threshold.
 */
package edu.garsalio.ric.mango.dialogs.stats;

import java.awt.Color;

public interface ResultsView {
    public static final Color SELECTED_COLOR = new Color(177, 222, 255);
    public static final int COLUMN_WIDTH_GOTO = 20;
    public static final int COLUMN_WIDTH_LARGE = 150;
    public static final int COLUMN_WIDTH_MEDIUM = 100;
    public static final int COLUMN_WIDTH_SMALL = 50;
    public static final int COLUMN_WIDTH_XLARGE = 175;
    public static final long RECENT_THRESH = 2000;
    
    public void export();
    
    public StatisticsTable getTable();
    
    public void updateTable();
}
