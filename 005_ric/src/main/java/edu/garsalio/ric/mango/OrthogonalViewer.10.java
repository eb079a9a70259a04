package edu.garsalio.ric.mango;

import Jama.Matrix;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.visualization.projection.ProjectionFrame;
import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;
import edu.garsalio.ric.visualization.surface.io.SurfaceIOListener;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Color;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class OrthogonalViewer extends BasicViewer implements ImageStatsUser, KeyListener, VolumeUser, VolumeListener, ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable, MangoSurfaceViewer, SurfaceIOListener
{
	private Mango mango;
	private ToolBox toolBox;
	private ProjectionFrame projection;

	private SurfaceRenderer surfaceRender;

	private ToolBoxState toolBoxState;

	private boolean isTempImage;
	private boolean orthoWide;
	private boolean specialNavFunctionPrimed;

	@Override
	public void addTransform()
	{
		AddTransformPanel dialog = new AddTransformPanel(this);
		JOptionPaneFocusable jopf = new JOptionPaneFocusable(transformManualPanel, dialog, "Load Transform", -1, null);
		int selection  = jopf.show();
		
		// Only the first dialog option loads a transform. Any other choice does nothing.
		if(selection == 0)
		{
			double[][] transform = dialog.getTransform();
			
			if(transform!=null)
			{
				if(dialog.isCoordinate())
				{
					// rotation codes: 0 = none, 1 = about origin, 2 = about current position
					int rotationCode = 0;
					Coordinate rotationCoord = null;
					
					if(dialog.isOriginAsCenter())
					{
						rotationCode = 1;
						rotationCoord=volume.getOrigin();
					}
					else if(dialog.isCurrentAsCenter())
					{
						rotationCode = 2;
						rotationCoord = new Coordinate(this.getSagittalSliceNumber(),this.getCoronalSliceNumber(),this.getAxialSliceNumber());
						
					}
		
					// rotationCoord stays null when neither the origin nor the current position is
					// chosen as the center.
					transform = getVolume().convertFromCoordinateTransform(transform,dialog.isOriginAsCenter(),dialog.isCurrentAsCenter(), rotationCoord);
					getVolume().loadTransform(transform,0, "Transform", rotationCode, rotationCoord);
				}
				else if(dialog.isImage())
				{
					transform = getVolume().convertToIndexTransform(transform);
					getVolume().loadTransform(transform,0, "Transform", 0, null);
				}
				else if(dialog.isFSL())
				{
					// FSL matrices are converted to index space and then loaded along with the
					// reference orientation and reference position from the dialog.
					transform = getVolume().convertToIndexTransform(transform);
					getVolume().loadFSLTransform(new Matrix(transform), dialog.getReferenceOrientation(), dialog.getRefX(), dialog.getRefY(), dialog.getRefZ());
				}
					
				addTransformPost();
			}
			else
			{
				this.showErrorDialog("Problem reading that transform!", "Transform Load Failed");
			}
		}
		
	}

	public void addTransformPost()
	{
		Mango.toolBox.updateTransformPopupMenu();
		getScreenVolume().setIndex(1);
		updateTransformMode();
		this.updateTransformManualPanel();
		if(this.transformManualPanel!=null) this.transformManualPanel.resetSliderTextFields();
		Mango.toolBox.updateCurrentState();
	}

	@Override
	public void saveFile(String text)
	{
		File oldFile = this.getLoadedFile();

		String fileName = oldFile.getName();
		File selectedFile = null;
		File startFile = null;
		// The suggested name drops everything from the first dot, so "brain.nii.gz" becomes
		// "brain.mat".
		if(fileName.indexOf(".") !=  -1)
		{
			startFile = new File(oldFile.getParent(),fileName.substring(0,fileName.indexOf("."))+ ".mat");
		}
		else
		{
			startFile = new File(oldFile.getParent(),fileName + ".mat");
		}

		selectedFile = mango.makeSaveFileChooser(getSaveDirectory(), startFile.getName());

		// A null selection means the chooser was cancelled, and nothing is written.
		if(selectedFile!=null)
		{

			PrintWriter writer = null;
			try
			{
				writer=new  PrintWriter( new BufferedWriter( new FileWriter(selectedFile)) );
				writer.println(text);
			}
			catch(Exception ex)
			{
				this.showErrorDialog("Problem writing file!", "File Write Error");
			}
			finally
			{
				try
				{
					writer.close();
				}
				catch(Exception ex)
				{

				}
			}
		}
	}

	public int getROIColor()
	{
		return toolBox.getROIColor();
	}


	public void setAsTemp()
	{
		this.isTempImage = true;
	}

	public ImageVolume makeNewVolume()
	{
		return new Volume();
	}


	//logger elements
	public void logToConsole(String text)
	{
		System.err.println(text);
	}

	@Override
	public void calculateScreenSliceTransforms()
	{
		//since this viewer does a wide view, we change the way the transforms are calculated and applied here
		if(this.orthoWide)
		{

			// Wide layout: a square main view at (4,2), with two half-size views stacked to its
			// right. A preferred height of 406 gives width 400 and 199x199 side boxes at x 406, y
			// 2 and y 203.
			int width = this.getPreferredSize().height - 6;
			AffineTransform transform = new AffineTransform();
			// The one AffineTransform is refilled by each call, so its values are read out before
			// the next call.
			getTransformParameters(mainImage,transform,width,false);
			double scaleMainX = transform.getScaleX();
			double scaleMainY = transform.getScaleY();
			double transMainX = transform.getTranslateX();
			double transMainY = transform.getTranslateY();

			getTransformParameters(lowerImageLeft,transform, width,true);
			double scaleLowerLeftX = transform.getScaleX();
			double scaleLowerLeftY = transform.getScaleY();
			double transLowerLeftX = transform.getTranslateX();
			double transLowerLeftY = transform.getTranslateY();

			getTransformParameters(lowerImageRight,transform,width,true);
			double scaleLowerRightX = transform.getScaleX();
			double scaleLowerRightY = transform.getScaleY();
			double transLowerRightX = transform.getTranslateX();
			double transLowerRightY = transform.getTranslateY();

			mainImage.setTransform(scaleMainX,0,0,scaleMainY,transMainX,transMainY);
			lowerImageLeft.setTransform(scaleLowerLeftX,0,0,scaleLowerLeftY,transLowerLeftX,transLowerLeftY);
			lowerImageRight.setTransform(scaleLowerRightX,0,0,scaleLowerRightY,transLowerRightX,transLowerRightY);


			mainImage.setBoundingBox(4,2,width,width);
			lowerImageLeft.setBoundingBox(width + 6, ((width)/2)+3,(width)/2-1,(width)/2-1);
			lowerImageRight.setBoundingBox(width + 6, 2,(width)/2-1,(width)/2-1);
		}
		else
		{
			super.calculateScreenSliceTransforms();
		}



	}

	//getter setter
	public boolean isOrthoWide() {
		return orthoWide;
	}

	public void setOrthoWide(boolean orthoWide) {
		this.orthoWide = orthoWide;
	}
	public ProjectionFrame getProjection() {
		return projection;
	}

	public void setProjection(ProjectionFrame projection) {
		this.projection = projection;
	}

	public void windowLevelChanged(int contrastChange, int brightnessChange)
	{
		double range = toolBoxState.baseVol.getImageMax() - toolBoxState.baseVol.getImageMin();
		// One step is 1% of the image's value range. For example, min 0 and max 1000 give a step
		// of 10.
		double step = range*.01;



		double minFinal, maxFinal;

		// Only the larger of the two changes applies, and only its sign counts. Positive contrast
		// narrows the window by one step on each side. Brightness shifts both ends the same way.
		if(Math.abs(contrastChange)>Math.abs(brightnessChange))
		{
			minFinal = toolBoxState.baseVol.getScreenMin() + (step * Math.signum(contrastChange));
			maxFinal = toolBoxState.baseVol.getScreenMax() + (-1.0 * step * Math.signum(contrastChange));
			// If narrowing would make max equal to or below min, the old window is kept. With min
			// 495 and max 505, a step of 10 would give 505 and 495, so nothing changes.
			if(maxFinal<=minFinal)
			{
				minFinal = toolBoxState.baseVol.getScreenMin();
				maxFinal = toolBoxState.baseVol.getScreenMax();
			}
		}
		else
		{
			minFinal = toolBoxState.baseVol.getScreenMin() + (step * Math.signum(brightnessChange));
			maxFinal = toolBoxState.baseVol.getScreenMax() + (step * Math.signum(brightnessChange));
		}

		toolBoxState.baseVol.setScreenMin(minFinal);
		toolBoxState.baseVol.setScreenMax(maxFinal);

		toolBox.updateTextFields();
		updateScreenSlices();
	}

	public boolean isSpecialNavFunctionPrimed() {
		return specialNavFunctionPrimed;
	}

	public void setSpecialNavFunctionPrimed(boolean specialNavFunctionPrimed) {
		this.specialNavFunctionPrimed = specialNavFunctionPrimed;
	}


	/* ----------------- Surface View Stuff --------------------*/
	@Override
	public void updateSurfaceTextures(boolean updateScreenSlices)
	{
		//see if oblique cutting plane is visible (0 = axial, 1 = coronal, 2 = sagittal)
		int obliqueDirection = -1;
		if(this.surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				obliqueDirection = surfaceRender.getObliqueCutPlaneDirection();
			}
		}
		// A visible oblique cut plane forces the slices to redraw even when the caller passed
		// false, because that plane's texture has to come from an oblique draw.
		updateScreenSlices |= (obliqueDirection!=-1);
		if(updateScreenSlices)
		{
			// The slice matching the oblique plane is drawn with the cut-plane transform only so
			// the renderer can take its texture. The other two are drawn normally.
			if(obliqueDirection == 0)
			{
				axialImage.updateScreenSlice(axialImage.getCurrentSlice(), surfaceRender.getObliqueCutPlaneTransform(),true);
			}
			else
			{
				axialImage.updateScreenSlice(true);
			}

			if(obliqueDirection == 1)
			{
				coronalImage.updateScreenSlice(coronalImage.getCurrentSlice(), surfaceRender.getObliqueCutPlaneTransform(),true);
			}
			else
			{
				coronalImage.updateScreenSlice(true);
			}

			if(obliqueDirection == 2)
			{
				sagittalImage.updateScreenSlice(sagittalImage.getCurrentSlice(), surfaceRender.getObliqueCutPlaneTransform(),true);
			}
			else
			{
				sagittalImage.updateScreenSlice(true);
			}
		}

		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				surfaceRender.updateTextures(axialImage.getTextureImage(), coronalImage.getTextureImage(), sagittalImage.getTextureImage());
			}
		}

		// After the textures are handed over, the oblique slice is redrawn through
		// updateScreenSlice(false). This ordering must stay: textures are taken between the two
		// draws.
		if(updateScreenSlices)
		{
			if(obliqueDirection == 0)
			{
				axialImage.updateScreenSlice(false);
			}

			if(obliqueDirection == 1)
			{
				coronalImage.updateScreenSlice(false);
			}

			if(obliqueDirection == 2)
			{
				sagittalImage.updateScreenSlice(false);
			}
		}
	}

	public BufferedImage getSurfaceTextureImage(int direction)
	{
		BufferedImage image = null;

		// Directions are 0 axial, 1 coronal and 2 sagittal. Any other value returns null.
		if(direction==0)
		{
			image = axialImage.getTextureImage();
		}
		else if(direction==1)
		{
			image = coronalImage.getTextureImage();
		}
		else if(direction==2)
		{
			image = sagittalImage.getTextureImage();
		}

		return image;
	}

	public void setSurfaceTextureImage(BufferedImage axialTexture, BufferedImage coronalTexture, BufferedImage sagittalTexture)
	{
		axialImage.setTextureImage(axialTexture);
		coronalImage.setTextureImage(coronalTexture);
		sagittalImage.setTextureImage(sagittalTexture);
	}

	public void updateActivePlanes(boolean updateSurface)
	{
		updateActivePlanes(false,updateSurface);
	}

	public void updateActivePlanes(boolean force, boolean updateSurface)
	{
		// force skips both the null check and the visibility checks, so callers passing true must
		// already have a renderer.
		if(force || surfaceRender!=null)
		{
		  if(force || surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
		  {
		   surfaceRender.updateActivePlanes(sagittalImage.getCurrentSlice(),coronalImage.getCurrentSlice(),axialImage.getCurrentSlice(),getMainSliceDirection(), updateSurface);
		  }
		}
	}

	@Override
	public double getSurfaceThreshold()
	{
		// Until the renderer is initialized, the threshold falls back to the screen volume's
		// dynamic minimum.
		if(surfaceRender!=null && surfaceRender.isInitialized())
		{
			return surfaceRender.getThreshold();
		}
		else
		{
			return this.getScreenVolume().getDynamicScreenMin();
		}
	}

	@Override
	public void reorderSurfaceOverlays()
	{
		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				surfaceRender.reorderSurfaceOverlays();
			}
		}
	}

	@Override
	public void updateSurfaceColorAtTimepoint()
	{

		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				surfaceRender.updateSurfaceColorAtTimepoint();
			}
		}
	}

	@Override
	public void updateSurface()
	{
		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				updateActivePlanes(false);
				updateSurfaceTransform(false);
				updateSurfaceShapeVisibility();
				surfaceRender.updateModelClips();
				updateSurfaceTextures(false);
				surfaceRender.updateSurface();
			}
		}
	}

	@Override
	public void updateSurfaceColors()
	{
		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				surfaceRender.overlayChanged(null, false);
			}
		}
	}

	@Override
	public void updateSurfaceColor(Color colMin, Color colMax)
	{
		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				surfaceRender.setColor(colMin, colMax);
				surfaceRender.overlayChanged(null, false);
			}
		}
	}

	public void updateSurfaceTransform(boolean forceUpdate)
	{
		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				// In index transform mode, the renderer gets the inverse of the current transform.
				// Otherwise null is passed.
				if(this.isIndexTransformMode())
				{
					surfaceRender.updateTransform(getCurrentTransform().getMatrixCopyInverse(), forceUpdate);
				}
				else
				{
					surfaceRender.updateTransform((double[][]) null, forceUpdate);
				}
			}
		}
	}

	@Override
	public void volumeTransformChanged(Volume aVolume)
	{
		super.volumeTransformChanged(aVolume);

		// Only a change to this viewer's own volume reaches the surface. The update is deferred to
		// the Swing event thread and forced.
		if(aVolume==volume)
		{
			Runnable runner = new Runnable()
			{
				public void run()
				{
					updateSurfaceTransform(true);
				}
			};
			SwingUtilities.invokeLater(runner);
		}
	}

	@Override
	public void updateSurfaceShapeVisibility()
	{
		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				updateActivePlanes(false);
			}
		}
	}

	public SurfaceRenderer getSurfaceRender()
	{
		return surfaceRender;
	}

	/* ----------- VolumeListener ---------------- */


	public void transformLoaded()
	{
		// Turns on transform use only if it is not already on.
		if(!isUsingTransform())useTransform(true);
	}

	public void setCurrentOverlay(Volume vol)
	{
		int index = this.overlayManager.getIndex(vol);
		// The toolbox button number is one past the overlay manager's index.
		this.toolBox.doOverlayButtonChosen(index+1);
	}

	@Override
	public void volumeChanged(Volume aVolume, boolean forceUpdate)
	{
		super.volumeChanged(aVolume, forceUpdate);

		final Volume finalVolume = aVolume;
		final boolean finalRepaint = forceUpdate;

		Runnable runner = new Runnable()
		{
			public void run()
			{
				// Surface colors are refreshed only when an image is loaded and either the update
				// was forced or the changed volume is not the main volume.
				if(isImageLoaded() && (finalRepaint || finalVolume!=volume))
				{
					updateSurfaceColorAtTimepoint();
				}
			}
		};
		SwingUtilities.invokeLater(runner);

	}

	public void surfaceFileRead(final boolean success, final Surface[] surfaces, final Vector<Shape> shapes, final String message)
	{
		// Surface building and error dialogs run on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if(success)
				{
					buildSurface(surfaces, shapes);
				}
				else
				{
					showErrorDialog(message, "Surface Import Error");
				}
			}
		});
	}

	public void surfaceFileWritten(boolean success, String message)
	{

	}
}
