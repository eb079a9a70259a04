/*
 * Draws an interactive intensity histogram of the viewer's volume as a Swing component and lets
 * the user pick a range of bins for each of several colour slots. updateStats allocates the
 * per-bin arrays and passes them to ImageStats together with this component. doPaint turns the
 * counts into bar rectangles and handle shapes, which the mouse handlers then hit-test, so bins
 * can only be found after at least one paint. The selection lives in selectedBin and
 * selectedBinSecond, indexed by the active colour. Each change to it asks the viewer to refresh
 * its slices. captureImage reuses doPaint to draw the same picture off screen.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.volume.ImageStats;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class Histogram extends JComponent implements MouseListener, MouseMotionListener, Capturable {
	
	/**
	 * Source of the image minimum and maximum and of the histogram counts; it can be replaced
	 * through setStats.
	 */
	private ImageStats stats;
	
	private final MangoSliceViewer viewer;

	/**
	 * Cast to HistogramDialog in mouseReleased and getHistogramDialog, so it must hold one before
	 * the first mouse release.
	 */
	private JFrame parentFrame;
	
	/**
	 * One bar per bin, rebuilt on every paint; the mouse handlers hit-test against the geometry of
	 * the last paint.
	 */
	private Rectangle2D.Double [] binRects;
	
    /**
     * Square parts of the range handles, rebuilt by updateHandles during each paint.
     */
    private Rectangle2D.Double leftHandle, rightHandle;
    
    /**
     * Reused shape that getLineGraph moves onto the point of the current bin.
     */
    private final Ellipse2D.Double marker = new Ellipse2D.Double();
	
	private Ellipse2D.Double leftHandleRound, rightHandleRound;
	
	private Polygon leftHandleArrow, rightHandleArrow;
	
	
	
	/**
	 * Raw counts per bin; null until updateStats allocates numBins entries, which doPaint depends
	 * on.
	 */
	private int[] bins;
	
	
	/**
	 * Bin under the pointer, or -1 when there is none.
	 */
	private int numBins, currentBin;
	
	/**
	 * One entry per colour slot, -1 when unset; the two ends of a range may be in either order.
	 */
	private final int[] selectedBin, selectedBinSecond;
	
	/**
	 * color indexes the selection arrays and ScreenSlice.roiColors; transparency keeps the last
	 * percentage passed in.
	 */
	private int color, transparency;
	
	/**
	 * Extremes of the shown series, computed in doPaint and reused by getLineGraph.
	 */
	private int highest, lowest;
	
	/**
	 * Derived from bins in doPaint only while the derivative or cumulative mode is on.
	 */
	private int [] derivatives, cumulatives;
	
	/**
	 * updateStats copies overlayCode into currentOverlayCode, so the getter reports the code in
	 * force at the last computation.
	 */
	private int overlayCode, currentOverlayCode;
	
	
	/**
	 * Horizontal distance between the pointer and the grabbed edge at press time, kept so a drag
	 * does not make the selection jump.
	 */
	private int leftGrabOffset, rightGrabOffset, grabOffset;
	
	
	/**
	 * Value range covered by each bin, used for the text labels.
	 */
	private double [] binMins, binMaxs;
	
	/**
	 * Value range split into bins; defaults to the image minimum and maximum.
	 */
	private double binsMin, binsMax;
	
	
	
	
	
	/**
	 * One-shot flag: doPaint draws "ERROR" once and then clears it.
	 */
	protected boolean paintError;
	
	/**
	 * True from updateStats until finishedCalculation.
	 */
	protected boolean isCalculating;
	
	protected boolean initialized;
	
	/**
	 * The setAs methods keep exactly one of these true; the constructor starts in data mode.
	 */
	protected boolean isDataMode, isDerivativesMode, isCumulativesMode;
	
	/**
	 * Set by mousePressed and cleared by mouseReleased; they choose which handler a drag goes to.
	 */
	protected boolean leftHandleGrabbed, rightHandleGrabbed, selectionGrabbed;
	
	
	
	
	/**
	 * Margins around the plot area in pixels; the bars and axes are drawn inside them.
	 */
	public static final int insetsLeft=60, insetsRight=25, insetsTop=15, insetsBot=30;
	
	public static final int HANDLE_SIZE = 25;
	
	public static final int MAX_BINS=1024;
	
	public static final int DEFAULT_NUM_BINS=128;
	
	public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(0);
	
	public static final DisplayNumberFormatter formatterLarge = new DisplayNumberFormatter(1);
	
	public static final Font font = new Font("SansSerif", Font.BOLD, 10);
	
	public static final Font mediumFont = new Font("SansSerif", Font.BOLD, 14);
	
	public static final Font largeFont = new Font("SansSerif", Font.BOLD, 40);
	
	public static final Color valueColor = new Color(255, 255, 255, 225);
	
	public static final Color HANDLE_ARROW_COLOR = new Color(200, 200, 200, 128);
	
	public static final Color SELECTED_COLOR = new Color(255, 255, 255, 128);
	
	
	
	public static final Stroke stroke = new BasicStroke(2f);
	
	
	
	
	/**
	 * Number of colour slots, which is the length of both selection arrays.
	 */
	public static final int NUM_COLORS = 8;
	
	
	private static final long serialVersionUID = 1L;
	
	
	
	
	/**
	 * Takes the bin range from the image statistics and clears every slot. The bin arrays are not
	 * allocated here, so updateStats must run before the component is painted.
	 */
	public Histogram (MangoSliceViewer aViewer) {
		viewer=aViewer;
		final ImageStats stats = ImageStats.getImageStats(viewer.getVolume());
		
		numBins = DEFAULT_NUM_BINS;
		
		currentBin = -1;

		
		this.stats = stats;
		
		
		binsMax = stats.getImageMax();
		
		binsMin = stats.getImageMin();
		
		
		selectedBin = new int[NUM_COLORS];
		
		selectedBinSecond = new int[NUM_COLORS];
		
		clearSelectedState();
		
		
		setPreferredSize(HistogramDialog.HISTOGRAM_SIZE);
		
		addMouseListener(this);
		
		addMouseMotionListener(this);
		
		isDataMode = true;
		
	}
	
	
	
	
	/**
	 * Returns the array for the active mode, or null if no mode flag is set.
	 */
	public int[] getBins() {
		int [] someBins = null;
		
		if (isDataMode) someBins=bins;
		else if (isDerivativesMode) someBins = derivatives;
		else if (isCumulativesMode) someBins=cumulatives;
		
		
		return someBins;
	}
	
	
	
	
	/**
	 * Resets both ends of every slot to -1.
	 */
	public void clearSelectedState() {
		for (int ctr = 0; ctr < NUM_COLORS; ctr++)
			selectedBinSecond[ctr]=selectedBin[ctr]=-1;
	}
	
	
	
	
	/**
	 * Turns a transparency percentage into an alpha value for the viewer: 40 gives
	 * (60*.01*255+.5)=153.5, truncated to 153; 0 gives 255 and 100 gives 0. The slices are then
	 * rebuilt and repainted.
	 */
	public void setTransparency(int val) {
		
		transparency=val;
		
		final int alpha = (int)((100 - val) * .01 * 255 + .5);

		
		viewer.setHistogramAlpha(alpha);
		
		viewer.updateScreenSlices();
		
		viewer.paintAllSlices();
		
	}
	
	
	
	
	/**
	 * Runs the same steps as setTransparency.
	 */
	public void updateTransparency(int val) {
		
		transparency=val;
		
		final int alpha = (int)((100 - val) * .01 * 255 + .5);

		
		viewer.setHistogramAlpha(alpha);
		
		viewer.updateScreenSlices();
		
		viewer.paintAllSlices();
		
	}
	
	
	
	
	/**
	 * Paints at the component's current size.
	 */
	public void paintComponent(Graphics g) {
		
		doPaint((Graphics2D)g,getSize().width,getSize().height);
		
	}
	
	
	
	
	/**
	 * Recomputes the derived series, scales the bars into the plot area, colours them by
	 * selection, then draws the hover marker, handle arrows, axes, labels and value text, in that
	 * order.
	 */
	public void doPaint(Graphics2D g2d, int sizeWidth, int sizeHeight) {
		
		// Example: bins [3,5,2] give derivatives [0,2,-3] and cumulatives [3,8,10]; the first
		// derivative is fixed at zero.
		if (isDerivativesMode || isCumulativesMode) {
			derivatives[0]=0;
			cumulatives[0]=bins[0];
			
			
			for (int ctr = 1; ctr < numBins; ctr++) {
				
				derivatives[ctr]=bins[ctr]-bins[ctr-1];
				
				cumulatives[ctr]=bins[ctr]+cumulatives[ctr-1];
				
			}
			
		}
		
		
		int [] someBins = getBins();
		
		
		
		final int width=sizeWidth-insetsLeft-insetsRight;
		final int height=sizeHeight-insetsTop-insetsBot;
		// Example: a width of 640 leaves 640-60-25=555 pixels, so 128 bins are about 4.34 pixels
		// each.
		final double binWidth=(double)width/numBins;
		
		highest=lowest=someBins[0];
		for (int ctr=1; ctr<numBins; ctr++) {
			if (someBins[ctr]>highest) highest=someBins[ctr];
			if (someBins[ctr]<lowest) lowest=someBins[ctr];
		}
		// Data and cumulative bars are scaled from a zero baseline. Derivatives keep their negative minimum.
		if (isDataMode || isCumulativesMode) lowest=0;
		
		
		// Saved so each bar, and later the text, is drawn with the untransformed coordinates.
		AffineTransform originalTrans = g2d.getTransform();
		
		
		//set font
		g2d.setFont(font);
		
		
		g2d.setColor(Color.GRAY);
		
		
		// Fills the clip, so the graphics passed in must carry a clip; captureImage sets one for
		// this reason.
		g2d.fill(g2d.getClip());
		
		
		
		for (int ctr=0; ctr<numBins; ctr++) {
			
			g2d.setTransform(originalTrans);
			
			boolean drawn=false;
			
			
			if (isDataMode) {
				
				// Example: height 300, count 50 and highest 200 give a 75 pixel bar whose top is
				// at insetsTop+225; the extra pixel keeps an empty bin visible and hit-testable.
				final double barHeight = height*(someBins[ctr]/(double)highest);
				
				binRects[ctr]=new Rectangle2D.Double(insetsLeft+ctr*binWidth,insetsTop+height-barHeight,binWidth,barHeight+1);
				
			}
			else if (isDerivativesMode) {
				
				// Maps the value onto the lowest..highest range and takes its distance from the
				// midline. Example: height 300, range -10..10 and value 5 give y=315-225=90
				// against a midline at 165, so the bar is 75 pixels tall. Positive bars rise from
				// the midline and the others hang below it.
				final double barHeight = Math.abs(height+insetsTop-height*((someBins[ctr]-lowest)/((double)highest-lowest))-(height/2.0+insetsTop));
				
				if (Math.signum(someBins[ctr])>0) binRects[ctr]=new Rectangle2D.Double(insetsLeft+ctr*binWidth,insetsTop+height/2.0-barHeight,binWidth,barHeight);
				else binRects[ctr]=new Rectangle2D.Double(insetsLeft+ctr*binWidth,insetsTop+height/2.0,binWidth,barHeight);
				
			}
			else if (isCumulativesMode) {
				
				double barHeight = height*(someBins[ctr]/(double)highest);
				
				binRects[ctr]=new Rectangle2D.Double(insetsLeft+ctr*binWidth,insetsTop+height-barHeight,binWidth,barHeight+1);
				
			}
			
			
			// Other slots are painted first and the active slot last, so its colour wins where
			// ranges overlap; a bar in no range is drawn black.
			for (int ctrColor = 0; ctrColor < NUM_COLORS; ctrColor++) if (ctrColor != color && drawBinTest(ctr, ctrColor)) {
				
				g2d.setColor(ScreenSlice.roiColors[ctrColor]);
				
				g2d.fill(binRects[ctr]);
				
				drawn = true;
				
			}
			
			
			
			if (drawBinTest(ctr, color)) {
				
				g2d.setColor(ScreenSlice.roiColors[color]);
				
				g2d.fill(binRects[ctr]);
				
				drawn=true;
				
			}
			
			
			if (!drawn) {
				g2d.setColor(Color.BLACK);
				
				g2d.fill(binRects[ctr]);
				
			}
			
		}
		
		
		// Must follow the bar loop so the handle shapes match this paint's size and selection.
		updateHandles();
		
		
		
		if (selectedBin[color] != -1) {
			
		}
		
		
        
		//draw line to current bin point
		if (!leftHandleGrabbed && !rightHandleGrabbed && !selectionGrabbed)
		if (currentBin!=-1) {
			{
				int lineLoc=0;
				// lineLoc is the y of the bar's top (or of the outer end of a derivative bar); the
				// line runs from the y axis to the middle of the bar.
				if (isDataMode || isCumulativesMode){
					int barHeight=(int)(height*(someBins[currentBin]/(double)highest));
					lineLoc=Math.round(height-barHeight+insetsTop);
				}
				else if (isDerivativesMode){
					double barHeight=Math.abs(height+insetsTop-height*((someBins[currentBin]-lowest)/((double)highest-lowest))-(height/2.0+insetsTop));
					if(Math.signum(someBins[currentBin])>0) lineLoc=(int)Math.round(height/2.0+insetsTop-barHeight);
					else lineLoc=(int)Math.round(height/2.0+insetsTop+barHeight);
				}
				g2d.setColor(ScreenSlice.roiColors[color]);
				g2d.drawLine(insetsLeft,lineLoc, (int)(insetsLeft+currentBin*binWidth+binWidth/2.0),lineLoc);
			}
			
			// A hovered bar inside the selection is lightened; otherwise it takes the active
			// colour.
			if (drawBinTest(currentBin, color)) g2d.setColor(SELECTED_COLOR);
			else g2d.setColor(ScreenSlice.roiColors[color]);
			g2d.fill(binRects[currentBin]);
			
		}
		
		
		
		// Arrows are drawn only when the active slot has a selection, although the handle shapes
		// are always computed.
		if (selectedBin[color] != -1) {
			g2d.setColor(HANDLE_ARROW_COLOR);
			
			g2d.fillPolygon(leftHandleArrow);
			g2d.fillPolygon(rightHandleArrow);
		}
		
		
		g2d.setColor(Color.WHITE);
		
		
		//draw axes
		g2d.drawLine(insetsLeft, height+insetsTop, width+insetsLeft, height+insetsTop);//horizontal
		g2d.drawLine(insetsLeft, insetsTop, insetsLeft, height+insetsTop);//vertical
		
		TextLayout textLayout;
		int textLayoutWidth;
		String string;
		
		// Five ticks at 0, 25, 50, 75 and 100 percent of the bin range: for 0..1000 they read 0,
		// 250, 500, 750 and 1000.
		for (int ctr=0; ctr<5; ctr++) {
			string=""+formatter.format((binsMax-binsMin) * (0.25 * ctr) + binsMin);
			
			textLayout=new TextLayout(string, font, g2d.getFontRenderContext());
			textLayoutWidth=(int)textLayout.getBounds().getWidth();
			int startX=(int)(width*(0.25*ctr))+insetsLeft;
			g2d.drawLine(startX, height+insetsTop, startX, height+insetsTop+2);//label marks on x axis
			g2d.drawString(string, startX-textLayoutWidth/2, height+insetsTop+15);
			
		}
		
		
		// Labels run from the top down: ctr 0 shows highest and ctr 4 shows lowest.
		for (int ctr=0; ctr<5; ctr++) {
			string=""+formatterLarge.format((int)((highest-lowest)*(0.25*(4-ctr))+lowest));
			textLayout=new TextLayout(string, font, g2d.getFontRenderContext());
			textLayoutWidth=(int)textLayout.getBounds().getWidth();
			int startY=(int)(height*(0.25*ctr))+insetsTop+5;
			g2d.drawLine(insetsLeft-2, startY-5, insetsLeft, startY-5);//label marks on y axis
			g2d.drawString(string, insetsLeft-30-textLayoutWidth/2, startY);
		}
		
		
		
		g2d.setColor(valueColor);
		
        
		if (!paintError) {
			if (currentBin!=-1) {
				g2d.setFont(largeFont);
				
				g2d.setTransform(originalTrans);
				
				
				// The large number is the hovered bin's value in the active mode, centred in the
				// plot.
				string = ""+someBins[currentBin];
				
				
				textLayoutWidth = (int)(new TextLayout(string, largeFont, g2d.getFontRenderContext()).getBounds().getWidth());
				
				
				int textLayoutHeight = (int)(new TextLayout("Pq", largeFont, g2d.getFontRenderContext()).getBounds().getHeight());
				
				g2d.drawString(string, width/2-textLayoutWidth/2+insetsLeft, height/2-textLayoutHeight/2);
				
				
				g2d.setFont(mediumFont);
				
				
				string = "Current: ("+formatter.format(binMins[currentBin])+" to "+formatter.format(binMaxs[currentBin])+")";
				
				
				textLayoutWidth = (int)(new TextLayout(string, mediumFont, g2d.getFontRenderContext()).getBounds().getWidth());
				
				int textLayoutHeight2 = (int)(new TextLayout("Pq", mediumFont, g2d.getFontRenderContext()).getBounds().getHeight());
				
				int stringLoc=height/2-textLayoutHeight/2+textLayoutHeight2/2+insetsTop;
				
				g2d.drawString(string, width/2-textLayoutWidth/2+insetsLeft, stringLoc);
				
				
				
				// The selection text runs from the lower end's minimum to the higher end's
				// maximum, whichever order the ends are in.
				if (selectedBin[color]!=-1 && selectedBinSecond[color]!=-1) {
					
					double selectionMin, selectionMax;
					
					if (selectedBin[color]<selectedBinSecond[color]) {
						
						selectionMin = binMins[selectedBin[color]];
						selectionMax = binMaxs[selectedBinSecond[color]];						
						
					}
					else {
						
						selectionMin = binMins[selectedBinSecond[color]];
						selectionMax = binMaxs[selectedBin[color]];		
					}
					
					
					g2d.setFont(mediumFont);
					
					
					string = "Selection: ("+formatter.format(selectionMin)+" to "+formatter.format(selectionMax)+")";
					
					
					textLayoutWidth = (int)(new TextLayout(string, mediumFont, g2d.getFontRenderContext()).getBounds().getWidth());
					
					textLayoutHeight2 = (int)(new TextLayout("Pq", mediumFont, g2d.getFontRenderContext()).getBounds().getHeight());
					
					g2d.drawString(string, width/2-textLayoutWidth/2+insetsLeft, stringLoc+textLayoutHeight2+5);
					
				}
				
			}
			
		}
		
		
		else {
			g2d.setFont(largeFont);

			g2d.setTransform(originalTrans);
			
			string="ERROR";

			textLayout=new TextLayout(string, largeFont, g2d.getFontRenderContext());

			textLayoutWidth=(int)textLayout.getBounds().getWidth();
			int textLayoutHeight=(int)textLayout.getBounds().getHeight();

			g2d.drawString(string, width/2-textLayoutWidth/2+insetsLeft, height/2-textLayoutHeight/2);
			
			// Cleared so the error shows on one paint only.
			paintError=false;
			
		}
		
	}
	
	
	
	
	/**
	 * True for the first end itself, or for any bin inside the inclusive range when a second end
	 * is set. Example: ends 10 and 5 match bins 5 through 10; equal ends match only that bin.
	 */
	private boolean drawBinTest (int ctr, int ctrColor) {
		
		return (ctr==selectedBin[ctrColor] || (selectedBinSecond[ctrColor]!=-1 && ((selectedBinSecond[ctrColor]>selectedBin[ctrColor] && ctr>=selectedBin[ctrColor] && ctr<=selectedBinSecond[ctrColor]) || (selectedBinSecond[ctrColor]<selectedBin[ctrColor] && ctr<=selectedBin[ctrColor] && ctr>=selectedBinSecond[ctrColor]))));
	}
	
	
	
	
	/**
	 * Builds a polyline through the values, spacing points width/(numBins-1) apart and scaling
	 * with the highest and lowest of the last paint. Returns null for a null or empty array, and
	 * also places the 5x5 marker on the current bin.
	 */
	public Shape getLineGraph(int [] someValues) {
		
		GeneralPath path = null;
		
		final int width=(int)(getSize().getWidth()-insetsLeft-insetsRight);
		final int height=(int)(getSize().getHeight()-insetsTop-insetsBot);
		

		if (someValues!=null && someValues.length>0) {

			path = new GeneralPath();

			path.moveTo(insetsLeft,(int)(height+insetsTop-height*((someValues[0]-lowest)/((double)highest-lowest))));

			for (int ctr=1; ctr<someValues.length; ctr++) path.lineTo((int)(insetsLeft+width*(ctr/(double)(numBins-1))),(int)(height+insetsTop-height*((someValues[ctr]-lowest)/((double)highest-lowest))));

		}
		
		if (currentBin!=-1) 
			marker.setFrame((int)(insetsLeft+width*(currentBin/(double)(numBins-1)))-2,
					(int)(height+insetsTop-height*((someValues[currentBin]-lowest)/((double)highest-lowest)))-2, 5,5);


		return path;
		
	}
	
	
	
	
	/**
	 * Sets the flag and schedules a repaint that will show it.
	 */
	public void paintError() {
		
		paintError=true;
		
		repaint();
		
	}
	
	
	/**
	 * Ends the calculation state and refreshes the slices and this component.
	 */
	public void finishedCalculation() {
		
		isCalculating=false;
		
		viewer.updateScreenSlices();
		
		viewer.paintAllSlices();
		
		repaint();
		
	}
	
	
	
	
	/**
	 * Reallocates every per-bin array at the current numBins, so setNumBins takes effect only
	 * here. The hover is reset because the old index may be past the new size, and the selection
	 * is cleared only on request.
	 */
	public void updateStats(boolean useROI, boolean clearSelected, boolean excludeZero, boolean isIntegerMode, double precision) {
		
		isCalculating = true;
		
		initialized = true;
		
		bins = new int [numBins];
		
		binMins = new double [numBins];
		binMaxs = new double [numBins];
		
		binRects = new Rectangle2D.Double [numBins];
		
		derivatives = new int[numBins];
		cumulatives = new int[numBins];
		
		
		
		viewer.updateHistogram();
		
		
		currentBin = -1;
		
		if (clearSelected) clearSelectedState();
		
		repaint();

		
		// The ROI mask is the single bit of the current ROI: ROI 2 gives 0x04, and ROI 7 gives
		// 0x80, which is -128 as a byte.
		if (useROI) stats.getHistogramFrequenciesROI(viewer.getROIManager().getBuffer(),(byte)(1<<viewer.getROIManager().getCurrentROI()),bins,binMins,binMaxs,binsMin,binsMax,this,excludeZero, isIntegerMode, precision);
		
		else stats.getHistogramFrequencies(bins,binMins,binMaxs,binsMin,binsMax,this, excludeZero, isIntegerMode, precision);
		
		
		currentOverlayCode = overlayCode;
		
	}
	
	
	
	
	/**
	 * Stops at bin 0, and does nothing when there is no current bin. With shift held, the new
	 * current bin becomes the second end of the range.
	 */
	public void decrementCurrentBin(final boolean shiftDown) {
		
		if (currentBin>0) {
			
			currentBin--;
			
			if (shiftDown) updateSelectedBin(shiftDown, null);
			
			repaint();
			
		}
	}
	
	
	
	/**
	 * From -1 the first step lands on bin 0; the last bin is the upper limit.
	 */
	public void incrementCurrentBin(final boolean shiftDown) {
		
		if (currentBin<numBins-1) {
			
			currentBin++;
			
			if (shiftDown) updateSelectedBin(shiftDown, null);
			
			repaint();
			
		}
		
	}
	
	
	
	/**
	 * Clears the hover, then, for a point inside the margins, takes the last bin whose bar
	 * contains the point or lies directly below it.
	 */
	private void updateCurrentBin(Point point) {
		
		currentBin=-1;
		
		if (point.x>insetsLeft && point.x<getBounds().width-insetsRight && point.y>insetsTop && point.y<getBounds().height-insetsTop && currentBin==-1) {
		
			
			for (int ctr=0; ctr<numBins; ctr++) {
				
				if (binRects != null && binRects[ctr] != null && binContainsTest(ctr, point)) currentBin=ctr;
				
			}
			
		}
		
		
		repaint();
		
	}
	
	
	
	/**
	 * A hit on either the square part or the round part of a handle counts.
	 */
	private boolean rightHandleTest(Point point) {
		
		return (rightHandle.contains(point) || rightHandleRound.contains(point));
		
	}
	
	
	
	private boolean leftHandleTest(Point point) {
		
		return (leftHandle.contains(point) || leftHandleRound.contains(point));
		
	}
	
	
	
	/**
	 * Only x is compared: the point must lie between the right edge of the left round handle and
	 * the left edge of the right round handle.
	 */
	private boolean grabTest (Point point) {
		
		return (point.x > leftHandleRound.getX()+HANDLE_SIZE && point.x < rightHandleRound.getX());
	
	}
	
	
	
	/**
	 * Moves the whole range while keeping its width. The copied point is shifted by grabOffset so
	 * the left edge follows the pointer. Example with 128 bins: a range 120..125 dragged to bin
	 * 125 becomes 125..130, then the overflow of 3 is taken off the first end and the second is
	 * clamped, giving 122..127.
	 */
	private void selectionMoved(Point pt) {
		
		final Point point = new Point(pt);
		
		point.setLocation((int)Math.round(point.getX()-grabOffset),point.getY());
		
		
		int bin = -1;
		
		if (point.x>insetsLeft && point.x<getBounds().width-insetsRight && point.y>insetsTop && point.y<getBounds().height-insetsTop) {
			
			
			for (int ctr=0; ctr<numBins; ctr++) {

				if (binRects != null && binRects[ctr] != null && binContainsTest(ctr, point)) bin=ctr;

			}
			
			
			
			if (selectedBin[color]<selectedBinSecond[color]) {
				
				int diff = bin-selectedBin[color];
				
				selectedBin[color]=bin;
				
				selectedBinSecond[color]+=diff;
				
				// When the lower end goes below zero, the offset is re-based on the pointer before
				// that end is clamped to 0.
				if (selectedBin[color]<0) updateGrabOffset(pt);
				
				selectedBin[color]=Math.max(0, selectedBin[color]);
				
				selectedBin[color]-=Math.max(0, selectedBinSecond[color]-(numBins-1));
				selectedBinSecond[color]=Math.min(numBins-1, selectedBinSecond[color]);
				
			}
			else {
				
				// Here the second end is the lower one; an unset second end first takes the value
				// of the first.
				if (selectedBinSecond[color]==-1) selectedBinSecond[color]=selectedBin[color];
				int diff = bin-selectedBinSecond[color];
				
				selectedBinSecond[color]=bin;
				
				selectedBin[color]+=diff;
				
				if (selectedBinSecond[color]<0) updateGrabOffset(pt);
				
				selectedBinSecond[color]=Math.max(0, selectedBinSecond[color]);

				selectedBinSecond[color]-=Math.max(0, selectedBin[color]-(numBins-1));
				selectedBin[color]=Math.min(numBins-1, selectedBin[color]);
				
			}
			
			

			viewer.setShowHistogram(true);

			viewer.updateScreenSlices();

			viewer.paintAllSlices();

			repaint();
			
		}
		
	}
	
	
	
	
	/**
	 * A bar counts as hit when it contains the point or lies directly below it (the outcode is
	 * only OUT_TOP). In derivative mode a point directly below the bar also counts, because
	 * negative bars hang from the midline.
	 */
	private boolean binContainsTest(int ctr, Point point) {
		
		return binRects[ctr].contains(point) || binRects[ctr].outcode(point) == Rectangle2D.OUT_TOP || (isDerivativesMode && binRects[ctr].outcode(point) == Rectangle2D.OUT_BOTTOM);
		
	}
	
	
	
	
	/**
	 * Changes the caller's point. An unset end is copied from the other, and then the lower end
	 * moves to the bin under the shifted point; with equal ends, the second end moves.
	 */
	private void leftHandleMoved(Point point) {
		
		point.x-=leftGrabOffset;
		
		
		int bin = -1;
		
		if (point.x>insetsLeft && point.x<getBounds().width-insetsRight && point.y>insetsTop && point.y<getBounds().height-insetsTop) {
			
			
			for (int ctr=0; ctr<numBins; ctr++) if (binRects != null && binRects[ctr] != null && binContainsTest(ctr, point)) bin=ctr;
			
			
		}
		
		if (bin!=-1) {
			if (selectedBin[color]==-1) selectedBin[color]=selectedBinSecond[color];
			else if (selectedBinSecond[color]==-1) selectedBinSecond[color]=selectedBin[color];


			if (selectedBin[color]<selectedBinSecond[color]) selectedBin[color]=Math.max(0, bin);
			else selectedBinSecond[color]=Math.max(0, bin);


			viewer.setShowHistogram(true);

			viewer.updateScreenSlices();

			viewer.paintAllSlices();

			repaint();

		}
		
	}
	
	
	
	
	/**
	 * Mirror of leftHandleMoved: the higher end moves, clamped to the last bin; with equal ends,
	 * the second end moves.
	 */
	private void rightHandleMoved(Point point) {
		
		point.x-=rightGrabOffset;
		
		
		int bin = -1;
		
		if (point.x>insetsLeft && point.x<getBounds().width-insetsRight && point.y>insetsTop && point.y<getBounds().height-insetsTop) {
			
			
			for (int ctr=0; ctr<numBins; ctr++) if (binRects != null && binRects[ctr] != null && binContainsTest(ctr, point)) bin=ctr;
			
			
		}
		
		
		if (bin!=-1) {
			if (selectedBin[color]==-1) selectedBin[color]=selectedBinSecond[color];
			else if (selectedBinSecond[color]==-1) selectedBinSecond[color]=selectedBin[color];


			if (selectedBin[color]>selectedBinSecond[color]) selectedBin[color]=Math.min(numBins-1, bin);
			else selectedBinSecond[color]=Math.min(numBins-1, bin);

			viewer.setShowHistogram(true);

			viewer.updateScreenSlices();

			viewer.paintAllSlices();

			repaint();
			
		}
		
	}
	
	
	
	
	/**
	 * Uses currentBin, so a hover update must come first. Shift with an existing first end sets
	 * the second end, either from the keyboard (null point) or from a point inside the plot.
	 * Otherwise the second end is cleared, and a new bin replaces the first end, or a point
	 * outside the plot clears it. Example: clicking bin 10 and then shift-clicking bin 20 selects
	 * 10..20.
	 */
	public void updateSelectedBin(boolean shiftDown, Point point) {
		
		
		if (shiftDown && selectedBin[color]!=-1) {
				
				if (point==null || (point.x>insetsLeft && point.x<getBounds().width-insetsRight && point.y>insetsTop && point.y<getBounds().height-insetsTop)) {
				
					viewer.setShowHistogram(true);
					selectedBinSecond[color]=currentBin;

					viewer.updateScreenSlices();

					viewer.paintAllSlices();

					repaint();
				}

			}
			
			else {
				selectedBinSecond[color]=-1;
				
				if (selectedBin[color]!=currentBin) {
					
					if (point!=null && (point.x<=insetsLeft || point.x>=getBounds().width-insetsRight || point.y<=insetsTop || point.y>=getBounds().height-insetsTop)) {
						
						selectedBin[color]=-1;

						viewer.updateScreenSlices();

						viewer.paintAllSlices();
						
					}
					
					else {
						
						viewer.setShowHistogram(true);
						
					    selectedBin[color]=currentBin;

					    if (selectedBin[color]!=-1) {
					    	viewer.updateScreenSlices();

					    	viewer.paintAllSlices();
					    }
					
					}

					

					repaint();
				}
			}
		
	}
	
	
	
	/**
	 * Tests the left handle, the right handle and the selection body in that order; a press on
	 * none of them counts as a click selection. The left offset is measured from the right edge of
	 * the left round handle and the right offset from the left edge of the right round handle.
	 */
	public void mousePressed(MouseEvent me) {
		
		Point point = me.getPoint();
		
		leftHandleGrabbed = leftHandleTest(point);
		rightHandleGrabbed = rightHandleTest(point);
		
		selectionGrabbed = grabTest(point);
		
		
		if (leftHandleGrabbed) leftGrabOffset=point.x - (int)Math.round(leftHandleRound.getX()+HANDLE_SIZE);
		else if (rightHandleGrabbed) rightGrabOffset=point.x - (int)Math.round(rightHandleRound.getX());
		else if (selectionGrabbed) updateGrabOffset(point);
		
		else {
		
			updateSelectedBin(me.isShiftDown(), point);

		}
		
	}
	
	
	
	
	/**
	 * leftHandleRound.getX()+HANDLE_SIZE equals the left edge of the lowest selected bar.
	 */
	private void updateGrabOffset(Point point) {
		grabOffset=point.x-(int)Math.round(leftHandleRound.getX()+HANDLE_SIZE);
	}
	
	
	
	
	/**
	 * A drag with nothing grabbed updates the hover and then the selection, so a plain drag moves
	 * a one-bin selection along with the pointer.
	 */
	public void mouseDragged(MouseEvent me) {
		
		if (leftHandleGrabbed) {
			
			leftHandleMoved(me.getPoint());
			
		}
		
		else if (rightHandleGrabbed) {
			
			rightHandleMoved(me.getPoint());
			
		}
		
		else if (selectionGrabbed) {
			
			selectionMoved(me.getPoint());
			
		}
		
		else {
			updateCurrentBin(me.getPoint());
			updateSelectedBin(me.isShiftDown(), me.getPoint());
			
		}
		
	}
	
	
	
	
	public void mouseMoved(MouseEvent me) {
		
		updateCurrentBin(me.getPoint());
		
	}
	
	
	/**
	 * Clears the hover so no bar stays highlighted after the pointer leaves.
	 */
	public void mouseExited(MouseEvent me) {
		
		currentBin=-1;
		
		repaint();
		
	}
	
	
	/**
	 * Ends any grab and tells the dialog whether any slot has a selection.
	 */
	public void mouseReleased(MouseEvent me) {
		
		leftHandleGrabbed = false;
		rightHandleGrabbed = false;
		
		
		selectionGrabbed = false;
		
		
		((HistogramDialog)parentFrame).updateROIGenerate(hasSelected());
		
	}
	
	
	
	public void mouseClicked(MouseEvent me) {
		
	}
	
	
	public void mouseEntered(MouseEvent me) {
		
	}
	
	
	
	
	/**
	 * Each setter clears the other two flags and repaints; the derived series are rebuilt in
	 * doPaint.
	 */
	public void setAsDataMode() {
		
		isDataMode = true;
		isDerivativesMode = false;
		isCumulativesMode = false;
		
		repaint();
		
	}
	
	
	
	public void setAsDerivativesMode() {
		
		isDataMode = false;
		isDerivativesMode = true;
		isCumulativesMode = false;
		
		repaint();
		
	}
	
	
	
	public void setAsCumulativesMode() {
		
		isDataMode=false;
		isDerivativesMode=false;
		isCumulativesMode=true;
		
		repaint();
	}
	
	
	
	
	/**
	 * Places the handles around the lower and higher ends of the active range, using the component
	 * size. With no selection both bins are -1, so the shapes sit left of the plot. The left round
	 * handle ends at the left edge of the lowest bar, and the right one starts at the right edge
	 * of the highest bar.
	 */
	private void updateHandles() {
		
		final int width=getSize().width-insetsLeft-insetsRight;
		final int height=getSize().height-insetsTop-insetsBot;
		final double binWidth=(double)width/numBins;
		
		
		int leftBin=-1, rightBin=-1;
		
		if (selectedBin[color] != -1) {
			
			
			leftBin = rightBin = selectedBin[color];
			
			if (selectedBinSecond[color] != -1) {
				if (selectedBin[color] < selectedBinSecond[color]) {
					
					rightBin = selectedBinSecond[color];
							
				}
				else leftBin = selectedBinSecond[color];				
			}
			
		}
		
		
		leftHandle = new Rectangle2D.Double(leftBin*binWidth+insetsLeft-HANDLE_SIZE/2+binWidth, height+insetsTop-HANDLE_SIZE, HANDLE_SIZE/2, HANDLE_SIZE);
        leftHandleRound = new Ellipse2D.Double(leftBin*binWidth+insetsLeft-HANDLE_SIZE, height+insetsTop-HANDLE_SIZE, HANDLE_SIZE, HANDLE_SIZE);
		

        rightHandle = new Rectangle2D.Double(rightBin*binWidth+insetsLeft+binWidth, height+insetsTop-HANDLE_SIZE, HANDLE_SIZE/2, HANDLE_SIZE);
        rightHandleRound = new Ellipse2D.Double(rightBin*binWidth+insetsLeft+binWidth, height+insetsTop-HANDLE_SIZE, HANDLE_SIZE, HANDLE_SIZE);
        
        
        
        //left handle
        leftHandleArrow = new Polygon();
        // Triangle inside the left round handle, tip at x+6 and base at x+19, so it points left.
        leftHandleArrow.addPoint((int)Math.round(leftHandleRound.getX()+HANDLE_SIZE/4), (int)Math.round(leftHandleRound.getY()+HANDLE_SIZE/2));
        leftHandleArrow.addPoint((int)Math.round(leftHandleRound.getX()+HANDLE_SIZE-HANDLE_SIZE/4), (int)Math.round(leftHandleRound.getY()+HANDLE_SIZE*(3/4.0)));
        leftHandleArrow.addPoint((int)Math.round(leftHandleRound.getX()+HANDLE_SIZE-HANDLE_SIZE/4), (int)Math.round(leftHandleRound.getY()+HANDLE_SIZE*(1/4.0)));

        //right handle
        rightHandleArrow = new Polygon();
        // Triangle inside the right round handle, tip at x+19 and base at x+6, so it points right.
        rightHandleArrow.addPoint((int)Math.round(rightHandleRound.getX()+HANDLE_SIZE-HANDLE_SIZE/4), (int)Math.round(rightHandleRound.getY()+HANDLE_SIZE/2));
        rightHandleArrow.addPoint((int)Math.round(rightHandleRound.getX()+HANDLE_SIZE/4), (int)Math.round(rightHandleRound.getY()+HANDLE_SIZE*(1/4.0)));
        rightHandleArrow.addPoint((int)Math.round(rightHandleRound.getX()+HANDLE_SIZE/4), (int)Math.round(rightHandleRound.getY()+HANDLE_SIZE*(3/4.0)));
		
	}
	
	
	
	
	/**
	 * Used on the next updateStats and in the axis labels from the next paint on.
	 */
	public void setBinsMax(double val) {
		
		binsMax=val;
		
	}
	
	
	
	public double getBinsMax() {
		return binsMax;
	}
	
	
	
	
	public void setBinsMin(double val) {
		
		binsMin=val;
		
	}
	
	
	
	public double getBinsMin() {
		return binsMin;
	}
	
	
	
	
	public double[] getBinMins() {
		return binMins;
	}
	
	
	public double[] getBinMaxs() {
		return binMaxs;
	}
	
	
	
	/**
	 * Returns the array itself, so callers see the live selection and can change it.
	 */
	public int[] getSelectedFirsts() {
		return selectedBin;
	}
	
	
	public int[] getSelectedSeconds() {
		return selectedBinSecond;
	}
	
	
	/**
	 * Selects the slot used for painting and editing; it does not repaint.
	 */
	public void setColor(int val) {
		color=val;
	}
	
	
	public int getTransparency () {
		return transparency;
	}
	
	
	
	public void setParentFrame(JFrame aFrame) {
		
		parentFrame=aFrame;
		
	}
	
	
	public JFrame getParentFrame() {
		
		return parentFrame;
		
	}
	
	
	
	public HistogramDialog getHistogramDialog() {
		
		return (HistogramDialog)parentFrame;
		
	}
	
	
	
	
	/**
	 * The arrays keep their old length until updateStats runs, so that call must follow.
	 */
	public void setNumBins(int val) {
		
		numBins=val;
		
	}
	
	
	public int getNumBins() {
		
		return numBins;
		
	}
	
	
	
	
	public void setStats(ImageStats aStats) {
		stats = aStats;
	}
	
	
	
	
	public void setSelectedOverlayCode(int val) {
		
		overlayCode = val;
		
	}
	
	
	
	
	public int getCurrentOverlayCode () {
		
		return currentOverlayCode;
		
	}
	
	
	
	
	//determines if the user has selected a zone in the histogram
	public boolean hasSelected() {
		
		// Counts a slot as selected when either of its ends is set, including a lone second end.
		for (int ctr = 0; ctr < selectedBin.length; ctr++) if (selectedBin[ctr] != -1) return true;
		
		for (int ctr = 0; ctr < selectedBinSecond.length; ctr++) if (selectedBinSecond[ctr] != -1) return true;
		
		
		return false;
		
	}
	
	
	
	
	/**
	 * Renders into an ARGB image of the component's size; the clip is set because doPaint fills
	 * getClip().
	 */
	@Override
	public BufferedImage captureImage() {
		
		final BufferedImage bi = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_ARGB);
		
		final Graphics2D g2d = (Graphics2D)bi.getGraphics();
		
		
		g2d.setClip(0, 0, getSize().width, getSize().height);
		
		
		doPaint(g2d, getSize().width, getSize().height);
		
		
		return bi;
		
	}
	
	
	
	/**
	 * Saves captures next to the loaded file.
	 */
	@Override
	public File getCaptureDir() {

		return viewer.getLoadedFile().getParentFile();
		
	}
	
	
	
	
	/**
	 * Cuts the name at its first dot: "brain.nii.gz" becomes "brain_histogram".
	 */
	@Override
	public String getCaptureName() {
		
		String name = viewer.getLoadedFile().getName();
		
		if (name.indexOf(".") != -1) name = name.substring(0, name.indexOf("."));
		
		name += "_histogram";
		
		return name;
		
	}
	
}
