package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.LOISpecialManager;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POISpecialManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.roi.ShapesManager;
import edu.garsalio.ric.roi.ShapesSpecialManager;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class BasicViewer extends JPanel implements MangoSliceViewer,
                                                            ROIManagerUser,
                                                            ImageStatsUser,
                                                            POIUser,
                                                            LOIShapeUser,
                                                            VolumeUser,
                                                            VolumeListener {

        private MangoToolBox toolBox;
        private MangoExecutive mango;
        protected Volume volume;
        protected ScreenVolume screenVol;

        protected ScreenSlice mainImage, lowerImageLeft, lowerImageRight,
                              axialImage, coronalImage, sagittalImage;

        protected ROIManager roiManager;
        protected LOIManager loiManagerAxial, loiManagerCoronal, loiManagerSagittal;
        protected POIManager poiManager;
        protected LOISpecialManager loiManagerAxialP, loiManagerCoronalP, loiManagerSagittalP;
        protected POISpecialManager poiManagerSpecial;

        protected ByteBuffer roiBuffer;

        protected OverlayManager overlayManager;

        protected byte[] buffer = new byte[2048];
        protected int bufSize = buffer.length;

        private boolean isClosing;

        public abstract Point getViewerLocation();

        public abstract Dimension getViewerSize();

	class KillException extends Exception {

		private static final long serialVersionUID = 1L;

		public KillException() { super(); }

		public KillException(final KillException ex) { super(ex); }

		@Override
        	public String getMessage() { return "Process killed! " + super.getMessage(); }

	}

        public void readROIFileOld(final URI externalROIFile) {

                clearROI();
                loiManagerAxial.reset();
                loiManagerCoronal.reset();
                loiManagerSagittal.reset();
                poiManager.reset();

                setROIFile(externalROIFile);

                BufferedInputStream inputRef = null;
                try { inputRef = Utilities.getInputStream(externalROIFile,true); }
                catch(Exception ex) {

                        System.err.println("Problem reading ROI file!");
                        System.err.println("readROIFile(): " + ex.getMessage());
                        showErrorDialog("Problem reading ROI file!", "Image Load Failed");
                        roiLoaded(false, inputRef);
                        return;

                }

                final BufferedInputStream input = inputRef;
                Thread workThread = new Thread(new Runnable() {

                        public void run() {

                                ProgressBar pb = null;
                                try {

					int bytesRead = 0;
					int totalBytesRead = 0;

                                        byte[] poiSizeBytes = new byte[Integer.SIZE/8];
                                        bytesRead = input.read(poiSizeBytes);
                                        totalBytesRead = bytesRead;
                                        while(totalBytesRead < poiSizeBytes.length) {

						bytesRead = input.read(poiSizeBytes,totalBytesRead,poiSizeBytes.length-totalBytesRead);
                                                totalBytesRead += bytesRead;

                                        }

                                        ByteBuffer poiSizeBuffer = ByteBuffer.wrap(poiSizeBytes);
                                        int poiSize = poiSizeBuffer.getInt();

                                        if(poiSize > 0) {

                                                byte[] poiBytes = new byte[poiSize];
                                                bytesRead = input.read(poiBytes);
                                                totalBytesRead = bytesRead;
                                                while(totalBytesRead < poiSize) {

							bytesRead = input.read(poiBytes,totalBytesRead,poiSize-totalBytesRead);
							totalBytesRead += bytesRead;

                                                }

                                                poiManager.putData(poiBytes);

						if(isClosing()) throw new KillException();

                                        }

                                        byte[] loiSizeBytes = new byte[3*(Integer.SIZE/8)];
                                        bytesRead = input.read(loiSizeBytes);
                                        totalBytesRead = bytesRead;
                                        while(totalBytesRead < loiSizeBytes.length) {

						bytesRead = input.read(loiSizeBytes,totalBytesRead,loiSizeBytes.length-totalBytesRead);
						totalBytesRead += bytesRead;

                                        }
                                        ByteBuffer loiSizeBuffer = ByteBuffer.wrap(loiSizeBytes);
                                        int axialLOISize = loiSizeBuffer.getInt();
                                        int coronalLOISize = loiSizeBuffer.getInt();
                                        int sagittalLOISize = loiSizeBuffer.getInt();

                                        if(axialLOISize > 0) {

                                                byte[] axialBytes = new byte[axialLOISize];
                                                bytesRead = input.read(axialBytes);
                                                totalBytesRead = bytesRead;
                                                while(totalBytesRead < axialLOISize) {

                                                        bytesRead = input.read(axialBytes,totalBytesRead,axialLOISize-totalBytesRead);
                                                        totalBytesRead += bytesRead;

                                                }
                                                loiManagerAxial.putData(axialBytes);

                                                if(isClosing()) throw new KillException();

                                        }

                                        if(coronalLOISize > 0) {

                                                byte[] coronalBytes = new byte[coronalLOISize];
                                                bytesRead = input.read(coronalBytes);
                                                totalBytesRead = bytesRead;
                                                while(totalBytesRead < coronalLOISize) {

							bytesRead = input.read(coronalBytes,totalBytesRead,coronalLOISize-totalBytesRead);
							totalBytesRead += bytesRead;

                                                }

                                                loiManagerCoronal.putData(coronalBytes);

						if(isClosing()) throw new KillException();

                                        }

                                        if(sagittalLOISize > 0) {

						byte[] sagittalBytes = new byte[sagittalLOISize];
                                                bytesRead = input.read(sagittalBytes);
                                                totalBytesRead = bytesRead;
                                                while(totalBytesRead < sagittalLOISize) {

							bytesRead = input.read(sagittalBytes,totalBytesRead,sagittalLOISize-totalBytesRead);
							totalBytesRead += bytesRead;

                                                }

                                                loiManagerSagittal.putData(sagittalBytes);

						if(isClosing()) throw new KillException();

					}

                                        bytesRead = input.read(buffer);
                                        if(bytesRead != -1) {

						makeROIFileBuffer();

                                                pb = new ProgressBar((ProgressBarListener)getToolBox(),"Reading ROI File");

                                                long bytesReadTotal = 0;

                                                int fileDims = (volume.getXDim()+1)*(volume.getYDim()+1)
                                                                *(volume.getZDim()+1);
                                                byte roiMask = 0;
						int sizeBytes = fileDims;

						int numIterations = sizeBytes/bufSize;

                                                pb.init(0,0,numIterations);
						int iterationsCtr = 0;

                                                while(bytesRead != -1) {

							if(isClosing()) throw new KillException();

                                                        for(int ctr = 0; ctr < bytesRead; ctr++) roiMask|=buffer[ctr];

							roiBuffer.put(buffer,0,bytesRead);
							bytesReadTotal += bytesRead;

							pb.setValue(iterationsCtr++);
                                                        bytesRead = input.read(buffer);

                                                }

						pb.setValue(pb.getMax());

                                                if(bytesReadTotal != fileDims)
                                                        throw new Exception("ROI file size does not match image size!");

                                                if(roiBuffer != null) {

							for(int ctr = 0; ctr < 8; ctr++) if(((roiMask>>ctr)&1) == 1) roiManager.initROI(ctr);
                                                        int ctr = 0;
                                                        while(ctr < 8 && ((roiMask>>ctr)&1) != 1) ctr++;

							roiManager.setCurrentROI(ctr%8);
							toolBox.setROIColor(ctr%8);

                                                        roiLoaded(true, input);

                                                }
                                                else roiLoaded(false, input);

                                        }
                                        else roiLoaded(true, input);

                                }
                                catch(KillException ex) {

					System.err.println("Problem reading ROI file!");
                                        System.err.println("readROIFile(): " + ex.getMessage());

                                        if(pb != null) pb.setValue(pb.getMax());

				}
                                catch(Exception ex) {

                                        System.err.println("Problem reading ROI file!");
                                        System.err.println("readROIFile(): " + ex.getMessage());
                                        showErrorDialog("Problem reading ROI file!", "Image Load Failed");

					if(pb != null) pb.setValue(pb.getMax());

                                        roiLoaded(false, input);

                                }
                                finally {

					roiManager.setAsSaved();

                                        loiManagerAxial.setDirtyState(false);
                                        loiManagerCoronal.setDirtyState(false);
					loiManagerSagittal.setDirtyState(false);

				}

                        }

                });
                workThread.start();

        }

	public void roiLoaded(final boolean success, final BufferedInputStream input) {

                Runnable runner = new Runnable() {

                        public void run() {

				if(input != null) {

					try { input.close(); }
					catch(Exception ex) {  }

				}

				if(!success) clearROI();

                                updateViewer();
                                updateFrameMenu();

                        }

                };
                SwingUtilities.invokeLater(runner);

        }

        public boolean isClosing() { return isClosing; }

        public void setClosing(boolean bool) { isClosing = bool; }

        private boolean isCleared;
        public void setCleared(boolean bool) { isCleared = bool; }

        public int lookupDefaultRed(int index) {return LookupTableManager.defaultLUT.lookupRed(index);}

        public int lookupDefaultGreen(int index) {return LookupTableManager.defaultLUT.lookupGreen(index);}

        public int lookupDefaultBlue(int index) {return LookupTableManager.defaultLUT.lookupBlue(index);}

        public String toString() { return getImageTitle(); }

        public MangoImage getBaseMangoImage() {

                ImageTransform[] indexTransforms = null;
                int numIndex = volume.getNumIndexTransforms();
                if(numIndex > 0) {

                        indexTransforms = new ImageTransform[numIndex];
                        for(int ctr = 0; ctr < numIndex; ctr++) {

                                indexTransforms[ctr] = volume.getIndexImageTransform(ctr);

                        }

                }

                ImageTransform[] worldTransforms = null;
                int numWorld = volume.getNumWorldTransforms();
                if(numWorld > 0) {

                        worldTransforms = new ImageTransform[numWorld];
                        for(int ctr = 0; ctr < numWorld; ctr++) {

                                worldTransforms[ctr] = volume.getWorldImageTransform(ctr);

                        }

                }

                return new MangoImage(volume,
                                      volume.getImageDimensions(),
                                      volume.getVoxelDimensions(),
                                      volume.getImageType(),
                                      volume.getImageRange(),
                                      volume.getImageDescription(),
                                      volume.getFormatSpecificInfo(),
                                      volume.getOrigin(),
                                      indexTransforms,
                                      screenVol,
                                      getLoadedFile());

        }

        public MangoImage[] getOverlayMangoImages() {

                MangoImage[] overlayMangos = null;
                int numOverlays = getNumOverlays();
                if(numOverlays > 0) {

                        overlayMangos = new MangoImage[numOverlays];
                        for(int ctr = 0; ctr < numOverlays; ctr++) {

                                Volume currentVol = overlayManager.getOverlay(ctr).getVolume();

                                File file = null;
                                URI uri = overlayManager.getOverlay(ctr).getURI();
                                if(uri != null) file = new File(uri);

                                overlayMangos[ctr] = new MangoImage(currentVol,
                                                                    currentVol.getImageDimensions(),
                                                                    currentVol.getVoxelDimensions(),
                                                                    currentVol.getImageType(),
                                                                    currentVol.getImageRange(),
                                                                    currentVol.getImageDescription(),
                                                                    currentVol.getFormatSpecificInfo(),
                                                                    currentVol.getOrigin(),
                                                                    null,
                                                                    overlayManager.getOverlay(ctr),
                                                                    file);

                        }

                }

                return overlayMangos;

        }

        public MangoImage[] getOtherMangoImages() { return null; }

        public MangoROI getMangoROI() {

                return new MangoROI(roiManager,
                                    new ShapesManager[] {loiManagerAxial,
                                                         loiManagerCoronal,
                                                         loiManagerSagittal},
                                    new ShapesSpecialManager[] {loiManagerAxialP,
                                                                loiManagerCoronalP,
                                                                loiManagerSagittalP},
                                    poiManager,
                                    poiManagerSpecial);

        }

        public POIManager getPOIManager() { return poiManager; }

        public MangoROI[] getOtherMangoROIs() { return null; }

        public MangoData getMangoData() {

		return new MangoData(getBaseMangoImage(),
                                     getOverlayMangoImages(),
                                     getMangoROI());

        }

        // slice directions: 0 = axial, 1 = coronal, 2 = sagittal
        public void addMouseListener(MouseListener ml, int sliceDir) {

                if(sliceDir == 0) axialImage.addMouseListener(ml);
                else if(sliceDir == 1) coronalImage.addMouseListener(ml);
                else if(sliceDir == 2) sagittalImage.addMouseListener(ml);

        }

        public void removeMouseListener(MouseListener ml, int sliceDir) {

                if(sliceDir == 0) axialImage.removeMouseListener(ml);
                else if(sliceDir == 1) coronalImage.removeMouseListener(ml);
                else if(sliceDir == 2) sagittalImage.removeMouseListener(ml);

        }

        public void addMouseMotionListener(MouseMotionListener ml, int sliceDir) {

                if(sliceDir == 0) axialImage.addMouseMotionListener(ml);
                else if(sliceDir == 1) coronalImage.addMouseMotionListener(ml);
                else if(sliceDir == 2) sagittalImage.addMouseMotionListener(ml);

        }

        public void removeMouseMotionListener(MouseMotionListener ml, int sliceDir) {

                if(sliceDir == 0) axialImage.removeMouseMotionListener(ml);
                else if(sliceDir == 1) coronalImage.removeMouseMotionListener(ml);
                else if(sliceDir == 2) sagittalImage.removeMouseMotionListener(ml);

        }

        public void addOverlay(URI uri, ImageVolume imageVolume, String colorTable, double transparency) {

                Volume overlayVolume = (Volume)imageVolume;
                overlayVolume.addListener(this);
                overlayVolume.setProgressBarListener((ProgressBarListener)toolBox);

                ScreenVolume overlay = new ScreenVolume(overlayVolume,
                                                        null,
							(colorTable != null) ? colorTable : overlayManager.getNextLUTType(),
                                                        false,
                                                        mango);
                overlay.setAlpha(1 - transparency);
                overlay.setURI(uri);

                overlay.indexTransform = 1;
                overlayVolume.setCurrentIndexTransform(0);
                overlay.setMMmodeTransformIndex(0);

                if(!volume.getImageDimensions().equals(overlayVolume.getImageDimensions())
                        || !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions()))
                        overlay.setMMmode(true);

                if(overlayVolume.getImageMax() <= overlayVolume.getImageMin())
                        overlayVolume.findMaxMin(overlay);
                else initializeOverlay(overlay);

        }

        public void addSliceListener(SliceListener sl, int sliceDirection) {

                if(sliceDirection==0) axialImage.addSliceListener(sl);
                else if(sliceDirection==1) coronalImage.addSliceListener(sl);
                else if(sliceDirection==2) sagittalImage.addSliceListener(sl);

        }

        public void removeSliceListener(SliceListener sl, int sliceDirection) {

                if(sliceDirection==0) axialImage.removeSliceListener(sl);
                else if(sliceDirection==1) coronalImage.removeSliceListener(sl);
                else if(sliceDirection==2) sagittalImage.removeSliceListener(sl);

        }

        public Coordinate getImageOrigin() { return volume.getOrigin(); }

        // type 0 is an index transform, type 1 a world transform; at most 8 of each
        public void addTransform(int type, double[][] mat, String name) {

                if(mat.length != 4) return;
                for(int ctr = 0; ctr < 4; ctr++) if(mat[ctr].length != 4) return;

                if(type != 0 && type != 1) return;

                if(name == null) return;
                if(type == 0
                        && volume.getNumIndexTransforms() == 8) return;
                if(type == 1
                        && volume.getNumWorldTransforms() == 8) return;

                volume.loadTransform(mat,type,name);
                toolBox.updateTransformPopupMenu();
                getScreenVolume().indexTransform = getVolume().getNumIndexTransforms();
                updateTransformMode();
                updateTransformManualPanel();
                toolBox.updateCurrentState();

        }

        public BufferedImage getMainImage(BufferedImage bi, int aSlice, boolean fillBackground, boolean excludeExtras, AffineTransform useTrans) {

                return mainImage.getImage(bi,aSlice,fillBackground, excludeExtras, useTrans);

        }

        public BufferedImage getMainImage(BufferedImage bi, int aSlice) {

                return mainImage.getImage(bi,aSlice);

        }

        public BufferedImage getMainImage() { return mainImage.getImage(); }

        public BufferedImage getMainImage(BufferedImage bi, int aSlice, boolean exclude) {

                return mainImage.getImage(bi,aSlice,exclude);

        }

        public BufferedImage getMainImage(BufferedImage bi, int aSlice, int time, boolean exclude) {

                volume.setCurrentTimepoint(time);
                return mainImage.getImage(bi,aSlice,exclude);

        }

        public BufferedImage getMainImage(boolean exclude) { return mainImage.getImage(exclude); }

        public int getLowerLeftSliceType() {

                if(lowerImageLeft == axialImage) {

                        return 0;

                }
                else if(lowerImageLeft == coronalImage) {

                        return 1;

                }
                else {

                        return 2;

                }

        }

        public int getLowerRightSliceType() {

                if(lowerImageRight == axialImage) {

                        return 0;

                }
                else if(lowerImageRight == coronalImage) {

                        return 1;

                }
                else {

                        return 2;

                }

        }

        public int getMainSlicePosition() { return getMainSliceNumber(); }

        public void setMainSlicePosition(int sliceNum) { setMainSliceNumber(sliceNum); }

        public int getLowerLeftSliceNumber() { return lowerImageLeft.getCurrentSlice(); }

        public void setLowerLeftSliceNumber(int sliceNum) {

                lowerImageLeft.setCurrentSlice(sliceNum);
                if(getLowerLeftSliceType() == 0) {

                        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),axialImage.getCurrentSlice());
                        sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),axialImage.getCurrentSlice());

                }
                else if(getLowerLeftSliceType() == 1) {

                        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),coronalImage.getCurrentSlice());
                        sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),axialImage.getCurrentSlice());

                }
                else if(getLowerLeftSliceType() == 2) {

                        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),coronalImage.getCurrentSlice());
                        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),axialImage.getCurrentSlice());

                }

        }

        public int getLowerRightSliceNumber() { return lowerImageRight.getCurrentSlice(); }

        public void setLowerRightSliceNumber(int sliceNum) {

                lowerImageRight.setCurrentSlice(sliceNum);
                if(getLowerRightSliceType() == 0) {

                        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),axialImage.getCurrentSlice());
                        sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),axialImage.getCurrentSlice());

                }
                else if(getLowerRightSliceType() == 1) {

                        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),coronalImage.getCurrentSlice());
                        sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),axialImage.getCurrentSlice());

                }
                else if(getLowerRightSliceType() == 2) {

                        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),coronalImage.getCurrentSlice());
                        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),axialImage.getCurrentSlice());

                }

        }

        public void setAxialSliceNumber(int sliceNum) {

                axialImage.setCurrentSlice(sliceNum);
                coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),axialImage.getCurrentSlice());
                sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),axialImage.getCurrentSlice());

        }

        public void setCoronalSliceNumber(int sliceNum) {

                coronalImage.setCurrentSlice(sliceNum);
                axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),coronalImage.getCurrentSlice());
                sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),axialImage.getCurrentSlice());

        }

}
