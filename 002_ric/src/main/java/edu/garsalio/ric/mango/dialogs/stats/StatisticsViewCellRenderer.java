/*
 * Turns each cell of the statistics table into display text and styling. StatisticsView puts the
 * same Statistic in every column of a row, so the column index picks which analysis field to show.
 * Fields that do not apply to analysis types 0 or 7 are left blank, the description cell is
 * coloured, rows whose viewer is closed are greyed, and number columns use a monospaced font.
 */
package edu.garsalio.ric.mango.dialogs.stats;

import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class StatisticsViewCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;
	private static final MangoNumberFormatter VALUE_FORMATTER = new MangoNumberFormatter(1);

	/**
	 * Set per column when the view builds the table; true right-aligns the text and selects the
	 * monospaced font.
	 */
	private final boolean isNumber;
   
    public StatisticsViewCellRenderer(boolean isNumber){
        super();

		this.isNumber = isNumber;

		if(isNumber){
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
    }

	@Override
    public Component getTableCellRendererComponent(JTable table, Object val, boolean isSelected, boolean hasFocus, int row, int col){

		Object value = val;
		Component cell = null;

        if(value instanceof Statistic) {

			//get the Statistic and Analysis
			Statistic stat = (Statistic) value;
			AnalysisImpl analysis = stat.getAnalysis();
			boolean isClosedViewer = stat.isViewerClosed();

			//figure out what the value should be
			if(col == StatisticsView.COL_VOLUME) value = stat.getAnalysis().getName();
			else if(col == StatisticsView.COL_DESCRIPTION) value = stat.getDescription();
			else if(col == StatisticsView.COL_SIZE) value = getSizeString(stat.getAnalysis());
			else if(col == StatisticsView.COL_COUNT) value = getCountString(stat.getAnalysis());
			else if(col == StatisticsView.COL_MEAN) value = getMeanString(analysis);
			else if(col == StatisticsView.COL_SUM) value = getSumString(analysis);
			else if(col == StatisticsView.COL_SD) value = getStdevString(analysis);

			// The default renderer handles text, selection and focus first, then colours and font
			// are overridden; one renderer instance is reused across cells, so both colours are
			// set on every call.
			cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

			//set the background color
			if(isSelected) cell.setBackground(StatisticsView.SELECTED_COLOR);
			else cell.setBackground(Color.WHITE);

			// An explicit analysis colour wins; otherwise a non-negative ROI index chooses its ROI
			// colour, and if neither applies the cell keeps the background set above.
			if(col == StatisticsView.COL_DESCRIPTION){
				if(analysis.getColor() != null){
					cell.setBackground(analysis.getColor());
				}else{
					int roiIndex = analysis.getROI();

					if(roiIndex >= 0) //negative values are not ROIs
						cell.setBackground(ROIColor.getColor(roiIndex));
				}
			}

			//set the foreground color
			if(isClosedViewer) cell.setForeground(Color.GRAY);
			else cell.setForeground(Color.BLACK);
			
			//set the font (especially for numbers)
			if(isNumber) cell.setFont(new Font("Monospaced", Font.PLAIN, 12));
			else cell.setFont(MangoStyle.FONT_REGULAR);
        }

        return cell;
    }

	/**
	 * Blank for types 0 and 7.
	 */
	private String getCountString(final AnalysisImpl analysis){

		int type = analysis.getType();

		if(type == 0)
			return "";
		else if(type == 7)
			return "";
		else
			return VALUE_FORMATTER.format(analysis.getCount());
	}

	private String getMeanString(final AnalysisImpl analysis){

		if(analysis.getType() == 7)
			return "";
		else
			return VALUE_FORMATTER.format(analysis.getMean());
	}

	/**
	 * Blank only for type 0, so type 7 rows still show a size, as the CSV export always writes the
	 * region size.
	 */
	private String getSizeString(final AnalysisImpl analysis){

		int type = analysis.getType();

        if(type == 0)
			return "";
        else
			return VALUE_FORMATTER.format(analysis.getRegionSize());
	}

	/**
	 * Blank for both types 7 and 0, while mean and sum are blank only for type 7.
	 */
	private String getStdevString(final AnalysisImpl analysis){

		if(analysis.getType() == 7)
			return "";

		int type = analysis.getType();

        if(type == 0)
			return "";
        else
			return VALUE_FORMATTER.format(analysis.getStandardDev());
	}

	private String getSumString(final AnalysisImpl analysis){

		if(analysis.getType() == 7)
			return "";
		else
			return VALUE_FORMATTER.format(analysis.getSum());
	}
}
