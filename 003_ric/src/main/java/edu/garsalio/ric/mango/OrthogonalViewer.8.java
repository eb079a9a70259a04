package edu.garsalio.ric.mango;

import edu.garsalio.ric.dicom.DICOM;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.ByteBuffer;

/**
 * Three-plane viewer that loads a volume on a worker thread and keeps the toolbox, ROI, point and
 * line managers, and synced viewers in step with the current coordinate.
 */
public class OrthogonalViewer extends SurfaceViewer implements ImageStatsUser, KeyListener, VolumeUser, VolumeListener, ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable {
	private ViewerFrame frame;
	private Mango mango;
	private ToolBox toolBox;
	protected ViewerSyncer viewerSyncer;
	private Operation startOperation;
	private boolean isTempImage;

	//**********Starting a New Scan**********

	public void loadImage(final Header header, final File file) {
		final OrthogonalViewer viewer = this;
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					
			         volume = new Volume(header, file, viewer);
			         volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					
					setOrientationCertainty(volume.getOrientationCertainty());
					// getLoadedURI() is read here, so setLoadedURI must run before this line.
					screenVol = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
					setLongestDim();
		
					// The viewer is initialized here only when the volume already has a usable
					// range. A flat or unknown range (max <= min) goes to findMaxMin instead, and
					// this thread does not call initializeViewer.
					if (volume.getImageMax() > volume.getImageMin()) {
						initializeViewer();
					} else {
						volume.findMaxMin(screenVol);
					}
				} catch (Exception ex) {
					// A null message is checked first so toLowerCase cannot throw inside the
					// handler. Messages mentioning "memory" or "storage" get the out-of-memory
					// notice, and everything else gets the generic dialog.
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): " + ex.getMessage());
					endIndeterminateProgressBar();
					
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					} else if ((ex.getMessage().toLowerCase().indexOf("memory") != -1) || (ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					}
					
					volumeLoaded(false);
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		
		workThread.start();
	}
	
	/**
	 * Load the image in the same thread as the calling thread.
	 */
	public void loadImageSameThread(Header header, File file, ByteBuffer[] buffers) {
		final OrthogonalViewer viewer = this;
		try {
			startIndeterminateProgressBar();
			setLoadedURI(file.toURI());
			makeROIGZIPFile();
			// Only the loaders given buffers mark the image as temporary; the header-and-file and
			// DICOM loaders leave isTempImage unchanged.
			isTempImage = true;
			
	        volume = new Volume(header, file, viewer, buffers);
	        volume.addListener(viewer);
			volume.setImageStatsUser(viewer);
			volume.setProgressBarListener(toolBox);
			
			setOrientationCertainty(volume.getOrientationCertainty());
			screenVol = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
			setLongestDim();

			initializeViewer(true);
		} catch (Exception ex) {
			System.err.println("Problem loading image!");
			System.err.println("loadImage(): " + ex.getMessage());
			endIndeterminateProgressBar();
			
			if (ex.getMessage() == null) {
				showErrorDialog("Problem loading image file!", "Image Load Failed");
			} else if ((ex.getMessage().toLowerCase().indexOf("memory") != -1) || (ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
				mango.showOutOfMemoryMessage();
			} else {
				showErrorDialog("Problem loading image file!", "Image Load Failed");
			}
			
			volumeLoaded(false);
		} catch (OutOfMemoryError memErr) {
			System.err.println("loadImage(): Out of memory!");
			endIndeterminateProgressBar();
			mango.showOutOfMemoryMessage();
			volumeLoaded(false);
		}
	}
	
	public void loadImage(final Header header, final File file, final Volume copyVol, final ImageBounds copyBounds) {
		final OrthogonalViewer viewer = this;
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					ByteBuffer buffers[] = null;
					if ((copyVol != null) && (copyBounds != null)) {
						ByteBuffer newBuffer = copyVol.copyImage(file, copyBounds);
						if (newBuffer != null) {
							buffers = new ByteBuffer[] {newBuffer};
						}
					}
					if (buffers == null) {
						// Falls back to fresh buffers when either copy argument is null or
						// copyImage returns null. The size is 4 bytes per voxel, one buffer per
						// timepoint: a 256x256x128 volume needs 8,388,608 * 4 = 33,554,432 bytes
						// per timepoint.
						buffers = Image.makeBuffers(header.getImageDimensions().getNumVoxelsVolume() * 4, header.getImageDimensions().getTimepoints());
					}
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					isTempImage = true;
					
			        volume = new Volume(header, file, viewer, buffers);
			        volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
					
					setLongestDim();
		
					if (volume.getImageMax() > volume.getImageMin()) {
						initializeViewer();
					} else {
						volume.findMaxMin(screenVol);
					}
				} catch (Exception ex) {
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): " + ex.getMessage());
					endIndeterminateProgressBar();
					
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					} else if ((ex.getMessage().toLowerCase().indexOf("memory") != -1) || (ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					}
					
					volumeLoaded(false);
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		
		workThread.start();
	}
	
	public void loadImage(final Header header, final File file, final Operation operation) {
		final OrthogonalViewer viewer = this;
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					startOperation = operation;
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					isTempImage = true;
					
					//start with current ROI data
					roiManager = operation.getROIManager();

					//create operation buffer
					ByteBuffer buffers[] = Image.makeBuffers(header.getImageDimensions().getNumVoxelsVolume() * 4, header.getImageDimensions().getTimepoints());
					
			        volume = new Volume(header, file, viewer, buffers);
			        volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
					setLongestDim();
		
					if (volume.getImageMax() > volume.getImageMin()) {
						initializeViewer();
					} else {
						volume.findMaxMin(screenVol);
					}
				} catch (Exception ex) {
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): " + ex.getMessage());
					endIndeterminateProgressBar();
					
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					} else if ((ex.getMessage().toLowerCase().indexOf("memory") != -1) || (ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					}
					
					volumeLoaded(false);
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		
		workThread.start();
	}
	
	public void loadImage(final DICOM[] dicoms, final File file) {
		final OrthogonalViewer viewer = this;
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					volume = new Volume();
			        // The user is attached before readDICOM, just as the other loaders pass the
			        // viewer to the Volume constructor.
			        volume.setUser(viewer);
			        volume.readDICOM(dicoms, file);
			        volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
					setLongestDim();
		
					if (volume.getImageMax() > volume.getImageMin()) {
						initializeViewer();
					} else {
						volume.findMaxMin(screenVol);
					}
				} catch (Exception ex) {
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): " + ex.getMessage());
					endIndeterminateProgressBar();
					
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					} else if ((ex.getMessage().toLowerCase().indexOf("memory") != -1) || (ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					}
					
					volumeLoaded(false);
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		
		workThread.start();
	}
	
	public void loadImage(final File[] dicoms) {
		final OrthogonalViewer viewer = this;
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					// The loaded URI comes from the first file. An empty array throws here and is
					// reported through the generic error dialog.
					setLoadedURI(dicoms[0].toURI());
					makeROIGZIPFile();
					volume = new Volume();
			        volume.setUser(viewer);
			        volume.readDICOMFiles(dicoms);
			        volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
					setLongestDim();
		
					if (volume.getImageMax() > volume.getImageMin()) {
						initializeViewer();
					} else {
						volume.findMaxMin(screenVol);
					}
				} catch (Exception ex) {
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): " + ex.getMessage());
					endIndeterminateProgressBar();
					
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					} else if ((ex.getMessage().toLowerCase().indexOf("memory") != -1) || (ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					}
					
					volumeLoaded(false);
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		
		workThread.start();
	}
	
	public void setViewerLocation(Point aPoint) {
		frame.setLocation(aPoint.x, aPoint.y);
	}
	
	@Override
	public Point getViewerLocation() {
		return frame.getLocation();
	}
	
	@Override
	public Dimension getViewerSize() {
		return getPreferredSize();
	}
	
	public void setViewerSize(int val) {
		frame.changeSize(val);
	}
	
	public double getToolboxMin() {
		// Converts a LUT position back to image units. With minLUT 20, screen ratio 0.5 and screen
		// min 100, the result is 20 / 0.5 + 100 = 140.
		return (screenVol.getMinLUT() / screenVol.getScreenRatio()) + screenVol.getScreenMin();
	}

	public double getToolboxMax() {
		return (screenVol.getMaxLUT() / screenVol.getScreenRatio()) + screenVol.getScreenMin();
	}
	
	/**
	 * Translate the points, lines and current shape on the main slice by the given offsets,
	 * and update the viewer if the shape did not handle the update itself.
	 */
	protected void translate(int xTrans, int yTrans) {
		// Translation is ignored while a progress bar is showing or the viewer is in a working
		// state.
		if (mainImage.canTranslate() && !toolBox.isProgressBarShowing() && !isInWorkingState()) {
			// Clipboard undo is reset before anything moves, so an earlier undo cannot be applied
			// to translated shapes.
			resetAllClipboardsUndo();
			poiManager.translate(getMainSliceNumber(), getMainSliceDirection(), xTrans, yTrans, roiManager.getCurrentROI());
			
			// slice direction: 0 axial, 1 coronal, 2 sagittal
			int sd = getMainSliceDirection();
			// Only the line manager for the current slice direction is moved; any other direction
			// value moves no lines.
			if (sd == 0) {
				loiManagerAxial.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
			} else if (sd == 1) {
				loiManagerCoronal.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
			} else if (sd == 2) {
				loiManagerSagittal.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
			}
			boolean didOperation = mainImage.incrementShape(xTrans, yTrans, roiManager.getCurrentROI());
			
			// Redraw only when incrementShape reports it did not handle the update, which avoids a
			// second redraw.
			if (!didOperation) {
				updateViewer();
			}
		}
	}
	
	//**********From ImageStatsUser Interface**********
	
	@Override
	public void updateRange(ScreenImage si) {
		ScreenVolume sv = (ScreenVolume) si;
		
		// In global mode the base image takes its range from the toolbox. Every other image
		// recomputes its own range with the fast search and then applies it.
		if (toolBox.isGlobal()) {
			if (sv.isBaseImage()) {
				toolBox.updateGlobalRange();
			} else {
				sv.getVolume().findMaxMinFast();
				sv.getVolume().updateMaxMin(sv);
			}
		} else {
			sv.getVolume().findMaxMinFast();
			sv.getVolume().updateMaxMin(sv);
		}
	}
	
	/**
	 * Update the range of the toolbox's current ScreenVolume
	 */
	@Override
	public void updateImageRange() {
		// Same split as updateRange, but it acts on the toolbox's current image and uses the full
		// findMaxMin with false.
		if (toolBox.isGlobal()) {
			if (getToolBoxState().screenVol.isBaseImage()) {
				toolBox.updateGlobalRange();
			} else {
				getToolBoxState().screenVol.getVolume().findMaxMin(getToolBoxState().screenVol, false);
			}
		} else {
			getToolBoxState().screenVol.getVolume().findMaxMin(getToolBoxState().screenVol, false);
		}
	}

	/**
	 * Update the cursor of the main image, if there is one
	 */
	public void updateMainImageCursor() {
		if (mainImage != null) {
			mainImage.updateCursor();
		}
	}

	//***** from KeyListener interface *****

	/**
	 * Unused override for KeyListener implementation
	 *
	 * Do nothing.
	 */
	public void keyTyped(KeyEvent ke) {
	}

	//***** MANGO CENTRAL VIEWER CONTROLS *****
	
	/**
	 * Move the current coordinate to the center of the volume
	 */
	@Override
	public void moveToCenter() {
		// Integer division rounds down, so dimensions 181 x 217 x 181 give the coordinate (90,
		// 108, 90).
		setCurrentCoordinate(new Coordinate(volume.getXDim() / 2, volume.getYDim() / 2, volume.getZDim() / 2), true, -1);
		
		// Synced viewers are moved to the new coordinate only after this viewer has set it.
		if (isSynced()) {
			viewerSyncer.sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
		}
		
		toolBox.updateMouseLabelOutOfBounds();
	}
	
	@Override
	public void moveToOrigin() {
		// Moves to the screen volume's origin coordinate and then syncs in the same way as
		// moveToCenter.
		setCurrentCoordinate(screenVol.originImage, true, -1);
		
		if (isSynced()) {
			viewerSyncer.sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
		}
		
		toolBox.updateMouseLabelOutOfBounds();
	}
	
}
