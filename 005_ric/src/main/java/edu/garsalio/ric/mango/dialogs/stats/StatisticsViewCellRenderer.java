/*
 * Renders each cell of a statistics table from a Statistic value, using the column index to pick
 * which text to show and formatting numbers through one shared formatter. The background follows
 * selection first, then the description column can take the analysis or ROI color and the volume
 * column can take an overlay color. Grey text marks statistics whose viewer is closed. The
 * constructor flag fixes right alignment and a monospaced font for number columns.
 */
package edu.garsalio.ric.mango.dialogs.stats;

import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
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
	 * Set once per instance: it decides alignment in the constructor and the font on every render.
	 */
	private final boolean isNumber;
	
	public StatisticsViewCellRenderer(boolean isNumber) {
		this.isNumber = isNumber;
		
		if(isNumber) {
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object cellValue, boolean isSelected, boolean hasFocus, int row, int col) {
		Object value = cellValue;
		Component cell = null;
		
		// The column index picks the label text; a column not matched below passes the Statistic
		// itself to the superclass, which shows its string form.
		if (value instanceof Statistic) {
			Statistic stat = (Statistic)value;
			AnalysisImpl analysis = stat.getAnalysis();
			boolean isClosedViewer = stat.isViewerClosed();
			
			//change value to pass to super method
			if (col == StatisticsView.COL_VOLUME) {
				value = stat.getAnalysis().getName();
			} else if (col == StatisticsView.COL_DESCRIPTION) {
				value = stat.getDescription();
			} else if (col == StatisticsView.COL_SIZE) {
				value = getSizeString(stat.getAnalysis());
			} else if (col == StatisticsView.COL_COUNT) {
				value = getCountString(stat.getAnalysis());
			} else if (col == StatisticsView.COL_MEAN) {
				value = getMeanString(analysis);
			} else if (col == StatisticsView.COL_SUM) {
				value = getSumString(analysis);
			} else if (col == StatisticsView.COL_SD) {
				value = getStdevString(analysis);
			}
			
			//JLabel cell
			cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			
			//background color
			if (isSelected) {
				cell.setBackground(StatisticsView.SELECTED_COLOR);
			} else {
				cell.setBackground(Color.WHITE);
			}
			
			// Runs after the selection color, so a description cell shows the analysis color, or
			// else the ROI color, even when selected; a negative ROI index keeps the earlier
			// background.
			if (col == StatisticsView.COL_DESCRIPTION) {
				if (analysis.getColor() != null) {
					cell.setBackground(analysis.getColor());
				} else {
					int roiIndex = analysis.getROI();
					
					if (roiIndex >= 0) {
						cell.setBackground(ROIColor.getColor(roiIndex));
					}
				}
			}
			
			//foreground color
			if(isClosedViewer) {
				cell.setForeground(Color.GRAY);
			} else {
				// Checked only while the viewer is open; when the volume is shown as an overlay,
				// its minimum lookup color replaces the background set above.
				if(col == PointsView.COL_VOLUME) {
					ScreenVolume overlay = stat.getViewer().getOverlayManager().getOverlay(stat.getVolume());
					
					if(overlay != null && overlay.isOverlay()) {
						ScreenVolume sv = stat.getViewer().getOverlayManager().getOverlay(stat.getVolume());
						Color color = sv.getLookupTableManager().getMinimumColor2();
						cell.setBackground(color);
					}
				}				
				cell.setForeground(Color.BLACK);
			}
			
			//font
			if(isNumber) {
				// A monospaced font keeps digits aligned in right-aligned number columns.
				cell.setFont(new Font("Monospaced", Font.PLAIN, 12));
			} else {
				cell.setFont(MangoStyle.FONT_REGULAR);
			}
		}

		return cell;
	}
	
	private String getCountString(AnalysisImpl analysis) {
		// Type 7 gives an empty count; mean, sum and standard deviation use the same check, while
		// size is always formatted.
		int type = analysis.getType();
		
		if (type == 7) {
			return "";
		}
		
		return VALUE_FORMATTER.format(analysis.getCount());
	}
	
	private String getMeanString(AnalysisImpl analysis) {
		if (analysis.getType() == 7) {
			return "";
		}
		
		return VALUE_FORMATTER.format(analysis.getMean());
	}
	
	private String getSizeString(AnalysisImpl analysis) {
		return VALUE_FORMATTER.format(analysis.getRegionSize());
	}
	
	private String getStdevString(AnalysisImpl analysis) {
		if (analysis.getType() == 7) {
			return "";
		}
		
		return VALUE_FORMATTER.format(analysis.getStandardDev());
	}
	
	private String getSumString(AnalysisImpl analysis) {
		if (analysis.getType() == 7) {
			return "";
		}
		
		return VALUE_FORMATTER.format(analysis.getSum());
	}
}
