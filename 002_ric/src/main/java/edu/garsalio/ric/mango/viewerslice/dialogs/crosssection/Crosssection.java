package edu.garsalio.ric.mango.viewerslice.dialogs.crosssection;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.AxisPanel;
import edu.garsalio.ric.mango.viewerslice.operations.LineOps;
import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;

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
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

/** 
 * A graphical canvas that displays the loaded {@link edu.garsalio.ric.volume.Volume Volume}'s values of a selected polyline of interest.
 * 
 * This is drawn in a separate window known as the "Cross-Section" window, available from the Tools menu.
 * 
 */
public class Crosssection extends JComponent implements MouseListener, MouseMotionListener, Capturable {
	/** Reference to the parent {@link CrosssectionTool CrosssectionTool} dialog. */
	private CrosssectionTool dialog;
	/** Reference to the full list of points adhering to the current {@link #currentShape currentShape}. */
	private Vector<Point2D> allPoints;
	/** If true, dislplays the "cumulative sum" values of the {@link #currentShape currentShape} into a graph and a {@link #cumulatives array}. */
	private boolean isCumulativesMode;
	/** If true, displays the data values of the {@link #currentShape currentShape} into a graph and a {@link #values array}. */
	private boolean isDataMode;
	/** If true, displays the disrete derivatives of the {@link #currentShape currentShape} into a graph and a {@link #derivatives array}. */
	private boolean isDerivativesMode;
	/** If true, will display and show calculations in millimeter distance. */
	private boolean isMillimeterMode;
	/** Set to true when the mouse is left-clicked (in the Cross-Section window). */
	private boolean isPressed;
	/** If true, mouse cursor is inside this window. */
	private boolean mouseIsInside;
	/** If true, this is the selected y-axis. */
	private boolean yAxisSelected;
	/** Is true when the axis has been set. */
	private boolean yAxisSet;
	/** The current polyline of interest. To be highlighted in the viewer. */
	private Line currentShape;
	/** All the current polyline of interest for this image. */
	private Line[] shapes;
	/** Marker drawn around the highlighted point of the graph. */
	private final Ellipse2D.Double marker = new Ellipse2D.Double();
	/** Top of the y-axis range. */
	private double highest;
	/** Bottom of the y-axis range. */
	private double lowest;
	/** The average of all the values in the current {@link #values} array of the {@link #currentShape currentShape}. */
	private double mean;
	/** A multipler that is used to convert voxel distances to millimeter distances. */
	private double multiplier;
	/** A Vector of all the saved values. */
	private final Vector<double[]> storedValues = new Vector<>();
	/** Reference to the parent {@link SliceViewer SliceViewer} of this canvas. */
	private final SliceViewer viewer;
	/** The current index of the values in the current array, to be highlighted in the Cross-Section graphical canvas. */
	private int currentIndex;
	/** Longest length of all the stored values. */
	private int longest;
	/** X-dimension of the loaded {@link edu.garsalio.ric.volume.Volume Volume}. */
	private final double xSize;
	/** Y-dimension of the loaded {@link edu.garsalio.ric.volume.Volume Volume}. */
	private final double ySize;
	/** Z-dimension of the loaded {@link edu.garsalio.ric.volume.Volume Volume}. */
	private final double zSize;
	/** The current data values of the {@link #currentShape currentShape}. */
	private double[] values;
	/** The cumulative sums of the values in the current {@link #values values} array. */
	private double[] cumulatives;
	/** The discrete derivatives of the values in the current {@link #values} array. */
	private double[] derivatives;

