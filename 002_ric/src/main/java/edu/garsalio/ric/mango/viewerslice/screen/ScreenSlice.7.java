package edu.garsalio.ric.mango.viewerslice.screen;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import javax.swing.JComponent;

public class ScreenSlice extends JComponent implements ContextMenuListener, MouseListener, MouseMotionListener, MouseWheelListener, VideoCaptureManager {

	public static final AffineTransform RETINA_INVERSE_XFORM = new AffineTransform(0.5, 0, 0, 0.5, 0, 0);

	public static final AffineTransform RETINA_XFORM = new AffineTransform(2.0F, 0.0F, 0.0F, 2.0F, 0.0F, 0.0F);
	private AffineTransform screenTransform;
	private AffineTransform finalTransform;
	private AffineTransform finalNoRadioTransform;
	private final AffineTransform finalTransform2 = new AffineTransform();
	private AffineTransform screenTransformNoScale;
	private AffineTransform finalTransformRetina;
	private AffineTransform finalTransformNoScale;
	private final AffineTransform zoomTransform2 = new AffineTransform();
	private AffineTransform scaleTransform;

	private AffineTransform scaleFinalNoRadioTransformRetina;
	private AffineTransform scaleFinalTransformRetina;

	private AffineTransform scaleFinalTransform;
	private AffineTransform radiologicalTransform;
	/** The transform used to draw this slice's image. */
	private AffineTransform finalTransformImage;
	private AffineTransform scaleFinalTransformImage;
	private AffineTransform scaleFinalNoRadioTransformImage;
	private AffineTransform scaleFileNoRadioTransform;

	private AffineTransform zoomTransformImage;

	private AffineTransform zoomTransform;

	private transient Mango mango;

	private int xDim, yDim;

	private int longestDim;

	private double xSize, ySize, longestDimSize;

	private Point orientA, orientL, orientP, orientR;

	private Point[] northHandle, northEastHandle, eastHandle, southEastHandle, southHandle, southWestHandle, westHandle, northWestHandle;

	private Rectangle[] bounds;

	private boolean[] hasOverlay, selectedHasBounds;

	private double[] histogramMaxs, histogramMins;

	private int[] histogramFirsts, histogramSeconds;

	private transient BufferedImage[] overlayScreenSlice, overlayScreenSliceFiltered;

	private int maxColors;

	private transient ScreenVolume[] overlays;

	private int[][] overlayRGBData;

	private SliceViewer viewer;

	private GeneralPath[] handlesPath;

	private int currentSlice;

	/**
	 * Rebuilds every derived transform from screenTransform, scaleTransform and the zoom
	 * transforms. Each chain starts with setTransform, so repeated calls never pile up earlier
	 * concatenations.
	 */
	public void updateFinalTransform() {

		finalTransform.setTransform(screenTransform);
		finalNoRadioTransform.setTransform(screenTransform);
		finalTransform2.setTransform(screenTransform);
		finalTransformNoScale.setTransform(screenTransformNoScale);
		scaleFinalTransform.setTransform(scaleTransform);
		scaleFileNoRadioTransform.setTransform(scaleTransform);

		if (mango.isRadiologicalMode() && isRadiologicalSensitive()) {
			// The matrix (-1, 0, 0, 1, w, 0) maps x to w - x. With xDim = 256, x = 10 becomes 246,
			// so the image stays within 0 to xDim.
			radiologicalTransform.setTransform(-1, 0, 0, 1, xDim, 0);
			finalTransform.concatenate(radiologicalTransform);
			// The scaled image flips across twice the width when the display is retina and
			// interpolation is used.
			radiologicalTransform.setTransform(-1, 0, 0, 1, viewer.isRetinaDisplay() && useInterpolation() ? xDim * 2 : xDim, 0);
			scaleFinalTransform.concatenate(radiologicalTransform);
		}

		// Concatenation order matters: a point passes through the zoom first, then the
		// radiological flip, then the screen transform.
		finalTransform.concatenate(zoomTransform);
		finalNoRadioTransform.concatenate(zoomTransform);
		finalTransform2.concatenate(zoomTransform2);
		finalTransformNoScale.concatenate(zoomTransformImage);
		scaleFinalTransformRetina.setTransform(scaleFinalTransform);
		scaleFinalTransformRetina.concatenate(ScreenSlice.RETINA_XFORM);
		scaleFinalNoRadioTransformRetina.setTransform(scaleFileNoRadioTransform);
		scaleFinalNoRadioTransformRetina.concatenate(ScreenSlice.RETINA_XFORM);
		finalTransformRetina.setTransform(finalTransformNoScale);
		// Points are halved before the unscaled transform, so 512 image pixels cover 256 units.
		finalTransformRetina.concatenate(ScreenSlice.RETINA_INVERSE_XFORM);
		// The *Image fields point at the same objects as the chosen retina or plain transforms, so
		// later calls to this method update them in place.
		if (viewer.isRetinaDisplay()) {
			finalTransformImage = finalTransformRetina;
			scaleFinalTransformImage = scaleFinalTransformRetina;
			scaleFinalNoRadioTransformImage = scaleFinalNoRadioTransformRetina;
		} else {
			finalTransformImage = finalTransformNoScale;
			scaleFinalTransformImage = scaleFinalTransform;
			scaleFinalNoRadioTransformImage = scaleFileNoRadioTransform;
		}
	}

