/*
 * Turns the AnalysisPointImpl stored in each points-table cell into the text for that cell's
 * column, then styles it. Selected rows get a selection background and others white, and the
 * description column gets the point or ROI color. Points whose viewer is closed get grey text, and
 * numeric columns get a monospaced font. The coordinate string methods are public so the CSV
 * export formats X, Y, Z and series the same way as the table.
 */
package edu.garsalio.ric.mango.dialogs.stats;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang3.StringUtils;

//table cell renderer for point view
class PointsViewCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;
    public static final MangoNumberFormatter VALUE_FORMATTER = new MangoNumberFormatter(1);
    public static final MangoNumberFormatter NUMBER_FORMATTER = new MangoNumberFormatter();
    /**
     * Fixed per column at construction. It chooses right alignment here and the monospaced font
     * during rendering.
     */
    private final boolean isNumber;

    public PointsViewCellRenderer(boolean isNumber) {
        this.isNumber = isNumber;

        if (isNumber) {
            this.setHorizontalAlignment(RIGHT);
        }
    }

    public Component getTableCellRendererComponent(JTable table, Object val, boolean isSelected, boolean hasFocus, int row, int col) {
        Object value = val;
        Component cell = null;

        if (value instanceof AnalysisPointImpl) {
            AnalysisPointImpl poi = (AnalysisPointImpl) value;
            boolean isClosedViewer = poi.isViewerClosed();

            // Every cell holds the whole point, so the column index alone decides which property
            // is shown.
            if (col == PointsView.COL_VOLUME) {
                value = poi.getName();
            } else if (col == PointsView.COL_TYPE) {
                value = poi.getType();
            } else if (col == PointsView.COL_DESCRIPTION) {
                value = poi.getDescription();
            } else if (col == PointsView.COL_VALUE) {
                value = getCoordinateValue(poi);
            } else if (col == PointsView.COL_COORD_X) {
                value = getCoordinateStringX(poi, poi.getCoordinate());
            } else if (col == PointsView.COL_COORD_Y) {
                value = this.getCoordinateStringY(poi, poi.getCoordinate());
            } else if (col == PointsView.COL_COORD_Z) {
                value = this.getCoordinateStringZ(poi, poi.getCoordinate());
            } else if (col == PointsView.COL_COORD_T) {
                value = this.getCoordinateStringT(poi, poi.getCoordinate());
            } else if (col == PointsView.COL_ATLAS_1) {
                value = this.getAtlasLabel(poi,0);
            } else if (col == PointsView.COL_ATLAS_2) {
                value = this.getAtlasLabel(poi,1);
            } else if (col == PointsView.COL_ATLAS_3) {
                value = this.getAtlasLabel(poi,2);
            } else if (col == PointsView.COL_ATLAS_4) {
                value = this.getAtlasLabel(poi,3);
            }

            // The chosen text goes through the default renderer first; the colors and font set
            // afterwards override its defaults.
            cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

            if (isSelected) {
                cell.setBackground(PointsView.SELECTED_COLOR);
            } else {
                cell.setBackground(Color.WHITE);
            }

            // This runs after the selection color, so the description cell keeps the point's own
            // color even in a selected row. When the point has no color it uses its ROI index's
            // color, and a negative index leaves the earlier background.
            if (col == PointsView.COL_DESCRIPTION) {
                if (poi.getColor() != null) {
                    cell.setBackground(poi.getColor());
                } else {
                    int roiIndex = poi.getROI();

                    if (roiIndex>=0) {
                        cell.setBackground(ROIColor.getColor(roiIndex));
                    }
                }
            }

            if (isClosedViewer) {
                cell.setForeground(Color.GRAY);
            } else {
                cell.setForeground(Color.BLACK);
            }

            if (isNumber) {
                cell.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            } else {
                cell.setFont(MangoStyle.FONT_REGULAR);
            }
        }

        return cell;
    }

    /**
     * Returns "" when there are no labels, the index is past the end, or the label is blank.
     * Otherwise it shortens the label, so "Brodmann area 17" becomes "BA 17".
     */
    private String getAtlasLabel(AnalysisPointImpl poi, int index) {
        String   label = "";
        String[] labels;

        labels = poi.getLabels();

        if (labels!=null) {
            if (index < labels.length && StringUtils.isNotBlank(labels[index])) { //check there are enough labels
                label = labels[index];

                if (label.indexOf("Brodmann area")!=-1) {
                    label = label.replace("Brodmann area","BA");
                }
            }
        }

        return label;
    }

    private String getCoordinateValue(AnalysisPointImpl poi) {
        return VALUE_FORMATTER.format(poi.getValue());
    }

    /**
     * The series point is shown one-based, so a series point of 0 is written as 1. A missing
     * coordinate gives an empty string, as in the X, Y and Z methods.
     */
    public String getCoordinateStringT(Result result, Coordinate4D coor) {
        String label = "";

        if (coor!=null) {
            label = String.valueOf(coor.getSeriesPoint() + 1);
        }

        return label;
    }

    /**
     * In world mode the offset from the viewer origin is scaled by the voxel size: xDbl 40.5,
     * origin 45 and size 2 give -9. Otherwise the integer voxel index is converted by SliceViewer
     * using the X dimension.
     */
    public String getCoordinateStringX(Result result, Coordinate4D coor) {
        String label = "";

        if (coor!=null) {
            if (Mango.getInstance().getToolBox().isWorldMode()) {
                Coordinate origin = result.getViewerOrigin();
                label = NUMBER_FORMATTER.format((coor.xDbl - origin.xInt) * result.getSizeX());

            } else {
                label = NUMBER_FORMATTER.format(SliceViewer.convertCoordinateOriginX(coor.xInt, result.getXDim()));
            }
        }

        return label;
    }

    /**
     * Y and Z subtract the other way, origin minus coordinate, so their sign is flipped compared
     * with X. For example, origin 50, yDbl 30 and size 1.5 give 30.
     */
    public String getCoordinateStringY(Result result, Coordinate4D coor) {
        String label = "";

        if (coor!=null) {
            if (Mango.getInstance().getToolBox().isWorldMode()) {
                Coordinate origin = result.getViewerOrigin();
               label = NUMBER_FORMATTER.format((origin.yInt - coor.yDbl) * result.getSizeY());
            } else {
                label = NUMBER_FORMATTER.format(SliceViewer.convertCoordinateOriginY(coor.yInt, result.getYDim()));
            }
        }

        return label;
    }

    /**
     * Follows the Y rule, using the Z origin, size and dimension.
     */
    public String getCoordinateStringZ(Result result, Coordinate4D coor) {
        String label = "";

        if (coor!=null) {
            if (Mango.getInstance().getToolBox().isWorldMode()) {
               Coordinate origin = result.getViewerOrigin();
               label = NUMBER_FORMATTER.format((origin.zInt - coor.zDbl) * result.getSizeZ());
            } else {
               label = NUMBER_FORMATTER.format(SliceViewer.convertCoordinateOriginZ(coor.zInt, result.getZDim()));
            }
        }

        return label;
    }
}
