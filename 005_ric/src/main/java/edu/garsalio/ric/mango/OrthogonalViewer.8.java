package edu.garsalio.ric.mango;

import edu.garsalio.ric.dicom.DICOM;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.io.SurfaceIOListener;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.nio.ByteBuffer;

/**
 * Orthogonal viewer that loads a volume from a URI, header and file, DICOM set or in-memory
 * buffers, then builds the screen volume and viewer around it.
 */
public class OrthogonalViewer extends BasicViewer implements ImageStatsUser,
	KeyListener, VolumeUser, VolumeListener,
	ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable, MangoSurfaceViewer, SurfaceIOListener{
	/**
	 * Returns at once; reading runs on a new thread. Every failure ends the progress bar and calls
	 * volumeLoaded(false), so listeners always hear an outcome.
	 */
	@Override
	public void loadImage(final URI file, final boolean isPublic){
		// Inside the anonymous Runnable, this is the Runnable, so the viewer is captured here for
		// the volume callbacks.
		final OrthogonalViewer viewer=this;
		Thread workThread=new Thread(new Runnable(){
			public void run(){
				try{
					//start indeterminate progress bar while file is being read
					startIndeterminateProgressBar();
					//loading from URI
					setLoadedURI(file);
					makeROIGZIPFile();
					
					//reading in files
					volume=new Volume();
					// User and listener are registered before readFiles so the volume can report
					// back while reading; the other setters follow the read.
					volume.setUser(viewer);
					volume.addListener(viewer);
					volume.readFiles(file);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					volume.setPublic(isPublic);
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true,mango);
					//find longest dimension of image
					setLongestDim();
					// With a known range (max above min) the viewer is initialized now. Otherwise
					// findMaxMin runs with screenVol, which must already exist, and
					// initializeViewer is not called on this path.
					if(volume.getImageMax()>volume.getImageMin()){
						initializeViewer();
					}else{
						//min and max are not known yet, so find them first
						volume.findMaxMin(screenVol);
					}
				}catch(InvalidHeaderException ex){
					//exceptions that should be trapped and dealt with
					System.err.println("Problem loading image!");
					// The two specific catches must stay ahead of the Exception catch, or Java
					// rejects them as unreachable.
					System.err.println("loadImage(): "+ex.getMessage());
					endIndeterminateProgressBar();
					showErrorDialog("Problem loading image file!\n"+ex.getMessage(),"Image Load Failed");
					volumeLoaded(false);
				}catch(FileNotFoundException ex){
					//usually permissions or some other system issue prevents file
					//from being loaded
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					endIndeterminateProgressBar();
					showErrorDialog("Problem loading image file!\nCheck permissions!","Image Load Failed");
					volumeLoaded(false);
				}catch(Exception ex){
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					ex.printStackTrace();
					endIndeterminateProgressBar();
					// getMessage() may be null; this test must come before toLowerCase() to avoid
					// a NullPointerException inside the handler.
					if(ex.getMessage()==null){
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
							 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
						//this error string was likely thrown when an out of memory
						//error was imminent
						mango.showOutOfMemoryMessage();
					}else{
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}
					volumeLoaded(false);
				}catch(OutOfMemoryError memErr){
					//reset progress bar and report out of memory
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
	 * Same flow as the URI loader, but the Volume is built from an already parsed header.
	 */
	public void loadImage(final Header header, final File file){
		final OrthogonalViewer viewer=this;
		Thread workThread=new Thread(new Runnable(){
			public void run(){
				try{
					//start indeterminate progress bar while file is being read
					startIndeterminateProgressBar();
					//loading from URI
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					
					//reading in files
					volume=new Volume(header,file,viewer);
					volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true,mango);
					//find longest dimension of image
					setLongestDim();
					if(volume.getImageMax()>volume.getImageMin()){
						initializeViewer();
					}else{
						//min and max are not known yet, so find them first
						volume.findMaxMin(screenVol);
					}
				}catch(Exception ex){
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					endIndeterminateProgressBar();
					//Exceptions should be trapped and dealt with
					if(ex.getMessage()==null){
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
							 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
						//this error string was likely thrown when an out of memory
						//error was imminent
						mango.showOutOfMemoryMessage();
					}else{
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}
					volumeLoaded(false);
				}catch(OutOfMemoryError memErr){
					//reset progress bar and report out of memory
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
	 * Runs on the caller's thread and blocks until done. It always calls initializeViewer(true)
	 * and never checks or computes the min and max range.
	 */
	public void loadImageSameThread(Header header, File file,ByteBuffer[] buffers){
		final OrthogonalViewer viewer=this;
		try{
			//start indeterminate progress bar while file is being read
			startIndeterminateProgressBar();
			//loading from URI
			setLoadedURI(file.toURI());
			makeROIGZIPFile();
			
			// Set before the Volume is built, so the flag is already true if construction throws.
			isTempImage=true;
			//reading in files
			volume=new Volume(header,file,viewer,buffers);
			volume.addListener(viewer);
			volume.setImageStatsUser(viewer);
			volume.setProgressBarListener(toolBox);
			setOrientationCertainty(volume.getOrientationCertainty());
			screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true,mango);
			//find longest dimension of image
			setLongestDim();
			initializeViewer(true);
		}catch(Exception ex){
			System.err.println("Problem loading image!");
			System.err.println("loadImage(): "+ex.getMessage());
			endIndeterminateProgressBar();
			//Exceptions should be trapped and dealt with
			if(ex.getMessage()==null){
				showErrorDialog("Problem loading image file!","Image Load Failed");
			}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
					 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
				//this error string was likely thrown when an out of memory
				//error was imminent
				mango.showOutOfMemoryMessage();
			}else{
				showErrorDialog("Problem loading image file!","Image Load Failed");
			}
			volumeLoaded(false);
		}catch(OutOfMemoryError memErr){
			//reset progress bar and report out of memory
			System.err.println("loadImage(): Out of memory!");
			endIndeterminateProgressBar();
			mango.showOutOfMemoryMessage();
			volumeLoaded(false);
		}
	}
	/**
	 * Loads from an optional copy of another volume's region. Without both copyVol and copyBounds,
	 * or if copyImage returns null, fresh empty buffers are allocated instead.
	 */
	public void loadImage(final Header header, final File file, final Volume copyVol, final ImageBounds copyBounds){
		final OrthogonalViewer viewer=this;
		Thread workThread=new Thread(new Runnable(){
			public void run(){
				try{
					//start indeterminate progress bar while file is being read
					startIndeterminateProgressBar();
					
					ByteBuffer[] buffers=null;
					if(copyVol!=null&&copyBounds!=null){
						ByteBuffer buffer=copyVol.copyImage(file, copyBounds);
						
						if(buffer!=null){
							buffers=new ByteBuffer[]{buffer};
						}
					}
					
					//Make sure we always have enough space for the image.
					if(buffers==null){
						// Sized at four times the voxels per volume, e.g. 256x256x128 = 8,388,608
						// voxels gives 33,554,432, so every data type fits.
						buffers=Image.makeBuffers(header.getImageDimensions().getNumVoxelsVolume()*4,header.getImageDimensions().getTimepoints());
					}
					
					//loading from URI
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					
					isTempImage=true;
					//reading in files
					volume=new Volume(header,file,viewer,buffers);
					volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true,mango);
					//find longest dimension of image
					setLongestDim();
					if(volume.getImageMax()>volume.getImageMin()){
						initializeViewer();
					}else{
						//min and max are not known yet, so find them first
						volume.findMaxMin(screenVol);
					}
				}catch(Exception ex){
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					endIndeterminateProgressBar();
					//Exceptions should be trapped and dealt with
					if(ex.getMessage()==null){
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
							 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
						//this error string was likely thrown when an out of memory
						//error was imminent
						mango.showOutOfMemoryMessage();
					}else{
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}
					volumeLoaded(false);
				}catch(OutOfMemoryError memErr){
					//reset progress bar and report out of memory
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
	 * The operation supplies the ROI manager and is kept as startOperation. A null operation
	 * throws at getROIManager and is reported as a load failure.
	 */
	public void loadImage(final Header header, final File file, final Operation operation){
		final OrthogonalViewer viewer=this;
		Thread workThread=new Thread(new Runnable(){
			public void run(){
				try{
					//start indeterminate progress bar while file is being read
					startIndeterminateProgressBar();
					
					startOperation=operation;
					
					//loading from URI
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					
					isTempImage=true;
					
					roiManager=operation.getROIManager();
					//reading in files
					ByteBuffer[] buffers=Image.makeBuffers(header.getImageDimensions().getNumVoxelsVolume()*4,header.getImageDimensions().getTimepoints());//Make sure we always have enough space for the image.
					volume=new Volume(header,file,viewer,buffers);
					volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true,mango);
					//find longest dimension of image
					setLongestDim();
					if(volume.getImageMax()>volume.getImageMin()){
						initializeViewer();
					}else{
						//min and max are not known yet, so find them first
						volume.findMaxMin(screenVol);
					}
				}catch(Exception ex){
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					endIndeterminateProgressBar();
					//Exceptions should be trapped and dealt with
					if(ex.getMessage()==null){
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
							 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
						//this error string was likely thrown when an out of memory
						//error was imminent
						mango.showOutOfMemoryMessage();
					}else{
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}
					volumeLoaded(false);
				}catch(OutOfMemoryError memErr){
					//reset progress bar and report out of memory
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
	 * Unlike the URI loader, the listener is added only after readDICOM, so it hears nothing
	 * during the read.
	 */
	public void loadImage(final DICOM[] dicoms, final File file){
		final OrthogonalViewer viewer=this;
		Thread workThread=new Thread(new Runnable(){
			public void run(){
				try{
					//start indeterminate progress bar while file is being read
					startIndeterminateProgressBar();
					//loading from URI
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					
					//reading in files
					volume=new Volume();
					volume.setUser(viewer);
					volume.readDICOM(dicoms,file);
					volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true,mango);
					//find longest dimension of image
					setLongestDim();
					if(volume.getImageMax()>volume.getImageMin()){
						initializeViewer();
					}else{
						//min and max are not known yet, so find them first
						volume.findMaxMin(screenVol);
					}
				}catch(Exception ex){
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					ex.printStackTrace();
					endIndeterminateProgressBar();
					//Exceptions should be trapped and dealt with
					if(ex.getMessage()==null){
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
							 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
						//this error string was likely thrown when an out of memory
						//error was imminent
						mango.showOutOfMemoryMessage();
					}else{
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}
					volumeLoaded(false);
				}catch(OutOfMemoryError memErr){
					//reset progress bar and report out of memory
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
	 * The first file gives the loaded URI. An empty array throws at dicoms[0] and is reported as
	 * an ordinary load failure.
	 */
	public void loadImage(final File[] dicoms){
		final OrthogonalViewer viewer=this;
		Thread workThread=new Thread(new Runnable(){
			public void run(){
				try{
					//start indeterminate progress bar while file is being read
					startIndeterminateProgressBar();
					//loading from URI
					setLoadedURI(dicoms[0].toURI());
					makeROIGZIPFile();
					
					//reading in files
					volume=new Volume();
					volume.setUser(viewer);
					volume.readDICOMFiles(dicoms);
					volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true,mango);
					//find longest dimension of image
					setLongestDim();
					if(volume.getImageMax()>volume.getImageMin()){
						initializeViewer();
					}else{
						//min and max are not known yet, so find them first
						volume.findMaxMin(screenVol);
					}
				}catch(Exception ex){
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					ex.printStackTrace();
					endIndeterminateProgressBar();
					//Exceptions should be trapped and dealt with
					if(ex.getMessage()==null){
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
							 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
						//this error string was likely thrown when an out of memory
						//error was imminent
						mango.showOutOfMemoryMessage();
					}else{
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}
					volumeLoaded(false);
				}catch(OutOfMemoryError memErr){
					//reset progress bar and report out of memory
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
	 * Moves the enclosing frame, not this component.
	 */
	public void setViewerLocation(Point aPoint){
		frame.setLocation(aPoint.x, aPoint.y);
	}
	@Override
	public Point getViewerLocation() {
		return frame.getLocation();
	}
	@Override
	public Dimension getViewerSize() {
		// The preferred size, not the frame's current size.
		return getPreferredSize();
	}
	public void setViewerSize(int val){
		frame.changeSize(val);
	}
	public double getToolboxMin(){
		// Maps the lower LUT bound back to image units, e.g. minLUT 64, screen ratio 0.5, screen
		// min 100 gives 64/0.5+100 = 228.
		return screenVol.getMinLUT()/screenVol.getScreenRatio()+screenVol.getScreenMin();
	}
	public double getToolboxMax(){
		// Same mapping as getToolboxMin, applied to the upper LUT bound.
		return screenVol.getMaxLUT()/screenVol.getScreenRatio()+screenVol.getScreenMin();
	}
	private ViewerFrame frame;
	private Mango mango;
	private ToolBox toolBox;
	private Operation startOperation;
	
	/**
	 * Set true only by the buffer-backed loaders; the URI, DICOM and plain header loaders leave it
	 * unchanged.
	 */
	private boolean isTempImage;
}
