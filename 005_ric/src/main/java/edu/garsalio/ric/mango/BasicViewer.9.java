package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.NIFTI;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class BasicViewer extends JPanel implements MangoSliceViewer, ROIManagerUser,
		ImageStatsUser, POIUser, LOIShapeUser, VolumeUser, VolumeListener, CoordinateConverter {
	private MangoToolBox toolBox;

	private MangoExecutive mango;

	protected Volume volume;

	protected ROIManager roiManager;
	protected LOIManager loiManagerAxial;
	protected LOIManager loiManagerCoronal;
	protected LOIManager loiManagerSagittal;
	protected POIManager poiManager;

	protected ByteBuffer roiBuffer;

	/**
	 * Read buffer for the old-format mask. bufSize must stay equal to its length, since progress
	 * steps are counted from it.
	 */
	protected byte[] buffer = new byte[2048];
	protected int bufSize = 2048;

	private boolean isCleared;
	private boolean navigationDisabled;
	private boolean isClosing;

	class KillException extends Exception {
		private static final long serialVersionUID = 1L;

		public KillException() {
			super();
		}

		public KillException(KillException ex) {
			super(ex);
		}

		/**
		 * With no cause or message this yields "Process killed! null".
		 */
		public String getMessage() {
			String msg = super.getMessage();
			return "Process killed! " + msg;
		}
	}

	/**
	 * Reads the ROI volume and its vector extension on a worker thread. The mask itself is handed
	 * to the ROI manager on the event thread once reading ends. Callers are expected to have
	 * checked that the file's dimensions match this viewer.
	 */
	public void loadMangoROI(final URI externalROIFile) {
		final BasicViewer viewer = this;

		setROIFile(externalROIFile);
		if (roiBuffer == null)
			makeROIFileBuffer();

		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					navigationDisabled = true;

					final Volume roiVol = new Volume();
					roiVol.setUser(viewer);
					roiVol.readFiles(externalROIFile);

					byte vectorData[] = roiVol.getExtension();
					// The extension holds four sections: points, then axial, coronal and sagittal
					// lines. Each section is a 4-byte size followed by that many bytes, and the
					// first size sits at offset 8.
					if (vectorData != null && vectorData.length > 0) {
						ByteBuffer vecBuffer = ByteBuffer.wrap(vectorData);
						// Section sizes are read in the same byte order as the image data.
						vecBuffer
							.order(roiVol.getImageType().isLittleEndian() ? ByteOrder.LITTLE_ENDIAN
								: ByteOrder.BIG_ENDIAN);

						// Point of interest data
						int poiStart = 8;
						int poiSize = readSectionSize(vecBuffer, poiStart);

						// Line of interest data
						int loiAxialStart = poiStart + poiSize + 4;
						int loiAxialSize = readSectionSize(vecBuffer, loiAxialStart);

						int loiCoronalStart = loiAxialStart + loiAxialSize + 4;
						int loiCoronalSize = readSectionSize(vecBuffer, loiCoronalStart);

						int loiSagittalStart = loiCoronalStart + loiCoronalSize + 4;
						int loiSagittalSize = readSectionSize(vecBuffer, loiSagittalStart);

						// readSectionSize can return zero or a negative size. Such sections are
						// skipped here, so the manager keeps its current data.
						if (poiSize > 0) {
							byte poiData[] = new byte[poiSize];
							System.arraycopy(vectorData, poiStart + 4, poiData, 0, poiData.length);
							// The dirty flag is set from whether the manager already held points,
							// so loading into an empty manager does not mark it unsaved.
							boolean hasPoints = poiManager.hasPoints();
							poiManager.putData(poiData);
							poiManager.setDirtyState(hasPoints);
						}

						if (loiAxialSize > 0) {
							byte loiAxialData[] = new byte[loiAxialSize];
							System.arraycopy(vectorData, loiAxialStart + 4, loiAxialData, 0,
								loiAxialData.length);
							boolean hasShapes = loiManagerAxial.hasShapes();
							loiManagerAxial.putData(loiAxialData);
							loiManagerAxial.setDirtyState(hasShapes);
						}

						if (loiCoronalSize > 0) {
							byte loiCoronalData[] = new byte[loiCoronalSize];
							System.arraycopy(vectorData, loiCoronalStart + 4, loiCoronalData, 0,
								loiCoronalData.length);
							boolean hasShapes = loiManagerCoronal.hasShapes();
							loiManagerCoronal.putData(loiCoronalData);
							loiManagerCoronal.setDirtyState(hasShapes);
						}

						if (loiSagittalSize > 0) {
							byte loiSagittalData[] = new byte[loiSagittalSize];
							System.arraycopy(vectorData, loiSagittalStart + 4, loiSagittalData, 0,
								loiSagittalData.length);
							boolean hasShapes = loiManagerSagittal.hasShapes();
							loiManagerSagittal.putData(loiSagittalData);
							loiManagerSagittal.setDirtyState(hasShapes);
						}
					}

					navigationDisabled = false;
					endIndeterminateProgressBar();

					// Progress and navigation are released before this runs. The mask load itself
					// runs on the Swing event thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							roiManager.loadROI(roiVol);
						}
					});
				} catch (Exception ex) {
					// Messages that mention memory or storage are reported as out-of-memory, not
					// as a load error.
					if (ex.getMessage() == null)
						showErrorDialog("Problem loading ROI file!", "ROI Load Failed");
					else if (ex.getMessage().toLowerCase().indexOf("memory") != -1
						|| ex.getMessage().toLowerCase().indexOf("storage") != -1)
						mango.showOutOfMemoryMessage();
					else showErrorDialog("Problem loading ROI file!\n" + ex.getMessage(),
						"ROI Load Failed");

					navigationDisabled = false;
					endIndeterminateProgressBar();

					ex.printStackTrace();
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadMangoROI(): Out of memory!");
					mango.showOutOfMemoryMessage();

					navigationDisabled = false;
					endIndeterminateProgressBar();
				}
			}
		});
		workThread.start();
	}

	public void loadROI(URI externalROIFile) {
		try {
			setViewerHideROI(false);

			String roiFilename = Utilities.getName(externalROIFile);

			if (roiFilename.endsWith(".roi.gz")) // old format
				readROIFileOld(externalROIFile);
			else {
				Header roiHeader = new Header(externalROIFile);
				ImageType imageType = roiHeader.getImageType();
				ImageDimensions imageDims = roiHeader.getImageDimensions();
				new Orientation(roiHeader.getOrientationString(), imageDims,
					roiHeader.getVoxelDimensions(), roiHeader.getOrigin());

				int xDim = imageDims.getX();
				int yDim = imageDims.getY();
				int zDim = imageDims.getZ();
				// The Mango loader reads the mask voxel for voxel, so it is used only when all
				// three dimensions match this viewer. Otherwise the file goes through import.
				boolean sameDims = xDim == getXDim() && yDim == getYDim() && zDim == getZDim();

				boolean isMangoROIByFile = roiHeader
					.hasExtension(NIFTI.NIFTI_HEADER_EXTENSION_MAGIC_NUMBER_OLD[0])
					|| roiHeader.hasExtension(NIFTI.NIFTI_HEADER_EXTENSION_MAGIC_NUMBER_1[0]);

				if (!isMangoROIByFile) {
					String description = roiHeader.getImageDescription().getDescription();
					if (description != null) isMangoROIByFile = description.startsWith("Mango ROI");
				}

				// A file counts as a Mango ROI only if it has the extension or the description
				// prefix and also uses 1 byte per voxel.
				isMangoROIByFile &= (imageType.getNumBytesPerVoxel() == 1);
				final boolean isMangoROI = isMangoROIByFile & sameDims;
				if (isMangoROI)
					loadMangoROI(externalROIFile);
				else importROI(externalROIFile, false, isMangoROIByFile);
			}
		} catch (Exception ex) {
			System.err.println("BasicViewer.loadROI(): " + ex.getMessage());
		}
	}

	/**
	 * Uses the same Mango ROI detection as loadROI, but without the dimension check.
	 */
	public void importROI(URI externalROIFile, boolean forceWorld) {
		try {
			Header roiHeader = new Header(externalROIFile);
			ImageType imageType = roiHeader.getImageType();
			ImageDimensions imageDims = roiHeader.getImageDimensions();
			new Orientation(roiHeader.getOrientationString(), imageDims,
				roiHeader.getVoxelDimensions(), roiHeader.getOrigin());

			boolean isMangoROIByFile = roiHeader
				.hasExtension(NIFTI.NIFTI_HEADER_EXTENSION_MAGIC_NUMBER_OLD[0])
				|| roiHeader.hasExtension(NIFTI.NIFTI_HEADER_EXTENSION_MAGIC_NUMBER_1[0]);

			if (!isMangoROIByFile) {
				String description = roiHeader.getImageDescription().getDescription();
				if (description != null) isMangoROIByFile = description.startsWith("Mango ROI");
			}

			isMangoROIByFile &= (imageType.getNumBytesPerVoxel() == 1);

			final boolean isMangoROI = isMangoROIByFile;

			importROI(externalROIFile, forceWorld, isMangoROI);
		} catch (Exception ex) {
			System.err.println("BasicViewer.importROI(): " + ex.getMessage());
		}
	}

	public void importROI(final URI uri, final boolean forceWorld, final boolean isMangoROI) {
		final BasicViewer viewer = this;
		if (roiBuffer == null)
			makeROIFileBuffer();

		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					navigationDisabled = true;

					final Volume importVolume = new Volume();
					importVolume.setUser(viewer);
					importVolume.readFiles(uri);

					navigationDisabled = false;
					endIndeterminateProgressBar();

					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							roiManager.importROI(importVolume, forceWorld, isMangoROI);
						}
					});
				} catch (Exception ex) {
					if (ex.getMessage() == null)
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					else if (ex.getMessage().toLowerCase().indexOf("memory") != -1
						|| ex.getMessage().toLowerCase().indexOf("storage") != -1)
						mango.showOutOfMemoryMessage();
					else showErrorDialog("Problem loading image file!", "Image Load Failed");

					navigationDisabled = false;
					endIndeterminateProgressBar();
				} catch (OutOfMemoryError memErr) {
					System.err.println("importROIAsImage(): Out of memory!");
					mango.showOutOfMemoryMessage();

					navigationDisabled = false;
					endIndeterminateProgressBar();
				}
			}
		});
		workThread.start();
	}

	/**
	 * Old layout, read big-endian: a 4-byte POI size and its data, then 12 bytes with the axial,
	 * coronal and sagittal LOI sizes, then the data for each, then the raw mask bytes to end of
	 * file.
	 */
	public void readROIFileOld(URI externalROIFile) {
		clearROI();
		loiManagerAxial.reset();
		loiManagerCoronal.reset();
		loiManagerSagittal.reset();
		poiManager.reset();
		setROIFile(externalROIFile);
		BufferedInputStream inputRef = null;
		try {
			inputRef = Utilities.getInputStream(externalROIFile, true);
			final BufferedInputStream input = inputRef;
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					ProgressBar pb = null;
					try {
						byte poiSizeBytes[] = readBytes(input, 4);
						int bytesRead;

						ByteBuffer poiSizeBuffer = ByteBuffer.wrap(poiSizeBytes);
						int poiSize = poiSizeBuffer.getInt();

						// Read and restore the points of interest (POI) data
						if (poiSize > 0) {
							byte poiBytes[] = readBytes(input, poiSize);

							poiManager.putData(poiBytes);

							// A viewer that is closing stops the load between sections. That path
							// skips roiLoaded but still runs the finally block.
							if (isClosing()) throw new KillException();
						}

						byte loiSizeBytes[] = readBytes(input, 12);

						ByteBuffer loiSizeBuffer = ByteBuffer.wrap(loiSizeBytes);
						int axialLOISize = loiSizeBuffer.getInt();
						int coronalLOISize = loiSizeBuffer.getInt();
						int sagittalLOISize = loiSizeBuffer.getInt();

						// Read and restore the line of interest (LOI) data
						if (axialLOISize > 0) {
							byte axialBytes[] = readBytes(input, axialLOISize);

							loiManagerAxial.putData(axialBytes);

							if (isClosing()) throw new KillException();
						}

						if (coronalLOISize > 0) {
							byte coronalBytes[] = readBytes(input, coronalLOISize);

							loiManagerCoronal.putData(coronalBytes);

							if (isClosing()) throw new KillException();
						}

						if (sagittalLOISize > 0) {
							byte sagittalBytes[] = readBytes(input, sagittalLOISize);

							loiManagerSagittal.putData(sagittalBytes);

							if (isClosing()) throw new KillException();
						}

						// Continue reading ROI data past POI and LOI data
						bytesRead = input.read(buffer);
						if (bytesRead != -1) { // ROI file has data
							makeROIFileBuffer();

							pb = new ProgressBar((ProgressBarListener) getToolBox(), "Reading ROI File");
							long bytesReadTotal = 0L;
							// Expected mask length is one byte per voxel over dimensions each
							// increased by one. For a 10x10x10 volume that is 11*11*11 = 1331
							// bytes.
							int fileDims = (volume.getXDim() + 1) * (volume.getYDim() + 1)
								* (volume.getZDim() + 1);
							byte roiMask = 0;

							int sizeBytes = fileDims;
							// Progress steps count whole 2048-byte reads, so the bar is forced to
							// its maximum after the loop.
							int numIterations = sizeBytes / bufSize;

							pb.init(0, 0, numIterations);
							int iterationsCtr = 0;
							while (bytesRead != -1) {
								if (isClosing()) throw new KillException();
								for (int ctr = 0; ctr < bytesRead; ctr++)
									roiMask |= buffer[ctr];

								roiBuffer.put(buffer, 0, bytesRead);

								bytesReadTotal += bytesRead;

								pb.setValue(iterationsCtr++);

								bytesRead = input.read(buffer);
							}
							pb.setValue(pb.getMax());

							if (bytesReadTotal != fileDims)
								throw new Exception("ROI file size does not match image size!");

							if (roiBuffer != null) {
								for (int ctr = 0; ctr < 8; ctr++)
									if (((roiMask >> ctr) & 1) == 1)
										roiManager.initROI(ctr);
								int ctr;
								// Finds the lowest ROI bit present. If no bit is set, ctr ends at
								// 8 and the modulo turns it into 0.
								for (ctr = 0; ctr < 8 && ((roiMask >> ctr) & 1) != 1; ctr++)
									;
								roiManager.setCurrentROI(ctr % 8);
								toolBox.setROIColor(ctr % 8);

								roiLoaded(true, input);
							} else roiLoaded(false, input);
						} else roiLoaded(true, input);
					} catch (KillException ex) { // viewer closed before
						// ROI file finished loading
						System.err.println("Problem reading ROI file!");
						System.err.println("readROIFile(): " + ex.getMessage());

						if (pb != null) pb.setValue(pb.getMax());
					} catch (Exception ex) {
						System.err.println("Problem reading ROI file!");
						System.err.println("readROIFile(): " + ex.getMessage());
						showErrorDialog("Problem reading ROI file!", "Image Load Failed");

						if (pb != null) pb.setValue(pb.getMax());

						roiLoaded(false, input);
					} finally {
						// Whatever the outcome, the loaded ROI and lines start out marked as
						// saved.
						roiManager.setAsSaved();
						loiManagerAxial.setDirtyState(false);
						loiManagerCoronal.setDirtyState(false);
						loiManagerSagittal.setDirtyState(false);
					}
				}
			});
			workThread.start();
		} catch (Exception ex) {
			System.err.println("Problem reading ROI file!");
			System.err.println("readROIFile(): " + ex.getMessage());
			showErrorDialog("Problem reading ROI file!", "Image Load Failed");
			roiLoaded(false, inputRef);
		}
	}

	/**
	 * Returns the 4-byte size at start. It throws if the size field or a positive size would run
	 * past the buffer's limit.
	 */
	private static int readSectionSize(ByteBuffer buf, int start) {
		if (start < 0 || start > buf.limit() - 4)
			throw new IllegalArgumentException("ROI vector data is corrupt!");
		buf.position(start);
		int size = buf.getInt();
		if (size > buf.limit() - start - 4)
			throw new IllegalArgumentException("ROI vector data is corrupt!");
		return size;
	}

	private static byte[] readBytes(BufferedInputStream input, int size) throws IOException {
		if (size < 0) throw new IOException("ROI file data size is invalid!");
		// Reads in chunks of at most 8192 bytes, so a corrupt large size cannot allocate its full
		// length before any data arrives. A size of zero returns an empty array. A stream that
		// ends early throws EOFException.
		byte chunk[] = new byte[Math.min(size, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int bytesRead = input.read(chunk, 0, Math.min(chunk.length, remaining));
			if (bytesRead == -1) throw new EOFException("Unexpected end of ROI file!");
			out.write(chunk, 0, bytesRead);
			remaining -= bytesRead;
		}
		return out.toByteArray();
	}

	/**
	 * Runs on the Swing event thread: it closes the stream, clears the ROI if loading failed, then
	 * refreshes the view and frame menu.
	 */
	public void roiLoaded(final boolean success, final BufferedInputStream input) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				if (input != null) try {
					input.close();
				} catch (Exception ex) {}

				if (!success) clearROI();

				updateViewer();
				updateFrameMenu();
			}
		};
		SwingUtilities.invokeLater(runner);
	}

	public boolean isClosing() {
		return isClosing;
	}

	public void setClosing(boolean isClosing) {
		this.isClosing = isClosing;
	}

	public void setCleared(boolean isCleared) {
		this.isCleared = isCleared;
	}

	public abstract Point getViewerLocation();

	public abstract Dimension getViewerSize();

	public int lookupDefaultRed(int index) {
		return LookupTableManager.defaultLUT.lookupRed(index);
	}

	public int lookupDefaultGreen(int index) {
		return LookupTableManager.defaultLUT.lookupGreen(index);
	}

	public int lookupDefaultBlue(int index) {
		return LookupTableManager.defaultLUT.lookupBlue(index);
	}

	public String toString() {
		return getImageTitle();
	}
}