	public void updateHistogram() {

		HistogramPanel hist = viewer.getHistogram();

		// These keep references to the panel's arrays, not copies.
		histogramMins = hist.getBinMins();
		histogramMaxs = hist.getBinMaxs();
		histogramFirsts = hist.getSelectedFirsts();
		histogramSeconds = hist.getSelectedSeconds();
	}

	public void updateLabelPositions() {

		// Places L and R outside the image by half the physical gap to the longest dimension,
		// converted to voxels. With xDim = 128, xSize = 1 and longestDim * longestDimSize = 256, L
		// sits at x = -64 and R at 192.
		orientL.setLocation(Math.round((xDim * xSize - longestDim * longestDimSize) / 2 / xSize), yDim / 2 + 1);
		orientR.setLocation(Math.round(xDim + (longestDim * longestDimSize - xDim * xSize) / 2 / xSize), yDim / 2 + 1);
		orientA.setLocation(xDim / 2 + 1, Math.round((yDim * ySize - longestDim * longestDimSize) / 2 / ySize));
		orientP.setLocation(xDim / 2 + 1, Math.round(yDim + (longestDim * longestDimSize - yDim * ySize) / 2 / ySize));

		screenTransform.transform(orientL, orientL);
		screenTransform.transform(orientR, orientR);
		screenTransform.transform(orientA, orientA);
		screenTransform.transform(orientP, orientP);

		// These offsets are in screen pixels because they are applied after the transform.
		orientL.setLocation(orientL.x + 8, orientL.y + 4);
		orientR.setLocation(orientR.x - 16, orientR.y + 4);
		orientA.setLocation(orientA.x - 4, orientA.y + 16);
		orientP.setLocation(orientP.x - 4, orientP.y - 8);

		// In radiological mode the image is mirrored, so the L and R labels trade places.
		if (mango.isRadiologicalMode() && isRadiologicalSensitive()) {
			Point temp = orientL;
			orientL = orientR;
			orientR = temp;
		}
	}

	public void updateOverlays() {

		// There are exactly eight overlay slots. Buffers are allocated only the first time a slot
		// is filled and are kept afterwards.
		for (int ctr = 0; ctr < 8; ctr++) {

			if (overlays[ctr] != null) {
				if (overlayScreenSlice[ctr] == null) {
					overlayScreenSlice[ctr] = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
					overlayScreenSliceFiltered[ctr] = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
					// This is the image's backing int array, so writes to overlayRGBData change
					// the overlay image directly.
					overlayRGBData[ctr] = ((DataBufferInt) overlayScreenSlice[ctr].getRaster().getDataBuffer()).getData();
				}

				hasOverlay[ctr] = true;
			} else {
				hasOverlay[ctr] = false;
			}
		}
	}

	public void updateROIMaxColors(int newMaxColors) {

		// Arrays are rebuilt only when the count changes. A rebuild discards earlier handles and
		// bounds and fills every slot with a new non-null object.
		if (newMaxColors != maxColors) {
			maxColors = newMaxColors;

			selectedHasBounds = new boolean[newMaxColors];

			northHandle = new Point[maxColors];
			northEastHandle = new Point[maxColors];
			eastHandle = new Point[maxColors];
			southEastHandle = new Point[maxColors];
			southHandle = new Point[maxColors];
			southWestHandle = new Point[maxColors];
			westHandle = new Point[maxColors];
			northWestHandle = new Point[maxColors];
			bounds = new Rectangle[maxColors];

			handlesPath = new GeneralPath[maxColors];

			for (int ctr = 0; ctr < maxColors; ctr++) {
				northHandle[ctr] = new Point();
				northEastHandle[ctr] = new Point();
				eastHandle[ctr] = new Point();
				southEastHandle[ctr] = new Point();
				southHandle[ctr] = new Point();
				southWestHandle[ctr] = new Point();
				westHandle[ctr] = new Point();
				northWestHandle[ctr] = new Point();
				bounds[ctr] = new Rectangle();
				handlesPath[ctr] = new GeneralPath();
			}
		}
	}

	/**
	 * Updates the shape of the ROI.
	 */
	public void updateROIShape() {
		updateROIShape(currentSlice, null);
	}

	public void updateScreenSlice() {
		updateScreenSlice(currentSlice, true);
	}

	/**
	 * Updates the image of the current slice.
	 * 
	 * @param updateTexture whether the texture is updated as well
	 */
	public void updateScreenSlice(boolean updateTexture) {
		updateScreenSlice(currentSlice, null, updateTexture);
	}

}