	/** Reference to the serial UID. */
	private static final long serialVersionUID = 1L;
	/** The default colors for drawing lines. */
	public static final Color DATA_COLOR = new Color(0,0,0,128);
	/** The default colors for drawing the y-axis. */
	public static final Color Y_AXIS_COLOR = new Color(200, 200, 200,128);
	/** The default colors for drawing the y-axis when it is selected. */
	public static final Color Y_AXIS_COLOR_SELECTED = new Color (200, 200, 200);
	/** An instance of the number-to-String formatter, to be used for labeling. */
	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
	/** An instance of the number-to-String formatter, to be used for labeling with larger values. */
	public static final MangoNumberFormatter FORMATTER_LARGE = new MangoNumberFormatter(1);
	/** The default font for the labels. */
	public static final Font FONT = new Font("SansSerif", Font.BOLD, 10);
	/** The font used for the label of the current line. */
	public static final Font FONT_LABEL = new Font("SansSerif", Font.PLAIN, 14);
	/** The large font that is used specifically for the active value. */
	public static final Font FONT_LARGE = new Font("SansSerif", Font.PLAIN, 40);
	/** The medium fonts that is used for the active value and coordinates. */
	public static final Font FONT_MEDIUM = new Font("SansSerif", Font.BOLD, 14);
	/** Another medium font that is used specifically for the text label when no active value exists. */
	public static final Font FONT_MEDIUM2 = new Font("SansSerif", Font.PLAIN, 14);
	/** The default stroke used for painting the actual cross-section graph. */
	public static final Stroke STROKE = new BasicStroke(2);
	/** The default dashed stroke used for outlining the y-axis when the mouse is over. */
	public static final Stroke STROKE_DASH = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[]{5,5}, 0);
	/** The default stroke used for painting stored graphs. */
	public static final Stroke STROKE_STORED = new BasicStroke(3);
	/** GUI spacing. */
	public static final int INSETS_BOTTOM=30, INSETS_LEFT=60, INSETS_RIGHT=25, INSETS_TOP=15;
	public Crosssection(SliceViewer viewer) {
		this.viewer = viewer;

		Volume volume = viewer.getVolume();
		this.xSize = volume.getXSize();
		this.ySize = volume.getYSize();
		this.zSize = volume.getZSize();
		// -1 means no point is highlighted. A multiplier of 1.0 keeps distances in voxel units
		// until one is set.
		this.currentIndex=-1;
		this.multiplier=1.0;
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.setPreferredSize(CrosssectionTool.CROSSSECTION_SIZE);

		//Mode
		isDataMode = true;
	}

	///////////////////////////
	//Capturable Methods
	///////////////////////////
	@Override
	public BufferedImage captureImage() {
		BufferedImage bi = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) bi.getGraphics();

		//Set clip and paint
		g2d.setClip(0, 0, getSize().width, getSize().height);
		doPaint(g2d, getSize().width, getSize().height);

		return bi;
	}

	@Override
	public File getCaptureDir() {
		return viewer.getLoadedFile().getParentFile();
	}

	@Override
	public String getCaptureName() {
		//Use file base name
		String name = viewer.getLoadedFile().getName();
		// Strips everything from the first dot. Example: "brain.nii.gz" becomes "brain", then
		// "brain_crosssection".
		if(name.indexOf('.')!=-1)
			name = name.substring(0, name.indexOf('.'));

		//Add descriptor
		name += "_crosssection";
		return name;
	}

	@Override
	public String getCaptureType() {
		return "cross-section";
	}

	/** Clears all stored values. */
	public void clear() {
		storedValues.clear();

		updateHighestAndLongest();
		repaint();
	}

	/** Returns a multi-dimensional array containing all the values in the current set of lines. */
	public double[][] getAllData() {
		// Builds one row per shape in the active mode, read from the volume independently of the
		// current shape's cached arrays.
		double[][] data=new double[shapes.length][];
		VolumeData volData = new VolumeData(viewer);
		for(int ctrS=0;ctrS<data.length;ctrS++) {
			Line shape = shapes[ctrS];
			int currentSliceDirection=shape.getSliceDirection(), currentSliceNum=shape.getSliceNum();
			Vector<Point2D> points = null;
			double ctrZ=0.0, ctrY=0.0, ctrX=0.0, previous=0.0;

			if(isMillimeterMode)
				points = shape.makeInterpolatedPointsMM(multiplier);
			else
				points = shape.makeInterpolatedPoints();

			data[ctrS]=new double[points.size()];
			int ctr=0;
			for(Iterator<Point2D> it=points.iterator();it.hasNext();) {
				Point2D currentPoint=it.next();
				double value=0.0;

				/***Axial***/
				if(currentSliceDirection==0) {
					ctrX = currentPoint.getX();
					ctrY = currentPoint.getY();
					ctrZ = currentSliceNum;
				}
				/***Coronal***/
				else if(currentSliceDirection==1) {
					ctrX = currentPoint.getX();
					ctrY = currentSliceNum;
					ctrZ = currentPoint.getY();
				}
				/***Sagittal***/
				else if(currentSliceDirection==2) {
					ctrX = currentSliceNum;
					ctrY = currentPoint.getX();
					ctrZ = currentPoint.getY();
				}

				// In millimeter mode only the slice coordinate is scaled by the voxel size of its
				// axis; the in-plane coordinates are used as makeInterpolatedPointsMM returns
				// them.
				if(isMillimeterMode) {

					//Convert the slice coordinate to millimeters
					if(currentSliceDirection==0)
						ctrZ*=zSize;
					else if(currentSliceDirection==1)
						ctrY*=ySize;
					else if(currentSliceDirection==2)
						ctrX*=xSize;

					value=volData.getValueMM(ctrX, ctrY, ctrZ);
				}
				else
					value=volData.getValue((int)ctrX, (int)ctrY, (int)ctrZ);

				//Store Data
				if(isDataMode)
					data[ctrS][ctr]=value;
				else if(isDerivativesMode)
					if(ctr==0)
						data[ctrS][ctr]=0.0;
					else
						data[ctrS][ctr]=(value-previous);
				else if(isCumulativesMode)
					if(ctr==0)
						data[ctrS][ctr]=value;
					else
						data[ctrS][ctr]=(value+data[ctrS][ctr-1]);

				ctr++;
				previous=value;
			}
		}

		return data;
	}

	public Line getCurrentShape() {
		return currentShape;
	}

	public Vector<double[]> getStoredValues() {
		return storedValues;
	}

	public double getMultiplier() { return multiplier; }

	public JFrame getParentFrame() {
		return dialog;
	}

	public Line[] getShapes() {
		return shapes;
	}

	/** Returns a single array containing the values in the line of interest. */
	public double[] getValues() {
		// Returns null when no shape has been computed yet.
		double[] drawValues = null;

		if(isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}

		return drawValues;
	}

	///////////////////////////
	//MouseListener Methods
	///////////////////////////
	@Override
	public void mouseClicked(MouseEvent me) { }

	@Override
	public void mouseDragged(MouseEvent me) {
		double[] drawValues = null;

		if(isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}

		// The viewer marker is only updated when the highlighted index actually changes.
		if(drawValues!=null && drawValues.length>0 && updateSelectedPoint(me.getPoint())) {
			if(currentIndex!=-1) {
				viewer.setShowCrosssectionMarker(true);
				viewer.updateCrosssection(allPoints.elementAt(currentIndex), isMillimeterMode, currentShape.getSliceDirection());
			} else {
				viewer.setShowCrosssectionMarker(false);
			}

			repaint();
		}
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		double[] drawValues = null;
		mouseIsInside=true;

		if(isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}

		if((drawValues)!=null && drawValues.length>0) {
			// Entering the canvas shows the viewer marker only if the button is still held.
			if(updateSelectedPoint(me.getPoint()) && isPressed) {
				if(currentIndex!=-1) {
					viewer.setShowCrosssectionMarker(true);
					viewer.updateCrosssection(allPoints.elementAt(currentIndex), isMillimeterMode, currentShape.getSliceDirection());
				} else {
					viewer.setShowCrosssectionMarker(false);
				}
			} else {
				viewer.setShowCrosssectionMarker(false);
			}

			repaint();
		}
	}

	@Override
	public void mouseExited(MouseEvent me) {
		mouseIsInside=false;
		currentIndex=-1;
		viewer.setShowCrosssectionMarker(false);

		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		double[] drawValues = null;
		mouseIsInside=true;

		if(isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}

		if(drawValues!=null && drawValues.length>0 && updateSelectedPoint(me.getPoint()))
			repaint();
	}

	@Override
	public void mousePressed(MouseEvent me) {
		double[] drawValues = null;

		if(isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}

		//In case it hasn't done so earlier.
		//This comes in handy if the user uses "next shape" or "prev shape" but has already moved away from the desired slice.
		navigateViewerToCurrentShape();

		if(drawValues!=null && drawValues.length>0) {
			updateSelectedPoint(me.getPoint());
			isPressed=true;

			//Double clicked
			if(me.getClickCount()==2) {
				yAxisSelected = true;		
				repaint();

				//Show y-min/y-max input
				Volume currentVolume = viewer.getCurrentVolume();
				AxisPanel dialogPanel = new AxisPanel(lowest, highest, yAxisSet, currentVolume.getImageMin(), currentVolume.getImageMax());
				MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(dialog, dialogPanel, "Set Y-Axis", JOptionPane.DEFAULT_OPTION);
				int selection = jopf.show();

				if(selection==JOptionPane.OK_OPTION) {
					yAxisSet = dialogPanel.isGlobalAxisMode();

					if(yAxisSet) {
						lowest = dialogPanel.getMin();
						highest = dialogPanel.getMax();
					} else {
						updateHighestAndLongest();
					}
				}

				// Hover and selection state are reset after the dialog closes; the next mouse move
				// sets mouseIsInside again.
				mouseIsInside=false;
				yAxisSelected = false;
				viewer.setShowCrosssectionMarker(false);
			} else {
				if(currentIndex!=-1) {
					viewer.setShowCrosssectionMarker(true);
					viewer.updateCrosssection(allPoints.elementAt(currentIndex), isMillimeterMode, currentShape.getSliceDirection());
				} else {
					viewer.setShowCrosssectionMarker(false);
				}
			}

			repaint();
		}
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		isPressed=false;
		viewer.setShowCrosssectionMarker(false);
		dialog.requestFocus();

		repaint();
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		doPaint(g2d, getSize().width, getSize().height);
	}

	/** 
	 * Sets the pressed state and, when pressed, shows the cross-section marker in the viewer.
	 *  
	 * @param bool	The new state of the {@link #isPressed isPressed} boolean.
	 */ 
	public void setIsPressedState(boolean bool) {
		if(currentShape!=null) {
			isPressed=bool;

			if(isPressed) {
				// With no point under the cursor, the first point is used so the viewer marker has
				// a position.
				if(currentIndex==-1)
					currentIndex=0;

				viewer.setShowCrosssectionMarker(isPressed);
				viewer.updateCrosssection(allPoints.elementAt(currentIndex), isMillimeterMode, currentShape.getSliceDirection());
			}

		}

		repaint();
	}

	/** Sets the millimeter mode. */
	public void setMillimeterMode(boolean bool) {
		isMillimeterMode=bool;
	}

	public void setMultiplier(double mul) {
		multiplier = mul;
	}

	public void setParentFrame(CrosssectionTool aFrame) {
		dialog = aFrame;
	}

	public void setShapes(Line[] someShape) {
		// Clears highlighting on the old shapes before the array is replaced, since they cannot be
		// reached afterwards.
		updateHighlighting(true);

		shapes = someShape;
		if(shapes!=null && shapes.length>0){
			// This local is a shape index, not the point index held in the field of the same name.
			// The current shape is kept if it is still in the new set; otherwise the first shape
			// is used.
			int currentIndex = 0;

			if (currentShape!=null) {
				for(int ctr=0;ctr<shapes.length;ctr++)
					if(currentShape==shapes[ctr]) {
						currentIndex=ctr;
					}
			}

			currentShape=shapes[currentIndex];
		} else {
			currentShape=null;
		}

		updateHighlighting();

		//Update and Record
		if (isMillimeterMode)
			viewer.recordAction("runCrosssectionMM",new String[]{viewer.getScriptObjectName()+".roiData.selectedLines",String.valueOf(multiplier)},true);
		else
			viewer.recordAction("runCrosssectionVoxels",new String[]{viewer.getScriptObjectName()+".roiData.selectedLines"},true);

		updateCrosssection();
	}

	/**
	 * Takes into account the changes in a polyline of interest.
	 * 
	 * @param aShape		The selected polyline of interest.
	 */
	public void shapeChanged(LOIShape aShape) {
		//Only if the shape is the current shape.
		if (aShape==currentShape)
			updateCrosssection();
	}

	public void shapeLabelChanged(LOIShape shape) {
		repaint();
	}

	public void shapeSelectionChanged() {
		if(dialog!=null) {
			setShapes(viewer.getAllSelectedLOIs());
			selectShapeOnCurrentSlice();

			dialog.selectionChanged();
		}
	}
	
	/** Updates all information in the crosssection (current values). */
	public void updateCrosssection() {
		if(currentShape!=null) {
			if(isMillimeterMode)
				allPoints=currentShape.makeInterpolatedPointsMM(multiplier);
			else
				allPoints=currentShape.makeInterpolatedPoints();

			LineOps op = new LineOps(viewer);
			mean=0;
			// derivatives and cumulatives are newly allocated below on every update, so arrays
			// already handed to storedValues by keep() are not overwritten.
			values = op.getValues(currentShape, isMillimeterMode, multiplier);
			derivatives = new double[values.length];
			cumulatives = new double[values.length];

			// All three arrays are rebuilt on every update whatever the mode, but the mean is
			// summed only for the active mode. Example: values {2,5,4} in data mode give a mean of
			// 11/3, about 3.67.
			for(int ctr=0;ctr<values.length;ctr++) {	
				//Derivatives
				if(ctr==0)
					derivatives[0]=0.0;
				else
					derivatives[ctr]=values[ctr]-values[ctr-1];

				//Cumulatives
				if(ctr==0) 
					cumulatives[ctr]=values[ctr];
				else
					cumulatives[ctr]=values[ctr]+cumulatives[ctr-1];

				//Mean
				if(isDataMode)
					mean+=values[ctr];
				else if(isDerivativesMode)
					mean+=derivatives[ctr];
				else if(isCumulativesMode)
					mean+=cumulatives[ctr];
			}

			if(isDataMode)
				mean/=(double)values.length;
			else if(isDerivativesMode)
				mean/=(double)derivatives.length;
			else if(isCumulativesMode)
				mean/=(double)cumulatives.length;

			updateHighestAndLongest();
		} else
			clearCurrent();

		repaint();
	}

	/** 
	 * Updates the selected point.
	 * 
	 * @param aPoint The j.a.w.t point that contains the cursor's coordinates relative to the cross-section canvas.
	 */
	public boolean updateSelectedPoint(Point aPoint) {
		int oldCurrentIndex = currentIndex;
		double[] drawValues = null;
		
		if(isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}

		int width = (int)(getSize().getWidth()-(INSETS_RIGHT+INSETS_LEFT));

		// Maps the cursor's x position to a point index, rounding to the nearest one and using the
		// same spacing as getLineGraph. Example: with a 500 pixel wide canvas the plot is 415
		// wide; with longest=11 and x=268, (208/415)*10+0.5 = 5.51, giving index 5. The scale uses
		// longest, so stored arrays can stretch the axis past the current array's end.
		currentIndex=(int)(((aPoint.x-INSETS_LEFT)/(double)width)*(longest-1)+0.5);
		// Positions left of the plot, or past the end of the current array, give -1, meaning no
		// point is selected. This check only runs when the active array holds data.
		if(drawValues!=null && drawValues.length>0 && (currentIndex<0 || currentIndex>=drawValues.length))
			currentIndex=-1;

		return (oldCurrentIndex!=currentIndex);
	}

	protected boolean canKeep(){
		return currentShape!=null;
	}

	protected void clearCurrent() {
		currentShape=null;
		updateHighlighting();

		values=null;
		derivatives=null;
		cumulatives=null;
	}

	protected boolean hasKeptValues() {
		return storedValues.size()>0;
	}

	protected boolean hasNextShape() {	
		return (shapes!=null && shapes.length>0);
	}

	protected boolean hasPrevShape() {
		int currentIndex=getCurrentIndex();
		return (shapes!=null && shapes.length>0) && currentIndex>0;
	}

	protected void keep() {	
		// Stores a reference to the active mode's array, not a copy. Empty or missing arrays are
		// ignored.
		if(isDataMode && values!=null && values.length>0)
			storedValues.add(values);
		else if(isDerivativesMode && derivatives!=null && derivatives.length>0)
			storedValues.add(derivatives);
		else if(isCumulativesMode && cumulatives!=null && cumulatives.length>0)
			storedValues.add(cumulatives);

		repaint();
	}

	/** If (for whatever reason) it has not already done so, navigates the viewer to the current shape directly. */
	protected void navigateViewerToCurrentShape() {
		Line shape = getCurrentShape();

		if(shape!=null) {
			//Choose appropriate slice
			viewer.setMainSliceDirection(shape.getSliceDirection());

			// 0 and 1 select axial and coronal; every other direction is treated as sagittal.
			if(shape.getSliceDirection()==0)
				viewer.setAxialSliceNumber(shape.getSliceNum());
			else if(shape.getSliceDirection()==1)
				viewer.setCoronalSliceNumber(shape.getSliceNum());
			else
				viewer.setSagittalSliceNumber(shape.getSliceNum());

		}

		updateHighlighting();
		updateCrosssection();
	}

	protected void nextShape() {
		int currentIndex=getCurrentIndex();		

		//Choose next shape
		currentIndex++;
		// Wraps from the last shape to the first. Example: with 3 shapes, index 2 goes to 0. This
		// is why hasNextShape only needs one shape.
		currentIndex%=shapes.length;
		currentShape=shapes[currentIndex];

		updateHighlighting();

		//Update and Record
		if (isMillimeterMode)
			viewer.recordAction("runCrosssectionMM",new String[]{viewer.getScriptObjectName()+".roiData.selectedLines",String.valueOf(multiplier)},true);
		else
			viewer.recordAction("runCrosssectionVoxels",new String[]{viewer.getScriptObjectName()+".roiData.selectedLines"},true);

		updateCrosssection();
	}

	public void setCurrentLine(Line line){
		int index=-1;

		if(shapes!=null) {
			for(int ctr=0;ctr<shapes.length;ctr++)				
				if(shapes[ctr]==line) {
					index=ctr;
					break;
				}
		}

		if(index!=-1) {
			currentIndex=-1;
			currentShape = line;

			updateHighlighting();
			updateCrosssection();
		}

	}
	protected void prevShape() {
		int currentIndex=getCurrentIndex();		

		//Choose previous shape
		currentShape=shapes[currentIndex-1];		
		updateHighlighting();

		//Update and Record
		if (isMillimeterMode)
			viewer.recordAction("runCrosssectionMM",new String[]{viewer.getScriptObjectName()+".roiData.selectedLines",String.valueOf(multiplier)},true);
		else
			viewer.recordAction("runCrosssectionVoxels",new String[]{viewer.getScriptObjectName()+".roiData.selectedLines"},true);

		updateCrosssection();
	}

	protected void resetYAxis() {
		yAxisSet = false;
	}

	/** Finds and selects a line of interest that matches the current slice of the viewer. */
	protected void selectShapeOnCurrentSlice() {
		int sliceNum=viewer.getMainSliceNumber(), sliceDir=viewer.getMainSliceDirection();

		if(shapes!=null && shapes.length>0) {
			// The first shape on the viewer's slice and direction wins; with no match the current
			// shape is left as it was.
			for(Line shape : shapes) {
				if(shape.getSliceNum() == sliceNum && shape.getSliceDirection() == sliceDir) {
					currentShape = shape;
					break;
				}
			}
		}

		updateHighlighting();
		updateCrosssection();
	}

	/** Sets Cumulative mode and disables the other modes. */
	protected void setAsCumulativesMode() {
		isDataMode=false;
		isDerivativesMode=false;
		isCumulativesMode=true;

		if(currentShape!=null) {
			// Kept arrays were taken in the previous mode, so they are dropped before the new
			// mode's arrays are computed.
			clear();
			updateCrosssection();
		}
	}

	/** Sets Data mode and disables the other modes. */
	protected void setAsDataMode() {
		isDataMode=true;
		isDerivativesMode=false;
		isCumulativesMode=false;

		if(currentShape!=null) {
			clear();
			updateCrosssection();
		}
	}

	/** Sets Derivatives mode and disables the other modes. */
	protected void setAsDerivativesMode() {
		isDataMode=false;
		isDerivativesMode=true;
		isCumulativesMode=false;

		if(currentShape!=null) {
			clear();
			updateCrosssection();
		}
	}

	/////////////////////////////
	////// Private Methods //////
	/////////////////////////////

	/** Paints the component. */
	private void doPaint(Graphics2D g2d, int sizeWidth, int sizeHeight) {
		int ctr, startX, startY;
		int width = sizeWidth-(INSETS_RIGHT+INSETS_LEFT);
		int height = sizeHeight-(INSETS_TOP+INSETS_BOTTOM);
		String valueText, pointText, label;
		TextLayout textLayout;
		Shape shape;
		int keepIndex=0;
		Stroke oldStroke= g2d.getStroke();

		g2d.setFont(FONT);

		//Draw background
		g2d.setColor(Color.GRAY);
		// Fills only the current clip area; the full image when called from captureImage.
		g2d.fill(g2d.getClip());

		//Draw axis lines
		g2d.setColor(Color.WHITE);
		g2d.drawLine(INSETS_LEFT, INSETS_TOP+height, INSETS_LEFT+width, INSETS_TOP+height);
		g2d.drawLine(INSETS_LEFT, INSETS_TOP, INSETS_LEFT, INSETS_TOP+height);

		//Labels
		double[] drawValues = null;

		if(isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}

		if((drawValues!=null && drawValues.length>0) || storedValues.size()>0) {

			//Axis ticks
			for(ctr=0;ctr<5;ctr++) {
				String string="";
				double temp;

				// Millimeter labels show distance from the start (index times multiplier); voxel
				// labels show 1-based indices. Example: longest=9 gives 1, 3, 5, 7, 9.
				if(isMillimeterMode)
					temp=(longest-1)*(0.25*ctr)*this.multiplier;
				else
					temp=((longest-1)*(0.25*ctr))+1;

				// Labels are truncated to whole numbers only when there are at least five points.
				if(longest>=5)
					temp=(int)temp;

				string=string+FORMATTER.format(temp);

				//Function to calculate text width for font metrics precision
				textLayout = new TextLayout(string, FONT, g2d.getFontRenderContext());
				int textLayoutWidth = (int)textLayout.getBounds().getWidth();

				startX=(int)(width*(0.25*ctr))+INSETS_LEFT;
				g2d.drawLine(startX, INSETS_TOP+height, startX, INSETS_TOP+height+2);

				g2d.drawString(string, startX-(textLayoutWidth/2), INSETS_TOP+height+2+13);
			}

			//y-axis ticks
			for(ctr=0;ctr<5;ctr++) {
				// Tick 0 is at the top and shows highest; tick 4 is at the bottom and shows
				// lowest.
				valueText = String.valueOf(FORMATTER_LARGE.format(((highest-lowest)*((0.25)*(4-ctr)))+lowest));

				//Function to calculate text width for font metrics precision
				textLayout = new TextLayout(valueText, FONT, g2d.getFontRenderContext());
				int textLayoutWidth = (int)textLayout.getBounds().getWidth();

				// The +5 puts the text baseline five pixels below its tick, which is drawn at
				// startY-5.
				startY=(int)(height*(0.25*ctr))+INSETS_TOP+5;
				g2d.drawLine(INSETS_LEFT-2, startY-5, INSETS_LEFT, startY-5);

				//Drawing the label left of the y-axis.
				g2d.drawString(valueText, (INSETS_LEFT/2)-(textLayoutWidth/2), startY);
			}
			
			/***Draw stored graphs***/

			g2d.setStroke(STROKE_STORED);
			g2d.setColor(Color.DARK_GRAY);

			Enumeration<double[]> en = storedValues.elements();
			while(en.hasMoreElements()) {
				double[] someValues=en.nextElement();

				// Reference comparison, so a stored array that is the current array is drawn once,
				// in white, by the code below.
				if(someValues!= drawValues) {
					//Get next transparent color
					g2d.setColor(ROIColor.getTransparentColor(keepIndex++));

					shape = getLineGraph(someValues);
					g2d.draw(shape);

					// Keeps the color index within 0 to 63, so kept graphs cycle through colors.
					keepIndex%=64;
				}

			} //End stored values
			
			/***Draw the current set***/
			g2d.setStroke(STROKE);

			if(drawValues!=null && drawValues.length>0) {

				g2d.setColor(Color.WHITE);
				
				shape = getLineGraph(drawValues);
				g2d.draw(shape);
				
				if(currentIndex!=-1) {
					//Draw highlighted index
					g2d.setColor(DATA_COLOR);
					// Uses the same x and y mapping as getLineGraph so the marker sits on the
					// curve; the -2 offset and 5 pixel size center it on the point.
					marker.setFrame(((int)(INSETS_LEFT+(width*(currentIndex/((double)longest-1)))))-2, (int)(INSETS_TOP+height-height*((drawValues[currentIndex]-lowest)/(highest-lowest)))-2,5,5);
					g2d.draw(marker);

					//Draw value
					g2d.setFont(FONT_LARGE);
					valueText = FORMATTER_LARGE.format(drawValues[currentIndex]);
					textLayout = new TextLayout(valueText, FONT_LARGE, g2d.getFontRenderContext());
					int textLayoutWidth = (int)textLayout.getBounds().getWidth();
					int textLayoutHeight = (int)Math.round(textLayout.getBounds().getHeight());
					g2d.drawString(valueText, (width/2)-(textLayoutWidth/2)+INSETS_LEFT, (height/2)+(textLayoutHeight/1));

					//Draw the index or distance
					g2d.setFont(FONT_MEDIUM);

					if(isMillimeterMode)
						pointText = " (Distance = " + FORMATTER.format(currentIndex*multiplier)+ " mm)";
					else
						pointText = " (Index = " + (currentIndex + 1) + ")";

					textLayout = new TextLayout(pointText, FONT_MEDIUM, g2d.getFontRenderContext());
					textLayoutWidth = (int)textLayout.getBounds().getWidth();
					int textLayoutHeight2 = (int)textLayout.getBounds().getHeight();
					int yLoc = (height/2)+(textLayoutHeight/1)+(textLayoutHeight2/2)+10;
					g2d.drawString(pointText, (width/2)-(textLayoutWidth/2)+INSETS_LEFT, yLoc);

					//Label (if any)
					label = currentShape.getLabel(true);
					if(StringUtils.isNotBlank(label)) {
						g2d.setFont(FONT_LABEL);
						int labelTextWidth = (int) new TextLayout(label, FONT_LABEL, g2d.getFontRenderContext()).getBounds().getWidth();
						int labelTextHeight = (int) new TextLayout(label, FONT_LABEL, g2d.getFontRenderContext()).getBounds().getHeight();
						g2d.setColor(ROIColor.getColor(currentShape.getColor()));

						g2d.drawString(label, (width/2)-(labelTextWidth/2)+INSETS_LEFT, yLoc+(int)(labelTextHeight*1.5));
					}
				}  else if (mouseIsInside) {
					//show the y-axis selection.
					g2d.setStroke(STROKE_DASH);
					
					if(yAxisSelected)
						g2d.setColor(Y_AXIS_COLOR_SELECTED);
					else
						g2d.setColor(Y_AXIS_COLOR);

					// Dashed box around the y-axis label strip, shown while hovering with no point
					// selected; double-clicking there edits the axis.
					g2d.drawRect(4, 4, INSETS_LEFT - 8, height + INSETS_BOTTOM - 8);
				} //end mouse hover condition
			}

			//Draw mean of current values.
			if(isDataMode && currentIndex!=-1) {
				g2d.setFont(FONT);
				g2d.setStroke(oldStroke);
				valueText=String.valueOf(FORMATTER_LARGE.format(mean));
				// The mean line uses the same y mapping as the graph and is drawn only in data
				// mode while a point is highlighted.
				startY=(int)(((highest-mean)/(highest-lowest))*height+INSETS_TOP+5);

				g2d.setColor(Color.BLACK);
				g2d.drawLine(INSETS_LEFT-2, startY-5, INSETS_LEFT, startY-5);
				g2d.drawString(valueText, INSETS_LEFT+4, startY);
			}
		} else {
			//No value. Draw notice.
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.setFont(FONT_MEDIUM2);
			valueText = "Select a line to begin.";
			
			textLayout = new TextLayout(valueText, FONT_MEDIUM2, g2d.getFontRenderContext());
			int textLayoutWidth = (int)textLayout.getBounds().getWidth();
			int textLayoutHeight = (int)textLayout.getBounds().getHeight();
			
			g2d.drawString(valueText, (width/2)-(textLayoutWidth/2)+INSETS_LEFT, (height/2)+(textLayoutHeight/2)+10);
		}
	}

	/** Finds and returns the index of the current shape. */
	private int getCurrentIndex() {
		// Returns a shape index. It is 0 when there is no current shape or it is not in shapes,
		// the same result as for the first shape.
		int currentIndex = 0;
		
		if (currentShape!=null) {
			for(int ctr=0;ctr<shapes.length;ctr++)
				if(currentShape==shapes[ctr])
					currentIndex=ctr;
		}

		return currentIndex;
	}

	/** Returns a drawable Shape graph corresponding to the array. */
	private Shape getLineGraph(double[] someValues) {
		int ctr;
		GeneralPath path=null;
		int width = (int)(getSize().getWidth()-(INSETS_RIGHT+INSETS_LEFT));
		int height = (int)(getSize().getHeight()-(INSETS_TOP+INSETS_BOTTOM));

		if(someValues!=null && someValues.length>0) {
			path=new GeneralPath();

			// Maps a value to a y pixel: lowest lands on the bottom axis (INSETS_TOP+height) and
			// highest on the top inset. Example: with height 455, a value halfway between them
			// gives 15+455-227.5, stored as 242. Point ctr sits at ctr/(longest-1) of the width,
			// so arrays shorter than longest end before the right edge.
			path.moveTo(INSETS_LEFT, (int)(INSETS_TOP+height-height*((someValues[0]-lowest)/(highest-lowest))));
			for(ctr=1;ctr<someValues.length;ctr++)
				path.lineTo((int)(INSETS_LEFT+(width*(ctr/((double)longest-1)))),
						(int)(INSETS_TOP+height-height*((someValues[ctr]-lowest)/(highest-lowest))));
		}

		return path;
	}

	/** Updates the y-axis range (unless set by the user) and the longest array length. */
	private void updateHighestAndLongest() {
		int ctr;

		// A range set by the user in the axis dialog (yAxisSet) is never overwritten here; only
		// the length below is recomputed.
		if(!yAxisSet && currentShape!=null) {
			if(isDataMode) {

				lowest = highest = values[0];
				for(ctr=1;ctr<values.length;ctr++) {
					if(values[ctr]>highest)
						highest=values[ctr];
					if(values[ctr]<lowest)
						lowest=values[ctr];
				}

			} else if(isDerivativesMode) {

				lowest = highest = derivatives[0];
				for(ctr=1;ctr<derivatives.length;ctr++) {
					if(derivatives[ctr]>highest)
						highest=derivatives[ctr];
					if(derivatives[ctr]<lowest)
						lowest=derivatives[ctr];
				}

			} else if(isCumulativesMode) {

				lowest = highest = cumulatives[0];
				for(ctr=1;ctr<cumulatives.length;ctr++) {
					if(cumulatives[ctr]>highest)
						highest=cumulatives[ctr];
					if(cumulatives[ctr]<lowest)
						lowest=cumulatives[ctr];
				}

			}
		}

		// longest is the largest of the current array's length and every stored array's length. It
		// stays 0 when nothing is loaded or kept.
		longest=0;

		//Current length
		if(isDataMode && values!=null && values.length>0)
			longest=values.length;
		else if (isDerivativesMode && derivatives!=null && derivatives.length>0)
			longest=derivatives.length;
		else if (isCumulativesMode && cumulatives!=null && cumulatives.length>0)
			longest=cumulatives.length;

		//Length of stored values
		if(storedValues.size()>0) {
			Enumeration<double[]> en = storedValues.elements();
			while(en.hasMoreElements()) {
				double[] someValues=en.nextElement();

				// Compares by reference, so an array kept from the current values is not counted
				// twice. In data mode the y range comes from the current array only; in derivative
				// or cumulative mode stored arrays also widen it, unless the user has fixed the
				// axis.
				if(someValues!=values) {

					if(!yAxisSet) {
						if(isDerivativesMode || isCumulativesMode) {
							for (double someValue : someValues) {
								if (someValue > highest)
									highest = someValue;
								if (someValue < lowest)
									lowest = someValue;
							}
						}
					}

					if(longest<someValues.length)
						longest=someValues.length;
				}
			}
		}
	}

	/** Updates the highlighting of all the shapes. Ensures that only the current shape is highlighted. */
	private void updateHighlighting() {
		updateHighlighting(false);
	}
	private void updateHighlighting(boolean clearOnly) {
		
		if (shapes!=null){
			for(Line shape : shapes){
				if (clearOnly) {
					shape.setHighlighted(false);
				} else {
					// Exactly one shape, the current one, ends up highlighted; clearOnly turns all
					// of them off.
					shape.setHighlighted(shape==currentShape);
				}
			}
		}

	}
	
	/** Recording method override; used to disabled action recording. */
	@Override
	public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput) {
		//Do nothing
	}
}
