/*
 * Plots image intensities sampled along a selected line-of-interest shape as a line graph, and
 * lets the user scrub along it with the mouse or keyboard. updateCrosssection samples the current
 * volume at each point the shape yields and builds the raw values, their step differences and
 * their running sums in one pass. Exactly one of data, derivatives or cumulatives mode picks which
 * series is drawn, kept and averaged. updateHighestAndLongest then sets the Y range and X length
 * shared by doPaint, getLineGraph and updateSelectedPoint, so it must run after any change to the
 * series or kept lines. Mouse handlers turn an X position into a sample index and send that point
 * back to the viewer, as a slice-view marker or, for shapes whose isPOI() is true, as a timepoint.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This JComponent is intended to display the intensities along the LOI.
 * It is placed inside a CrosssectionDialog, which serves as its parent GUI.
 */
public class Crosssection extends JComponent
	implements LOIShapeUser, MouseListener, MouseMotionListener, Capturable
{
	
	/**
	 * This inner class is used to display a dialog allowing the Y-axis
	 * of the graph to be adjusted.
	 */
	class AxisPanel extends JPanel
	{
		
		/**
		 * The parameter for the serialization of the AxisPanel.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Y-axis minimum field, prefilled with the current lowest value and read back by getMin
		 * after the dialog closes.
		 */
		private final JTextField minText;

		/**
		 * Y-axis maximum field, prefilled with the current highest value and read back by getMax.
		 */
		private final JTextField maxText;

		/**
		 * Create a new AxisPanel.
		 */
		public AxisPanel()
		{
			
			final JLabel minLabel = new JLabel("Min ");
			minLabel.setFont(CrosssectionDialog.FONT);
			minText =
				new ListeningTextField(formatter.format(lowest), 6);
			minText.setFont(CrosssectionDialog.FONT);
			// The preferred size is pinned as both minimum and maximum so the X-axis BoxLayout
			// does not stretch the six-column field.
			minText.setMaximumSize(minText.getPreferredSize());
			minText.setMinimumSize(minText.getPreferredSize());
			
			final JLabel maxLabel = new JLabel("Max ");
			maxLabel.setFont(CrosssectionDialog.FONT);
			maxText =
				new ListeningTextField(formatter.format(highest), 6);
			maxText.setFont(CrosssectionDialog.FONT);
			maxText.setMaximumSize(maxText.getPreferredSize());
			maxText.setMinimumSize(maxText.getPreferredSize());
			
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			add(minLabel);
			add(minText);
			add(Box.createHorizontalStrut(8));
			add(maxLabel);
			add(maxText);
		
		}
		
		/**
		 * Return the min.
		 */
		public double getMin()
		{
			// Falls back to the current volume's image minimum when the text does not parse as a
			// double, e.g. empty or "1,5".
			double value =
				viewer.getCurrentVolume().getImageMin();
			try
			{
				value = Double.parseDouble(minText.getText());
			}
			catch (final Exception ex)
			{
			// do nothing
			}
			return value;
		}
		
		/**
		 * Return the max.
		 */
		public double getMax()
		{
			// Same fallback as getMin, using the image maximum.
			double value =
				viewer.getCurrentVolume().getImageMax();
			try
			{
				value = Double.parseDouble(maxText.getText());
			}
			catch (final Exception ex)
			{
			// do nothing
			}
			return value;
		}
	
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the volumes, the coordinate conversions and the slice view that shows the selected
	 * point.
	 */
	private final MangoSliceViewer viewer;

	/**
	 * Volume last read from the viewer by updateCrosssection or updateHighestAndLongest; it is
	 * passed back when selecting timepoints.
	 */
	private Volume currentVolume;

	private CrosssectionDialog dialog;

	/**
	 * Shapes available for cycling; currentShape is the one sampled and highlighted.
	 */
	private LOIShape[] shapes;

	private LOIShape currentShape;

	/**
	 * Points of the current shape in sample order; element i matches values[i], so handlers can
	 * send element i to the viewer.
	 */
	private Vector<?> allPoints;

	/**
	 * Series pinned by keep() and drawn in dark gray under the live line. Holds array references,
	 * but updateCrosssection allocates fresh arrays on each run, so later sampling does not
	 * overwrite a kept series.
	 */
	private final Vector<double[]> keepValues =
		new Vector<double[]>();

	/**
	 * Reused 5x5 circle marking the selected sample.
	 */
	private final Ellipse2D.Double marker = new Ellipse2D.Double();

	/**
	 * Scratch coordinate reused by updateCrosssection for each world conversion.
	 */
	private final Coordinate coor = new Coordinate();

	/**
	 * True while the mouse button is down or the pressed state was set; key steps pass it to the
	 * viewer to show or hide the marker.
	 */
	private boolean isPressed;

	/**
	 * When true, shapes are sampled in millimetre steps of multiplier and the X labels show
	 * distances.
	 */
	private boolean isMillimeterMode;

	private boolean isDerivativesMode;

	private boolean isCumulativesMode;

	/**
	 * The setAs methods keep exactly one of the data, derivatives and cumulatives flags true; the
	 * constructor starts in data mode.
	 */
	private boolean isDataMode;

	/**
	 * True while the Y-axis dialog is open, so the hint box uses the brighter color.
	 */
	private boolean yAxisSelected;

	/**
	 * Set on enter and move, cleared on exit; the dashed Y-axis box is drawn only while it is
	 * true.
	 */
	private boolean mouseIsInside;

	/**
	 * When true, data mode keeps the user's Y range instead of resetting it to the image range;
	 * cleared by resetYAxis.
	 */
	private boolean yAxisSet;

	/**
	 * Number of samples the X axis spans: the longest of the active series and the kept series.
	 * getLineGraph divides by longest - 1.
	 */
	private int longest;

	/**
	 * Selected sample index, or -1 when none is selected.
	 */
	private int currentIndex;

	/**
	 * Dimensions and voxel sizes of the base volume, used for bounds checks and for
	 * index-to-millimetre scaling.
	 */
	private final int xDim;

	private final int yDim;

	private final int zDim;

	/**
	 * Top of the Y range; together with lowest, it maps values to pixel rows.
	 */
	private double highest;

	private double lowest;

	/**
	 * Raw samples along the shape.
	 */
	private double[] values;

	/**
	 * derivatives[i] = values[i] - values[i-1], with derivatives[0] = 0.
	 */
	private double[] derivatives;

	/**
	 * Running sum of values.
	 */
	private double[] cumulatives;

	/**
	 * Average of the active series, drawn as a tick on the Y axis in data mode.
	 */
	private double mean;

	/**
	 * Millimetre step between samples in millimetre mode; it also converts an index to a distance.
	 * Starts at 1.0.
	 */
	private double multiplier;

	private final double xSize;

	private final double ySize;

	private final double zSize;

	// this is a dashed line
	private static final Stroke strokeDash =
		new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
			BasicStroke.JOIN_MITER, 10.0f, new float[] { 5.0f, 5.0f }, 0.0f);

	/**
	 * Semi-transparent outline for the dashed box around the Y-label margin, drawn while the
	 * pointer is over the graph with no sample selected.
	 */
	public static final Color yAxisColor = new Color(200, 200, 200, 128);

	/**
	 * Opaque variant used while the Y-axis dialog is open.
	 */
	public static final Color yAxisColorSelected = new Color(200, 200, 200);

	/**
	 * Margins between the component edge and the plot area; the left one holds the Y labels and
	 * the bottom one the X labels.
	 */
	private final static int insetsLeft = 60;

	private final static int insetsRight = 25;

	private final static int insetsTop = 15;

	private final static int insetsBot = 30;

	/**
	 * Used for tick labels and the mean label.
	 */
	private final static Font font = new Font(Font.SANS_SERIF, Font.BOLD, 10);

	private final static Font mediumFont =
		new Font(Font.SANS_SERIF, Font.BOLD, 14);

	// copy of above with plain text
	private final static Font mediumFont2 =
		new Font(Font.SANS_SERIF, Font.PLAIN, 14);

	/**
	 * Used for the large value readout at the selected sample.
	 */
	private final static Font largeFont =
		new Font(Font.SANS_SERIF, Font.PLAIN, 40);

	/**
	 * formatter serves the X ticks and distances; formatterLarge serves the Y ticks, the mean and
	 * the value readout.
	 */
	private static final DisplayNumberFormatter formatter =
		new DisplayNumberFormatter(0);

	private static final DisplayNumberFormatter formatterLarge =
		new DisplayNumberFormatter(1);

	// this is a regular line
	private final static Stroke stroke = new BasicStroke(2.0f);

	/**
	 * Half-transparent black for the selection marker.
	 */
	private final static Color DATA_COLOR = new Color(0, 0, 0, 128);

	/**
	 * This class does the actual graphing of the information.
	 * 
	 * @see javax.swing.JComponent
	 */
	public Crosssection(final MangoSliceViewer aViewer)
	{
		
		// Dimensions and sizes come from the base volume, while sampling later reads
		// viewer.getCurrentVolume().
		viewer = aViewer;
		final Volume volume = viewer.getVolume();
		
		xDim = volume.getXDim();
		yDim = volume.getYDim();
		zDim = volume.getZDim();
		xSize = volume.getXSize();
		ySize = volume.getYSize();
		zSize = volume.getZSize();
		
		// -1 means no sample selected.
		currentIndex = -1;
		
		multiplier = 1.0;
		
		addMouseListener(this);
		addMouseMotionListener(this);
		
		setPreferredSize(CrosssectionDialog.CROSSSECTION_SIZE);
		
		// do this as standard
		isDataMode = true;
	
	}

	/**
	 * Returns the series of the active mode, or null if nothing has been sampled.
	 */
	public double[] getValues()
	{
		double[] drawValues = null;
		if (isDataMode)
		{
			drawValues = values;
		}
		else if (isDerivativesMode)
		{
			drawValues = derivatives;
		}
		else if (isCumulativesMode)
		{
			drawValues = cumulatives;
		}
		return drawValues;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public Vector<double[]> getKeepValues()
	{
		return keepValues;
	}
	
	public Vector<?> allPoints()
	{
		return allPoints;
	}

	/**
	 * The dialog owns the Y-axis option pane and receives shapeSelectionChanged notices.
	 */
	public void setParentFrame(final CrosssectionDialog aFrame)
	{
		dialog = aFrame;
	}
	
	public JFrame getParentFrame()
	{
		return dialog;
	}
	
	/**
	 * Clears highlighting on the old shapes before swapping, so none stays highlighted. It keeps
	 * the current shape if the same object is in the new array and otherwise picks the first one,
	 * then highlights and resamples. A null or empty array clears the current shape.
	 */
	public void setShapes(final LOIShape[] someShape)
	{
		updateHighlighting(true);
		shapes = someShape;
		if (shapes != null && shapes.length > 0)
		{
			// This local shadows the field, so the selected sample index is not changed here.
			int currentIndex = 0;
			if (currentShape != null)
			{
				for (int ctr = 0; ctr < shapes.length; ctr++)
				{
					if (currentShape == shapes[ctr])
					{
						currentIndex = ctr;
					}
				}
			}
			currentShape = shapes[currentIndex];
		}
		else
		{
			currentShape = null;
		}
		updateHighlighting();
		updateCrosssection();
	}

	public LOIShape[] getShapes()
	{
		return shapes;
	}

	/**
	 * Linear search by identity; returns 0 when currentShape is null or not found.
	 */
	private int getCurrentIndex()
	{
		int currentIndex = 0;
		if (currentShape != null)
		{
			for (int ctr = 0; ctr < shapes.length; ctr++)
			{
				if (currentShape == shapes[ctr])
				{
					currentIndex = ctr;
				}
			}
		}
		return currentIndex;
	}

	/**
	 * True whenever any shape exists, because nextShape wraps around.
	 */
	public boolean hasNextShape()
	{
		return (shapes != null && shapes.length > 0);
	}

	public boolean hasPrevShape()
	{
		final int currentIndex = getCurrentIndex();
		return (shapes != null && shapes.length > 0 && currentIndex > 0);
	}

	/**
	 * Wraps: with 3 shapes, index 2 becomes (2 + 1) % 3 = 0. Needs a non-empty shapes array.
	 */
	public void nextShape()
	{
		int currentIndex = getCurrentIndex();
		currentIndex++;
		currentIndex %= shapes.length;
		currentShape = shapes[currentIndex];
		updateHighlighting();
		updateCrosssection();
	}

	/**
	 * Steps back one without wrapping, so it needs hasPrevShape() to be true.
	 */
	public void prevShape()
	{
		final int currentIndex = getCurrentIndex();
		currentShape = shapes[currentIndex - 1];
		updateHighlighting();
		updateCrosssection();
	}

	private void updateHighlighting()
	{
		updateHighlighting(false);
	}

	/**
	 * With clearOnly false, exactly the current shape is highlighted; with true, every shape is
	 * unhighlighted.
	 */
	private void updateHighlighting(final boolean clearOnly)
	{
		if (shapes != null)
		{
			for (int ctr = 0; ctr < shapes.length; ctr++)
			{
				if (clearOnly)
				{
					shapes[ctr].setHighlighted(false);
				}
				else
				{
					shapes[ctr].setHighlighted(shapes[ctr] == currentShape);
				}
			}
		}
	}

	/**
	 * This callback and the three below do nothing here; only selection changes and edits to the
	 * current shape affect the graph.
	 */
	public void shapeChangingStopped(final LOIShape aShape)
	{
	// do nothing
	}

	public void shapeAdded(final LOIShape aShape)
	{
	// do nothing
	}

	public void shapeDeleted(final LOIShape aShape)
	{
	// do nothing
	}

	public void updateAllLines()
	{
	// do nothing
	}

	/**
	 * Forwarded only once a dialog has been attached.
	 */
	public void shapeSelectionChanged()
	{
		if (dialog != null)
		{
			dialog.selectionChanged();
		}
	}

	/**
	 * Edits to other shapes do not trigger resampling.
	 */
	public void shapeChanged(final LOIShape aShape)
	{
		if (aShape == currentShape)
		{
			updateCrosssection();
		}
	}

	/**
	 * Maps sample i to x = insetsLeft + width * i / (longest - 1) and value v to y = insetsTop +
	 * height - height * (v - lowest) / (highest - lowest). For a 485x245 component (a 400x200
	 * plot) with longest 5, lowest 0 and highest 100, sample 2 with value 25 lands at (260, 165).
	 * Returns null for null or empty input; a series shorter than longest stops before the right
	 * edge.
	 */
	public Shape getLineGraph(final double[] someValues)
	{
		GeneralPath path = null;
		final int width =
			(int) (getSize().getWidth() - (insetsLeft + insetsRight));
		final int height =
			(int) (getSize().getHeight() - (insetsTop + insetsBot));
		if (someValues != null && someValues.length > 0)
		{
			path = new GeneralPath();
			// Coordinates are truncated to whole pixels.
			path.moveTo(insetsLeft,
				(int) (height + insetsTop - height *
					((someValues[0] - lowest) / (highest - lowest))));
			for (int ctr = 1; ctr < someValues.length; ctr++)
			{
				path.lineTo((int) (insetsLeft + width *
					(ctr / ((double) longest - 1))),
					(int) (height + insetsTop - height *
						((someValues[ctr] - lowest) / (highest - lowest))));
			}
		}
		return path;
	}

	public LOIShape getCurrentShape()
	{
		return currentShape;
	}

	/**
	 * Drops the current shape and all three series; the kept list and the Y range stay as they
	 * are.
	 */
	public void clearCurrent()
	{
		currentShape = null;
		updateHighlighting();
		values = null;
		derivatives = null;
		cumulatives = null;
	}

	/**
	 * Keeping needs a current shape; keep() itself ignores empty series.
	 */
	public boolean canKeep()
	{
		if (currentShape == null)
		{
			return false;
		}
		return true;
	}

	public boolean hasKeptValues()
	{
		return (keepValues.size() > 0);
	}

	/**
	 * Pins the active series by reference. updateHighestAndLongest is not called here, so longest
	 * and the Y range stay as they were until the next call.
	 */
	public void keep()
	{
		if (isDataMode && values != null && values.length > 0)
		{
			keepValues.add(values);
		}
		else if (isDerivativesMode && derivatives != null &&
			derivatives.length > 0)
		{
			keepValues.add(derivatives);
		}
		else if (isCumulativesMode && cumulatives != null &&
			cumulatives.length > 0)
		{
			keepValues.add(cumulatives);
		}
		repaint();
	}

	/**
	 * Recomputes the range after emptying, which can shrink longest back to the live series.
	 */
	public void clear()
	{
		keepValues.clear();
		updateHighestAndLongest();
		repaint();
	}

	/**
	 * Takes effect on the next updateCrosssection.
	 */
	public void setMillimeterMode(final boolean bool)
	{
		isMillimeterMode = bool;
	}

	/**
	 * Takes effect on the next updateCrosssection and on the next repaint of labels.
	 */
	public void setMultiplier(final double mul)
	{
		multiplier = mul;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	/**
	 * Lets the next updateHighestAndLongest in data mode restore the image range.
	 */
	public void resetYAxis()
	{
		yAxisSet = false;
	}

	/**
	 * Data mode uses the volume's image min and max unless the user has fixed the axis. The
	 * derivative and cumulative modes scan the active series. Kept series widen the Y range only
	 * in those two modes, but any kept series can lengthen longest.
	 */
	public void updateHighestAndLongest()
	{
		currentVolume = viewer.getCurrentVolume();
		
		if (isDataMode)
		{
			if (!yAxisSet)
			{
				lowest =
					currentVolume.getImageMin();
				highest =
					currentVolume.getImageMax();
				// Equal bounds would make highest - lowest zero in every value-to-pixel mapping,
				// so the display range is used instead.
				if (lowest == highest)
				{
					lowest =
						currentVolume.getDisplayMin();
					highest =
						currentVolume.getDisplayMax();
				}
			}
		}
		else if (isDerivativesMode)
		{
			if (currentShape != null)
			{
				// The range is the min and max over the series; for derivatives it includes the
				// leading 0.
				lowest = highest = derivatives[0];
				for (int ctr = 1; ctr < derivatives.length; ctr++)
				{
					if (derivatives[ctr] > highest)
					{
						highest = derivatives[ctr];
					}
					if (derivatives[ctr] < lowest)
					{
						lowest = derivatives[ctr];
					}
				}
			}
		}
		else if (isCumulativesMode)
		{
			if (currentShape != null)
			{
				lowest = highest = cumulatives[0];
				for (int ctr = 1; ctr < cumulatives.length; ctr++)
				{
					if (cumulatives[ctr] > highest)
					{
						highest = cumulatives[ctr];
					}
					if (cumulatives[ctr] < lowest)
					{
						lowest = cumulatives[ctr];
					}
				}
			}
		}
		// longest starts from the active series length and grows with the kept series.
		longest = 0;
		if (isDataMode && values != null && values.length > 0)
		{
			longest = values.length;
		}
		else if (isDerivativesMode && derivatives != null &&
			derivatives.length > 0)
		{
			longest = derivatives.length;
		}
		else if (isCumulativesMode && cumulatives != null &&
			cumulatives.length > 0)
		{
			longest = cumulatives.length;
		}
		if (keepValues.size() > 0)
		{
			final Enumeration<double[]> en = keepValues.elements();
			while (en.hasMoreElements())
			{
				final double[] someValues = en.nextElement();
				// The identity check skips a kept series that is the live values array itself.
				if (someValues != values)
				{
					if (isDerivativesMode || isCumulativesMode)
					{
						for (int ctr = 0; ctr < someValues.length; ctr++)
						{
							if (someValues[ctr] > highest)
							{
								highest = someValues[ctr];
							}
							if (someValues[ctr] < lowest)
							{
								lowest = someValues[ctr];
							}
						}
					}
					if (longest < someValues.length)
					{
						longest = someValues.length;
					}
				}
			}
		}
	}

	/**
	 * Recomputes all three series for the current shape in one pass, then the mean of the active
	 * series, then the range, then repaints. With no current shape it clears the series instead
	 * but still refreshes the range.
	 */
	public void updateCrosssection()
	{
		if (currentShape != null)
		{
			final int currentSliceDirection =
				currentShape.getSliceDirection();
			final int currentSliceNum = currentShape.getSliceNum();
			int ctr = 0;
			final boolean isWorldMode = viewer.getToolBox().isWorldMode();
			final boolean isIndexTransformMode =
				viewer.isCurrentIndexTransformMode();
			final boolean isWorldTransformMode =
				viewer.isCurrentWorldTransformMode();
			double ctrZ = 0;
			double ctrY = 0;
			double ctrX = 0;
			double currentValue;
			mean = 0;
			currentVolume = viewer.getCurrentVolume();
			// Millimetre mode asks the shape for points spaced by multiplier; otherwise it asks
			// for its index-space points.
			if (isMillimeterMode)
			{
				allPoints = currentShape.calculateAllPointsMM(multiplier);
			}
			else
			{
				allPoints = currentShape.calculateAllPoints();
			}
			values = new double[allPoints.size()];
			derivatives = new double[allPoints.size()];
			cumulatives = new double[allPoints.size()];
			final Enumeration<?> en = allPoints.elements();
			Point2D currentPoint = null;
			while (en.hasMoreElements())
			{
				currentPoint = (Point2D) en.nextElement();
				// Maps the 2D shape point onto volume axes. Direction 0 fixes Z at the slice
				// number. Direction 1 fixes Y. Direction 2 fixes X and uses the point's X and Y as
				// volume Y and Z. Other values keep the previous point's coordinates, or 0 for the
				// first point.
				if (currentSliceDirection == 0)
				{
					ctrX = currentPoint.getX();
					ctrY = currentPoint.getY();
					ctrZ = currentSliceNum;
				}
				else if (currentSliceDirection == 1)
				{
					ctrX = currentPoint.getX();
					ctrY = currentSliceNum;
					ctrZ = currentPoint.getY();
				}
				else if (currentSliceDirection == 2)
				{
					ctrX = currentSliceNum;
					ctrY = currentPoint.getX();
					ctrZ = currentPoint.getY();
				}
				// In millimetre mode only the slice axis is multiplied by its voxel size; the
				// in-plane coordinates are passed on as given. For example, direction 0 with slice
				// 10 and zSize 2.5 gives z = 25.
				if (isMillimeterMode)
				{
					if (isWorldMode)
					{
						if (currentSliceDirection == 0)
						{
							coor.setValues(ctrX, ctrY, ctrZ * zSize);
						}
						else if (currentSliceDirection == 1)
						{
							coor.setValues(ctrX, ctrY * ySize, ctrZ);
						}
						else if (currentSliceDirection == 2)
						{
							coor.setValues(ctrX * xSize, ctrY, ctrZ);
						}
						// coor is converted in place before sampling; the final argument of the
						// lookup mirrors isWorldTransformMode.
						viewer.convertMMToWorldCoordinate(coor);
						if (isWorldTransformMode)
						{
							currentValue =
								currentVolume.getVoxelValueAtCoordinate(
									coor.xDbl, coor.yDbl, coor.zDbl, true);
							values[ctr] = currentValue;
						}
						else
						{
							currentValue =
								currentVolume.getVoxelValueAtCoordinate(
									coor.xDbl, coor.yDbl, coor.zDbl, false);
							values[ctr] = currentValue;
						}
					}
					else if (currentSliceDirection == 0)
					{
						// Outside world mode, millimetre positions go straight to
						// getVoxelValueAtMM along with the volume's current index-transform index.
						currentValue =
							currentVolume.getVoxelValueAtMM(ctrX, ctrY, ctrZ *
								zSize, isIndexTransformMode,
								currentVolume.getCurrentIndexTransformIndex());
						values[ctr] = currentValue;
					}
					else if (currentSliceDirection == 1)
					{
						currentValue =
							currentVolume.getVoxelValueAtMM(ctrX, ctrY * ySize,
								ctrZ, isIndexTransformMode,
								currentVolume.getCurrentIndexTransformIndex());
						values[ctr] = currentValue;
					}
					else if (currentSliceDirection == 2)
					{
						currentValue =
							currentVolume.getVoxelValueAtMM(ctrX * xSize, ctrY,
								ctrZ, isIndexTransformMode,
								currentVolume.getCurrentIndexTransformIndex());
						values[ctr] = currentValue;
					}
				}
				else if (isWorldMode)
				{
					coor.setValues(ctrX, ctrY, ctrZ);
					viewer.convertIndexToWorldCoordinate(coor);
					if (isWorldTransformMode)
					{
						currentValue =
							currentVolume.getVoxelValueAtCoordinate(
								coor.xDbl, coor.yDbl, coor.zDbl, true);
						values[ctr] = currentValue;
					}
					else
					{
						currentValue =
							currentVolume.getVoxelValueAtCoordinate(
								coor.xDbl, coor.yDbl, coor.zDbl, false);
						values[ctr] = currentValue;
					}
				}
				else
				{
					// Index mode: points outside the volume read as 0. Inside, each axis is
					// truncated to a voxel index before scaling, so x = 3.7 with xSize 2 samples
					// at 3 * 2 = 6.
					if (ctrX >= 0 && ctrX < xDim && ctrY >= 0 && ctrY < yDim &&
						ctrZ >= 0 && ctrZ < zDim)
					{
						if (isIndexTransformMode)
						{
							currentValue =
								currentVolume.getVoxelValueAtMM((int) ctrX *
									xSize, (int) ctrY * ySize, (int) ctrZ *
									zSize, true, 0);
							values[ctr] = currentValue;
						}
						else
						{
							currentValue =
								currentVolume.getVoxelValueAtMM((int) ctrX *
									xSize, (int) ctrY * ySize, (int) ctrZ *
									zSize, false, 0);
							values[ctr] = currentValue;
						}
					}
					else
					{
						values[ctr] = 0.0;
					}
				}
				// Example: values 3, 5, 4 give derivatives 0, 2, -1 and cumulatives 3, 8, 12.
				if (ctr == 0)
				{
					derivatives[0] = 0;
				}
				else
				{
					derivatives[ctr] = values[ctr] - values[ctr - 1];
				}
				if (ctr == 0)
				{
					cumulatives[ctr] = values[ctr];
				}
				else
				{
					cumulatives[ctr] = values[ctr] + cumulatives[ctr - 1];
				}
				// The mean sums only the active series and is divided by that series' length
				// below.
				if (isDataMode)
				{
					mean += values[ctr];
				}
				else if (isDerivativesMode)
				{
					mean += derivatives[ctr];
				}
				else if (isCumulativesMode)
				{
					mean += cumulatives[ctr];
				}
				ctr++;
			}
			if (isDataMode && values != null && values.length > 0)
			{
				mean /= values.length;
			}
			else if (isDerivativesMode && derivatives != null &&
				derivatives.length > 0)
			{
				mean /= derivatives.length;
			}
			else if (isCumulativesMode && cumulatives != null &&
				cumulatives.length > 0)
			{
				mean /= cumulatives.length;
			}
		}
		else
		{
			// With no shape the series are nulled, but the range update and repaint below still
			// run.
			clearCurrent();
		}
		updateHighestAndLongest();
		repaint();
	}

	/**
	 * Samples every shape the same way updateCrosssection samples the current one and returns one
	 * row per shape, holding only the active mode's series. The fields used for drawing are left
	 * untouched. shapes must be non-null.
	 */
	public double[][] getAllData()
	{
		final double[][] data = new double[shapes.length][];
		
		// go through each shape
		for (int ctrS = 0; ctrS < data.length; ctrS++)
		{
			final LOIShape shape = shapes[ctrS];
			
			final int currentSliceDirection = shape.getSliceDirection();
			final int currentSliceNum = shape.getSliceNum();
			Vector<?> points = null;
			int ctr = 0;
			// A local Coordinate leaves the shared scratch field untouched.
			final Coordinate coor = new Coordinate();
			final boolean isWorldMode = viewer.getToolBox().isWorldMode();
			final boolean isIndexTransformMode =
				viewer.isCurrentIndexTransformMode();
			final boolean isWorldTransformMode =
				viewer.isCurrentWorldTransformMode();
			double ctrZ = 0;
			double ctrY = 0;
			double ctrX = 0;
			double previous = 0;
			@SuppressWarnings("hiding")
			final Volume volume = viewer.getCurrentVolume();
			if (isMillimeterMode)
			{
				points = shape.calculateAllPointsMM(multiplier);
			}
			else
			{
				points = shape.calculateAllPoints();
			}
			data[ctrS] = new double[points.size()];
			final Enumeration<?> en = points.elements();
			Point2D currentPoint = null;
			while (en.hasMoreElements())
			{
				double value = 0;
				currentPoint = (Point2D) en.nextElement();
				if (currentSliceDirection == 0)
				{
					ctrX = currentPoint.getX();
					ctrY = currentPoint.getY();
					ctrZ = currentSliceNum;
				}
				else if (currentSliceDirection == 1)
				{
					ctrX = currentPoint.getX();
					ctrY = currentSliceNum;
					ctrZ = currentPoint.getY();
				}
				else if (currentSliceDirection == 2)
				{
					ctrX = currentSliceNum;
					ctrY = currentPoint.getX();
					ctrZ = currentPoint.getY();
				}
				if (isMillimeterMode)
				{
					if (isWorldMode)
					{
						if (currentSliceDirection == 0)
						{
							coor.setValues(ctrX, ctrY, ctrZ * zSize);
						}
						else if (currentSliceDirection == 1)
						{
							coor.setValues(ctrX, ctrY * ySize, ctrZ);
						}
						else if (currentSliceDirection == 2)
						{
							coor.setValues(ctrX * xSize, ctrY, ctrZ);
						}
						viewer.convertMMToWorldCoordinate(coor);
						if (isWorldTransformMode)
						{
							value =
								volume.getVoxelValueAtCoordinate(coor.xDbl,
									coor.yDbl, coor.zDbl, true);
						}
						else
						{
							value =
								volume.getVoxelValueAtCoordinate(coor.xDbl,
									coor.yDbl, coor.zDbl, false);
						}
					}
					else if (currentSliceDirection == 0)
					{
						value =
							volume.getVoxelValueAtMM(ctrX, ctrY, ctrZ * zSize,
								isIndexTransformMode,
								currentVolume.getCurrentIndexTransformIndex());
					}
					else if (currentSliceDirection == 1)
					{
						value =
							volume.getVoxelValueAtMM(ctrX, ctrY * ySize, ctrZ,
								isIndexTransformMode,
								currentVolume.getCurrentIndexTransformIndex());
					}
					else if (currentSliceDirection == 2)
					{
						value =
							volume.getVoxelValueAtMM(ctrX * xSize, ctrY, ctrZ,
								isIndexTransformMode,
								currentVolume.getCurrentIndexTransformIndex());
					}
				}
				else if (isWorldMode)
				{
					coor.setValues(ctrX, ctrY, ctrZ);
					viewer.convertIndexToWorldCoordinate(coor);
					if (isWorldTransformMode)
					{
						value =
							volume.getVoxelValueAtCoordinate(coor.xDbl,
								coor.yDbl, coor.zDbl, true);
					}
					else
					{
						value =
							volume.getVoxelValueAtCoordinate(coor.xDbl,
								coor.yDbl, coor.zDbl, false);
					}
				}
				else
				{
					if (ctrX >= 0 && ctrX < xDim && ctrY >= 0 && ctrY < yDim &&
						ctrZ >= 0 && ctrZ < zDim)
					{
						if (isIndexTransformMode)
						{
							value =
								volume.getVoxelValueAtMM((int) ctrX * xSize,
									(int) ctrY * ySize, (int) ctrZ * zSize,
									true, 0);
						}
						else
						{
							value =
								volume.getVoxelValueAtMM((int) ctrX * xSize,
									(int) ctrY * ySize, (int) ctrZ * zSize,
									false, 0);
						}
					}
					else
					{
						value = 0.0;
					}
				}
				// Derivatives subtract previous, the raw value at the prior point; cumulatives add
				// to the prior output cell.
				if (isDataMode)
				{
					data[ctrS][ctr] = value;
				}
				else if (isDerivativesMode)
				{
					if (ctr == 0)
					{
						data[ctrS][ctr] = 0;
					}
					else
					{
						data[ctrS][ctr] = value - previous;
					}
					previous = value;
				}
				else if (isCumulativesMode)
				{
					if (ctr == 0)
					{
						data[ctrS][ctr] = value;
					}
					else
					{
						data[ctrS][ctr] = value + data[ctrS][ctr - 1];
					}
				}
				ctr++;
				previous = value;
			}
		}
		
		return data;
	}

	/**
	 * Delegates to doPaint with the component size so captureImage can render the same picture
	 * offscreen.
	 */
	@Override
	public void paintComponent(final Graphics g)
	{
		final Graphics2D g2d = (Graphics2D) g;
		doPaint(g2d, getSize().width, getSize().height);
	}
	
	/**
	 * Draws the background, axes, tick labels, kept series and live series. When a sample is
	 * selected it adds the marker, the value and the position; with nothing to show it prints a
	 * prompt. It relies on longest, lowest and highest as set by updateHighestAndLongest.
	 */
	public void doPaint(final Graphics2D g2d, final int sizeWidth, final int sizeHeight)
	{
		final int width = sizeWidth - (insetsLeft + insetsRight);
		final int height = sizeHeight - (insetsTop + insetsBot);
		final Stroke oldStroke = g2d.getStroke();
		g2d.setFont(font);
		g2d.setColor(Color.GRAY);
		// The clip region is filled as the background, so the graphics must carry a clip;
		// captureImage sets one.
		g2d.fill(g2d.getClip());
		g2d.setColor(Color.WHITE);
		// lines for the X- and Y-axis
		g2d.drawLine(insetsLeft, height + insetsTop, width + insetsLeft, height
			+ insetsTop);
		g2d.drawLine(insetsLeft, insetsTop, insetsLeft, height + insetsTop);
		double[] drawValues = null;
		if (isDataMode)
		{
			drawValues = values;
		}
		else if (isDerivativesMode)
		{
			drawValues = derivatives;
		}
		else if (isCumulativesMode)
		{
			drawValues = cumulatives;
		}
		if ((drawValues != null && drawValues.length > 0)
			|| keepValues.size() > 0)
		{
			// five evenly spaced tick labels along the X-axis
			int startX;
			double temp;
			// Ticks sit at 0, 25, 50, 75 and 100 percent of the width. Index labels are 1-based,
			// so longest 101 gives 1, 26, 51, 76, 101. In millimetre mode with multiplier 0.5 the
			// same ticks read 0, 12, 25, 37, 50 after truncation.
			for (int ctr = 0; ctr < 5; ctr++)
			{
				String string = "";
				if (isMillimeterMode)
				{
					temp = ((longest - 1) * (0.25 * ctr)) * multiplier;
				}
				else
				{
					temp = ((longest - 1) * (0.25 * ctr)) + 1;
				}
				// With fewer than 5 samples the quarter positions stay fractional, e.g. longest 3
				// gives 1.5 at the first quarter.
				if (longest >= 5)
				{
					temp = (int) temp;
				}
				string += formatter.format(temp);
				TextLayout textLayout =
					new TextLayout(string, font, g2d.getFontRenderContext());
				int textLayoutWidth = (int) textLayout.getBounds().getWidth();
				startX = (int) (width * (0.25 * ctr)) + insetsLeft;
				g2d.drawLine(startX, height + insetsTop, startX, height +
					insetsTop + 2);
				g2d.drawString(string, startX - (textLayoutWidth / 2), height +
					insetsTop + 15);
			}
			// five evenly spaced tick labels along the Y-axis
			double startY;
			// Labels run top to bottom from highest to lowest. The +5 baseline offset is undone by
			// -5 for the tick, so the tick sits on the value's pixel row.
			for (int ctr = 0; ctr < 5; ctr++)
			{
				String string = "";
				string += formatterLarge.format(((highest - lowest) *
					(0.25 * (4 - ctr))) + lowest);
				TextLayout textLayout =
					new TextLayout(string, font, g2d.getFontRenderContext());
				int textLayoutWidth = (int) textLayout.getBounds().getWidth();
				startY = (int) (height * (0.25 * ctr)) + insetsTop + 5;
				g2d.drawLine(insetsLeft - 2, (int) startY - 5, insetsLeft, (int)
					startY - 5);
				g2d.drawString(string, (insetsLeft / 2) - (textLayoutWidth / 2),
					(int) startY);
			}
			g2d.setStroke(stroke);
			// draw kept lines
			g2d.setColor(Color.DARK_GRAY);
			final Enumeration<double[]> en = keepValues.elements();
			while (en.hasMoreElements())
			{
				@SuppressWarnings("hiding")
				final double[] someValues = en.nextElement();
				// The live series is skipped here and drawn on top in white.
				if (someValues != drawValues)
				{
					g2d.draw(getLineGraph(someValues));
				}
			}
			// draw the line itself
			if (drawValues != null && drawValues.length > 0)
			{
				g2d.setColor(Color.WHITE);
				g2d.draw(getLineGraph(drawValues));
				if (currentIndex != -1)
				{
					// draw the marker
					g2d.setColor(DATA_COLOR);
					// Uses the same mapping as getLineGraph, shifted by 2 so the 5-pixel circle
					// centres on the sample.
					marker.setFrame((int) (insetsLeft + width *
						(currentIndex / ((double) longest - 1))) - 2, (int)
						(height + insetsTop - height * ((drawValues[currentIndex] -
							lowest) / (highest - lowest))) - 2, 5, 5);
					g2d.draw(marker);
					g2d.setFont(largeFont);
					final String valueString = formatterLarge.format(drawValues[currentIndex]);
					TextLayout textLayout =
						new TextLayout(valueString, largeFont, g2d.getFontRenderContext());
					int textLayoutWidth = (int) textLayout.getBounds().getWidth();
					final int textLayoutHeight = (int) textLayout.getBounds().getHeight();
					// The value readout is centred horizontally in the plot and placed one text
					// height below its middle.
					g2d.drawString(valueString, (width / 2) - (textLayoutWidth / 2) +
						insetsLeft, (height / 2) + (textLayoutHeight) / 1);
					g2d.setFont(mediumFont);
					// also draw the index number or millimeter distance
					String pointString = null;
					// In millimetre mode the distance is index * multiplier, so index 40 at 0.5
					// reads 20 mm; otherwise the index is shown 1-based.
					if (isMillimeterMode)
					{
						pointString =
							" (Distance = " +
								formatter.format(currentIndex * multiplier) +
								" mm)";
					}
					else
					{
						pointString = " (Index = " + (currentIndex + 1) + ")";
					}
					textLayout =
						new TextLayout(pointString, mediumFont, g2d.getFontRenderContext());
					textLayoutWidth = (int)textLayout.getBounds().getWidth();
					final int textLayoutHeight2 = (int)textLayout.getBounds().getHeight();
					g2d.drawString(pointString, (width / 2) - (textLayoutWidth / 2) +
						insetsLeft, (height / 2) + (textLayoutHeight) / 1 + (textLayoutHeight2 / 2) + 10);
				}
				else
				{
					// With no sample selected, a dashed box outlines the Y-label margin while the
					// pointer is over the graph.
					if (mouseIsInside)
					{
						g2d.setStroke(strokeDash);
						if (yAxisSelected)
						{
							g2d.setColor(yAxisColorSelected);
						}
						else
						{
							g2d.setColor(yAxisColor);
						}
						g2d.drawRect(4, 4, insetsLeft - 8, height +
							insetsBot - 8);
					}
				}
			}
			// The mean tick uses the same value-to-row mapping as the Y labels. With highest 100,
			// lowest 0, mean 25 and height 200, the baseline is at 150 + 15 + 5 = 170 and the tick
			// at 165.
			if (isDataMode && currentIndex != -1)
			{
				g2d.setFont(font);
				g2d.setStroke(oldStroke);
				final String meanString = "" + formatterLarge.format(mean);
				final int meanStartY =
					(int) (((highest - mean) / (highest - lowest)) * height +
						insetsTop + 5);
				g2d.setColor(Color.BLACK);
				g2d.drawLine(insetsLeft - 2, meanStartY - 5, insetsLeft, meanStartY - 5);
				g2d.drawString(meanString, insetsLeft + 4, meanStartY);
			}
		}
		else
		{
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.setFont(mediumFont2);
			final String valueString = "Select a line to begin.";
			final TextLayout textLayout =
				new TextLayout(valueString, mediumFont2, g2d.getFontRenderContext());
			final int textLayoutWidth = (int) textLayout.getBounds().getWidth();
			final int textLayoutHeight = (int) textLayout.getBounds().getHeight();
			g2d.drawString(valueString, (width / 2) - (textLayoutWidth / 2) +
				insetsLeft, (height / 2) + (textLayoutHeight) / 2 + 10);
		}
	}

	/**
	 * Steps one sample right. Past the last sample the selection becomes -1 (none), and the next
	 * step starts again at 0. Each valid step is sent to the viewer: for an isPOI() shape it sets
	 * the timepoint, otherwise it moves the slice-view marker, shown only while pressed.
	 */
	public void incrementSelectedPoint()
	{
		double[] drawValues = null;
		if (isDataMode)
		{
			drawValues = values;
		}
		else if (isDerivativesMode)
		{
			drawValues = derivatives;
		}
		else if (isCumulativesMode)
		{
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0)
		{
			currentIndex++;
			if (currentIndex < 0 || currentIndex >= drawValues.length)
			{
				currentIndex = -1;
			}
			if (!(currentIndex == -1))
			{
				if (currentShape.isPOI())
				{
					viewer.setCurrentTimepoint(currentIndex,
						currentVolume);
				}
				else
				{
					viewer.setShowCrosssectionMarker(isPressed);
					viewer.updateCrosssection((Point2D) allPoints
						.elementAt(currentIndex), isMillimeterMode,
						currentShape.getSliceDirection());
				}
			}
			repaint();
		}
	}

	/**
	 * Steps one sample left, wrapping from 0 or from none (-1) to the last sample, so unlike
	 * incrementing it always leaves a sample selected.
	 */
	public void decrementSelectedPoint()
	{
		double[] drawValues = null;
		if (isDataMode)
		{
			drawValues = values;
		}
		else if (isDerivativesMode)
		{
			drawValues = derivatives;
		}
		else if (isCumulativesMode)
		{
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0)
		{
			currentIndex--;
			if (currentIndex < 0 || currentIndex >= drawValues.length)
			{
				currentIndex = drawValues.length - 1;
			}
			if (!(currentIndex == -1))
			{
				if (currentShape.isPOI())
				{
					viewer.setCurrentTimepoint(currentIndex,
						currentVolume);
				}
				else
				{
					viewer.setShowCrosssectionMarker(isPressed);
					viewer.updateCrosssection((Point2D) allPoints
						.elementAt(currentIndex), isMillimeterMode,
						currentShape.getSliceDirection());
				}
			}
			repaint();
		}
	}

	/**
	 * Pressing with no selection selects sample 0 and sends it to the viewer. For isPOI() shapes
	 * the state changes only when the volume has more than one timepoint. Passing false just
	 * clears the flag and repaints.
	 */
	public void setIsPressedState(final boolean bool)
	{
		if (currentShape != null)
		{
			if (!(currentShape.isPOI()) ||
				(currentShape.isPOI() &&
					currentVolume.getNumTimepoints() > 1))
			{
				// don't mark POIs as pressed if there's only one timepoint
				isPressed = bool;
				if (isPressed)
				{
					if (currentIndex == -1)
					{
						currentIndex = 0;
					}
					if (currentShape.isPOI())
					{
						viewer.setCurrentTimepoint(
							currentIndex, currentVolume);
					}
					else
					{
						viewer.setShowCrosssectionMarker(isPressed);
						viewer.updateCrosssection((Point2D) allPoints
							.elementAt(currentIndex), isMillimeterMode,
							currentShape.getSliceDirection());
					}
				}
			}
		}
		repaint();
	}

	// return true if the current index has changed
	public boolean updateSelectedPoint(final Point aPoint)
	{
		final int oldCurrentIndex = currentIndex;
		double[] drawValues = null;
		if (isDataMode)
		{
			drawValues = values;
		}
		else if (isDerivativesMode)
		{
			drawValues = derivatives;
		}
		else if (isCumulativesMode)
		{
			drawValues = cumulatives;
		}
		final int width =
			(int) (getSize().getWidth() - (insetsLeft + insetsRight));
		currentIndex =
			(int) ((((aPoint.x - (double) insetsLeft) / width *
				(longest - 1.0)) + .5));
		if (drawValues != null && drawValues.length > 0)
		{
			if (currentIndex < 0 || currentIndex >= drawValues.length)
			{
				currentIndex = -1;
			}
		}
		return !(oldCurrentIndex == currentIndex);
	}

	public void mouseClicked(final MouseEvent me)
	{
		// do nothing
	}

	/**
	 * A press on a sample selects it and sends it to the viewer. A press off the samples hides the
	 * marker, and a double-click there opens the Y-axis dialog. An accepted range persists in data
	 * mode until resetYAxis; the other modes recompute the range on their next update.
	 */
	public void mousePressed(final MouseEvent me)
	{
		double[] drawValues = null;
		if (isDataMode)
		{
			drawValues = values;
		}
		else if (isDerivativesMode)
		{
			drawValues = derivatives;
		}
		else if (isCumulativesMode)
		{
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0)
		{
			updateSelectedPoint(me.getPoint());
			isPressed = true;
			if (currentIndex != -1)
			{
				if (currentShape.isPOI())
				{
					viewer.setShowCrosssectionMarker(false);
					viewer.setCurrentTimepoint(currentIndex,
						currentVolume);
				}
				else
				{
					viewer.setShowCrosssectionMarker(true);
					viewer.updateCrosssection((Point2D) allPoints
						.elementAt(currentIndex), isMillimeterMode,
						currentShape.getSliceDirection());
				}
			}
			else
			{
				if (me.getClickCount() == 2)
				{
					yAxisSelected = true;
					repaint();
					final AxisPanel dialogPanel = new AxisPanel();
					final JOptionPaneFocusable jopf =
						new JOptionPaneFocusable(dialog, dialogPanel, "Set Y-Axis",
							JOptionPane.DEFAULT_OPTION);
					// Blocks until the dialog closes; only OK applies the values, and AxisPanel
					// falls back to the image range for fields that do not parse.
					final int selection = jopf.show();
					if (selection == JOptionPane.OK_OPTION)
					{
						yAxisSet = true;
						lowest = dialogPanel.getMin();
						highest = dialogPanel.getMax();
					}
					// Clears the hover and highlight flags so the dashed box is not drawn after
					// the dialog.
					mouseIsInside = false;
					yAxisSelected = false;
				}
				viewer.setShowCrosssectionMarker(false);
			}
			repaint();
		}
	}

	/**
	 * Release always hides the slice-view marker, whatever the selection.
	 */
	public void mouseReleased(final MouseEvent me)
	{
		isPressed = false;
		viewer.setShowCrosssectionMarker(false);
		repaint();
	}

	/**
	 * Entering while pressed re-selects the point under the pointer and calls the viewer's
	 * updateCrosssection regardless of isPOI(); otherwise the marker is hidden.
	 */
	public void mouseEntered(final MouseEvent me)
	{
		double[] drawValues = null;
		mouseIsInside = true;
		if (isDataMode)
		{
			drawValues = values;
		}
		else if (isDerivativesMode)
		{
			drawValues = derivatives;
		}
		else if (isCumulativesMode)
		{
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0)
		{
			if (updateSelectedPoint(me.getPoint()) && isPressed)
			{
				if (currentIndex != -1)
				{
					viewer.setShowCrosssectionMarker(true);
					viewer.updateCrosssection((Point2D) allPoints
						.elementAt(currentIndex), isMillimeterMode,
						currentShape.getSliceDirection());
				}
				else
				{
					viewer.setShowCrosssectionMarker(false);
				}
			}
			else
			{
				viewer.setShowCrosssectionMarker(false);
			}
			repaint();
		}
	}

	/**
	 * Leaving drops the selection, so the graph returns to its unselected look.
	 */
	public void mouseExited(final MouseEvent me)
	{
		mouseIsInside = false;
		currentIndex = -1;
		viewer.setShowCrosssectionMarker(false);
		repaint();
	}

	/**
	 * Only a change of index triggers viewer updates, so moving within one sample does nothing.
	 */
	public void mouseDragged(final MouseEvent me)
	{
		double[] drawValues = null;
		if (isDataMode)
		{
			drawValues = values;
		}
		else if (isDerivativesMode)
		{
			drawValues = derivatives;
		}
		else if (isCumulativesMode)
		{
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0)
		{
			if (updateSelectedPoint(me.getPoint()))
			{
				if (currentIndex != -1)
				{
					if (currentShape.isPOI())
					{
						viewer.setShowCrosssectionMarker(false);
						viewer.setCurrentTimepoint(currentIndex,
							currentVolume);
					}
					else
					{
						viewer.setShowCrosssectionMarker(true);
						viewer.updateCrosssection((Point2D) allPoints
							.elementAt(currentIndex), isMillimeterMode,
							currentShape.getSliceDirection());
					}
				}
				else
				{
					viewer.setShowCrosssectionMarker(false);
				}
				repaint();
			}
		}
	}

	/**
	 * Hovering selects the nearest sample for the readout without notifying the viewer.
	 */
	public void mouseMoved(final MouseEvent me)
	{
		double[] drawValues = null;
		mouseIsInside = true;
		if (isDataMode)
		{
			drawValues = values;
		}
		else if (isDerivativesMode)
		{
			drawValues = derivatives;
		}
		else if (isCumulativesMode)
		{
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0)
		{
			if (updateSelectedPoint(me.getPoint()))
			{
				repaint();
			}
		}
	}

	/**
	 * Forwards to the viewer's toolbox; the accessors below likewise delegate to the viewer.
	 */
	public boolean isWorldMode()
	{
		return viewer.getToolBox().isWorldMode();
	}

	public boolean isCurrentIndexTransformMode()
	{
		return viewer.isCurrentIndexTransformMode();
	}

	public boolean isCurrentWorldTransformMode()
	{
		return viewer.isCurrentWorldTransformMode();
	}

	public Coordinate getWorldOrigin()
	{
		return viewer.getOrigin();
	}

	public boolean isActive(final boolean isFrameActive)
	{
		return viewer.isActive(isFrameActive);
	}

	public void convertIndexToWorldCoordinate(
		final Coordinate coor)
	{
		viewer.convertIndexToWorldCoordinate(coor);
	}

	public Volume getBaseVolume()
	{
		return viewer.getVolume();
	}

	public Volume getCurrentVolume()
	{
		return viewer.getCurrentVolume();
	}

	public double getXSize(final int sliceDirection)
	{
		return viewer.getXSize(sliceDirection);
	}

	public double getYSize(final int sliceDirection)
	{
		return viewer.getYSize(sliceDirection);
	}

	/**
	 * Switching mode empties the kept list, since those arrays hold the previous mode's series,
	 * and resamples. Without a current shape only the flags change.
	 */
	public void setAsDataMode()
	{
		isDataMode = true;
		isDerivativesMode = false;
		isCumulativesMode = false;
		if (currentShape != null)
		{
			clear();
			updateCrosssection();
		}
	}

	public void setAsDerivativesMode()
	{
		isDataMode = false;
		isDerivativesMode = true;
		isCumulativesMode = false;
		if (currentShape != null)
		{
			clear();
			updateCrosssection();
		}
	}

	public void setAsCumulativesMode()
	{
		isDataMode = false;
		isDerivativesMode = false;
		isCumulativesMode = true;
		if (currentShape != null)
		{
			clear();
			updateCrosssection();
		}
	}
	
	/**
	 * Renders into an ARGB image the size of the component; the clip is set because doPaint fills
	 * the clip as its background.
	 */
	public BufferedImage captureImage()
	{
		final BufferedImage bi = new BufferedImage(getSize().width,
			getSize().height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = (Graphics2D) bi.getGraphics();
		g2d.setClip(0, 0, getSize().width, getSize().height);
		doPaint(g2d, getSize().width, getSize().height);
		return bi;
	}
	
	/**
	 * Captures go into the folder of the loaded file.
	 */
	public File getCaptureDir()
	{
		return viewer.getLoadedFile().getParentFile();
	}
	
	/**
	 * Cuts the name at its first dot, so brain.nii.gz becomes brain_crosssection.
	 */
	public String getCaptureName()
	{
		String name = viewer.getLoadedFile().getName();
		if (name.indexOf(".") != -1)
		{
			name = name.substring(0, name.indexOf("."));
		}
		name += "_crosssection";
		return name;
	}
	
	/**
	 * Slice accessors forwarded to the viewer.
	 */
	public int getMainSliceDirection()
	{
		return viewer.getMainSliceDirection();
	}
	
	public int getMainSliceNumber()
	{
		return viewer.getMainSliceNumber();
	}
	
	public int getXDim(final int sliceDirection)
	{
		return viewer.getXDim(sliceDirection);
	}
	
	public int getYDim(final int sliceDirection)
	{
		return viewer.getYDim(sliceDirection);
	}

}
