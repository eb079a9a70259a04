/*
 * Java side of a native DICOM reader library named "dcmtk", reached through JNI. Static methods
 * return one file's header text, group a folder's files by an id into DicomFolderObj entries, or
 * free a native buffer. readFiles and readHeaders hand file paths to native code, then copy
 * dimensions, voxel sizes, data type, value range and description through native getters into this
 * object's fields and a DCMDCMTK result. Each method that calls native code holds the lock on
 * DCMTK.class, and each instance read ends with finishRead. On first use, loadLibrary copies the
 * bundled library for the current platform into the library directory and loads it; a failure is
 * remembered.
 */
package edu.garsalio.ric.dicom;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.PlatformSpecificSafe;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.volume.DCM;
import edu.garsalio.ric.volume.DCMDCMTK;
import edu.garsalio.ric.volume.ImageDescription;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageIntent;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

public class DCMTK {
	/**
	 * When set, DICOM files are read through DCMTK instead of the native reader; shared by every
	 * reader, as the preference that sets it is.
	 */
	public static boolean forceNonNativeRead = false;

	/**
	 * The files passed to the latest read, in caller order; this is set even when that read fails.
	 */
	private File[] loadedFiles;
	private ImageDimensions id;
	private VoxelDimensions vd;
	private ImageType it;
	private ImageRange ir;
	private ImageIntent ii;
	private ImageDescription ie;
	private String orientation;
	private int orientationCertainty;
	private boolean compressed;
	
	
	/**
	 * Reads a file array into a buffer
	 * 
	 * @param files Array of file paths
	 * @return The buffer containing the image(s)
	 */
	native ByteBuffer[] readFiles(String[] files);
	/**
	 * Reads basic information about each of the given files
	 * 
	 * @param dir Array of file paths
	 * @return Array of individual image information
	 */
	static native Object[][] readFolder(String[] dir);
	/**
	 * In this class the native getters below are only called after readFiles or readHeaders and
	 * before finishRead, inside the same lock.
	 */
	native boolean readHeaders(String[] files);
	static native String getHeaderInfo(String file);
	native int getTransferSyntax();
	native void finishRead();
	native int getCols();
	native int getRows();
	native int getSlices();
	native int getTimepoints();
	native float getColSize();
	native float getRowSize();
	native float getSliceSize();
	native float getTR();
	native float getTE1();
	native int getNumBytesPerVoxel();
	native int getBitsStored();
	native int getByteType();
	native boolean isCompressed();
	native int getNumBytesPerVoxelOriginal();
	native int getByteTypeOriginal();
	native boolean isBigEndian();
	native float getImageMin();
	native float getImageMax();
	native float getDisplayMin();
	native float getDisplayMax();
	native int getOrientationCertainty();
	native String getOrientation(); 
	native String getID();
	native String getName();
	native String getTime();
	native String getDate();
	native String getDescription();
	native String getSeriesDescription();
	native String getStudyDescription();
	native String dicomToString(int tag);
	native String[] getOrderedFiles();
	native boolean isMosaic();
	static native int deleteBuffer(Object object);
	
	/**
	 * libraryLoaded lets callers skip loadLibrary once loading has succeeded. Once
	 * libraryLoadFailed is set, loadLibrary returns false at once, so there is no retry.
	 */
	private static boolean libraryLoaded, libraryLoadFailed;
	
	/**
	 * Chunk size used when copying the bundled library out of the resources.
	 */
	public static final int BUFFER_SIZE = 4096;
	public static final String LIB_RESOURCE_DIR = "lib/";
	public static final String LIB_NAME = "dcmtk";
	public static final String LIB_FILE_NAME_MAC = "lib" + LIB_NAME + ".jnilib";
	public static final String LIB_FILE_NAME_WINDOWS = LIB_NAME + ".dll";
	public static final String LIB_FILE_NAME_LINUX = "lib" + LIB_NAME + ".so";
	/**
	 * Resource paths below "lib/", for example "lib/windows/amd64/dcmtk.dll" for a 64-bit JVM on
	 * Windows.
	 */
	public static final String LIB_FILE_PATH_MAC = "mac/" + LIB_FILE_NAME_MAC;
	public static final String LIB_FILE_PATH_WINDOWS_32 = "windows/i586/" + LIB_FILE_NAME_WINDOWS;
	public static final String LIB_FILE_PATH_WINDOWS_64 = "windows/amd64/" + LIB_FILE_NAME_WINDOWS;
	public static final String LIB_FILE_PATH_LINUX_32 = "linux/i586/" + LIB_FILE_NAME_LINUX;
	public static final String LIB_FILE_PATH_LINUX_64 = "linux/amd64/" + LIB_FILE_NAME_LINUX;
	
	/**
	 * Returns information about the given file
	 * 
	 * @param file The file
	 * @return Information about the file
	 */
	public static synchronized String readHeaderInfo(File file) {
		// Returns null when the library cannot be loaded or the native call throws. Errors such as
		// UnsatisfiedLinkError are caught as well. Otherwise the result is the file name, a
		// newline, then the native header text.
		String info=null;
		
		try {
			if(libraryLoaded || loadLibrary())
				info=file.getName()+"\n"+DCMTK.getHeaderInfo(file.toString());
		}
		catch(Exception ex) {
			System.err.println("DCMTK.readHeaderInfo(): "+ex.getMessage());
		}
		catch(Error err) {
			System.err.println("DCMTK.readHeaderInfo(): "+err.getMessage());
		}
		
		return info;
	}
	/**
	 * Reads a directory of DICOM files and groups them by ID
	 * 
	 * @param dir The directory
	 * @return Map of the information
	 */
	public static synchronized Map<String, DicomFolderObj> readDICOMFolder(File dir) {
		Map<String, DicomFolderObj> dicomMap=null;
		
		try {
			if(libraryLoaded || loadLibrary()) {
				// listFiles returns null when dir is not a readable directory; files.length then
				// throws, the catch below logs it, and the method returns null.
				File[] files=dir.listFiles(new DicomFileFilter(false));
				String[] fileStrings=new String[files.length];
				for(int ctr=0;ctr<fileStrings.length;ctr++)
					fileStrings[ctr]=files[ctr].toString();
				
				// Each row holds the file path, id, name, column count and row count, all as
				// strings; null rows are skipped.
				Object[][] mapArray = DCMTK.readFolder(fileStrings);
				dicomMap=new TreeMap<String, DicomFolderObj>();
				
				if (mapArray != null) {
					for (int ctr = 0; ctr < mapArray.length; ctr++) {
						if(mapArray[ctr]!=null) {
							String file = (String) mapArray[ctr][0];
							String id = (String) mapArray[ctr][1];
							String name = (String) mapArray[ctr][2];
							String colStr = (String) mapArray[ctr][3];
							String rowStr = (String) mapArray[ctr][4];
							// A count that does not parse stays 0 rather than aborting the folder.
							int cols = 0, rows = 0;
							
							try {
								cols = Integer.parseInt(colStr);
							}
							catch(Exception ex) {}
							try {
								rows = Integer.parseInt(rowStr);
							}
							catch(Exception ex) {}
							
							// The first file seen for an id sets that entry's name and size, and
							// later files are only appended. For ids "A","B","A" the map holds two
							// entries, with two files under "A". Because it is a TreeMap, ids come
							// out sorted.
							DicomFolderObj dfo = null;
							if (dicomMap.containsKey(id))
								dfo = dicomMap.get(id);
							else {
								dfo = new DicomFolderObj(name, cols, rows);
								dicomMap.put(id, dfo);
							}
							dfo.addFile(new File(file));
						}
					}
				}
				else
					dicomMap = null;
			}
		}
		catch(Exception ex) {
			System.err.println("DCMTK.readDICOMFolder(): "+ex.getMessage());
		}
		catch(Error err) {
			System.err.println("DCMTK.readDICOMFolder(): "+err.getMessage());
		}
		
		return dicomMap;
	}
	
	/**
	 * Returns a DCM object of the files
	 * 
	 * @param files An array of files
	 * @return DCM of the files
	 */
	public DCM readFiles(File[] files) {
		// Locking on the class makes this instance read exclusive with the other reads and with
		// the static synchronized methods, which use the same monitor.
		synchronized(DCMTK.class) {
			if (libraryLoaded || loadLibrary()) {
				//keep the loaded files
				loadedFiles=files;
				DCMDCMTK dcm=new DCMDCMTK();
				
				String[] fileStrings=new String[files.length];
				for(int ctr=0;ctr<fileStrings.length;ctr++)
					fileStrings[ctr]=files[ctr].toString();
				
				ByteBuffer[] buffers=readFiles(fileStrings);
				if(buffers != null && buffers.length > 0) {
					for(int ctr=0;ctr<buffers.length;ctr++) {
						// The buffers come from native code; they are set to the platform byte
						// order so multi-byte reads match it.
						buffers[ctr].order(ByteOrder.nativeOrder());
					}
					dcm.setBuffers(buffers);
					// Native code may return the files in a different order from the input; if it
					// returns null, the result gets null files.
					String[] orderedFileStrings = getOrderedFiles();
					File[] orderedFiles = null;
					if (orderedFileStrings != null) {
						orderedFiles = new File[orderedFileStrings.length];
						for (int ctr = 0; ctr < orderedFileStrings.length; ctr++) 
							orderedFiles[ctr] = new File(orderedFileStrings[ctr]);
					}
					dcm.setFiles(orderedFiles);
					id=new ImageDimensions(getCols(),getRows(),getSlices(),getTimepoints());
					vd=new VoxelDimensions(getColSize(),getRowSize(),getSliceSize(),getTR());
					// When the sizes fail isValid, only the components equal to zero are replaced
					// with 1.0. A column size of 0.0 becomes 1.0, and nonzero sizes are kept.
					if (!vd.isValid()) {
						if(vd.getRowSize(true) == 0.0)
							vd.setRowSize(1.0);
						if(vd.getColSize(true) == 0.0) 
							vd.setColSize(1.0);
						if(vd.getSliceThickness(true) == 0) 
							vd.setSliceThickness(1.0);
					}
					vd.setSpatialUnit(2);
					vd.setTemporalUnit(0);
					vd.setTE1(getTE1());
	
					// Bits allocated are derived from the original byte count, so 2 bytes gives
					// 16, independent of getBitsStored. The last argument is true for
					// little-endian data.
					it=new ImageType(getNumBytesPerVoxelOriginal(),getByteTypeOriginal(),getNumBytesPerVoxelOriginal()*8,!isBigEndian());
					dcm.setMosaic(isMosaic());
					orientation = getOrientation();
					compressed = isCompressed();
					ir=new ImageRange(getImageMin(),getImageMax(),getDisplayMin(),getDisplayMax());
					// One slope of 1 and intercept of 0 is set per image plane, for example 30
					// entries for 10 slices by 3 timepoints.
					ir.setGlobalDataScaleSlope(id.getTimepoints() * id.getSlices(), 1.0F);
					ir.setGlobalDataScaleIntercept(id.getTimepoints() * id.getSlices(), 0.0F);
					ii=new ImageIntent();
					ie=new ImageDescription(getID(),getName(),getTime(),getDate(),getDescription());
					orientationCertainty = getOrientationCertainty();
					
					dcm.setPatientID(getID());
					dcm.setStudyDate(getDate());
					dcm.setStudyTime(getTime());
					dcm.setDescription(getDescription());
					dcm.setStudyDescription(getStudyDescription());
					dcm.setSeriesDes(getSeriesDescription());
					dcm.setTransferSyntax(getTransferSyntax());
				}
				else
					dcm=null;
				
				// finishRead runs on both the success and the failure path whenever the library is
				// loaded.
				finishRead();
				return dcm;
			}
			
			// Null when the native library is unavailable; the fields keep the values from any
			// earlier read.
			return null;
		}
	}
	/**
	 * Same steps as readFiles, but native code reads only headers, so no pixel buffers are set. A
	 * false result from the native readHeaders gives null.
	 */
	public DCM readHeaders(File[] files) {
		synchronized(DCMTK.class) {
			if (libraryLoaded || loadLibrary()) {
				//keep the loaded files
				loadedFiles=files;
				DCMDCMTK dcm=new DCMDCMTK();
				
				String[] fileStrings=new String[files.length];
				for(int ctr=0;ctr<fileStrings.length;ctr++)
					fileStrings[ctr]=files[ctr].toString();
				
				boolean success=readHeaders(fileStrings);
				if(success) {
					String[] orderedFileStrings=getOrderedFiles();
					File[] orderedFiles=null;
					if(orderedFileStrings != null) {
						orderedFiles=new File[orderedFileStrings.length];
						for(int ctr = 0; ctr < orderedFileStrings.length; ctr++) 
							orderedFiles[ctr] = new File(orderedFileStrings[ctr]);
					}
					
					dcm.setFiles(orderedFiles);
					id=new ImageDimensions(getCols(),getRows(),getSlices(),getTimepoints());
					vd=new VoxelDimensions(getColSize(),getRowSize(),getSliceSize(),getTR());
					if (!vd.isValid()) {
						if(vd.getRowSize(true) == 0.0)
							vd.setRowSize(1.0);
						if(vd.getColSize(true) == 0.0) 
							vd.setColSize(1.0);
						if(vd.getSliceThickness(true) == 0) 
							vd.setSliceThickness(1.0);
					}
					vd.setSpatialUnit(2);
					vd.setTemporalUnit(0);
					vd.setTE1(getTE1());
	
					it=new ImageType(getNumBytesPerVoxelOriginal(),getByteTypeOriginal(),getNumBytesPerVoxelOriginal()*8,!isBigEndian());
					dcm.setMosaic(isMosaic());
					orientation = getOrientation();
					compressed = isCompressed();
					ir=new ImageRange(getImageMin(),getImageMax(),getDisplayMin(),getDisplayMax());
					ir.setGlobalDataScaleSlope(id.getTimepoints() * id.getSlices(), 1.0F);
					ir.setGlobalDataScaleIntercept(id.getTimepoints() * id.getSlices(), 0.0F);
					ii=new ImageIntent();
					ie=new ImageDescription(getID(),getName(),getTime(),getDate(),getDescription());
					orientationCertainty = getOrientationCertainty();
					
					dcm.setPatientID(getID());
					dcm.setStudyDate(getDate());
					dcm.setStudyTime(getTime());
					dcm.setDescription(getDescription());
					dcm.setStudyDescription(getStudyDescription());
					dcm.setSeriesDes(getSeriesDescription());
					dcm.setTransferSyntax(getTransferSyntax());
				}
				else
					dcm=null;
				
				finishRead();
				return dcm;
			}
			
			return null;
		}
	}
	
	/**
	 * Frees a buffer that native code returned; this does nothing if the library cannot be loaded.
	 */
	public static synchronized void removeBuffer(ByteBuffer buffer) {
		if(libraryLoaded || loadLibrary())
			DCMTK.deleteBuffer(buffer);
	}
	
	/**
	 * These getters return values from the latest successful read; they are null before any read,
	 * and a failed read leaves earlier values in place.
	 */
	public ImageDimensions getImageDimensions() {
		return id;
	}
	public VoxelDimensions getVoxelDimensions() {
		return vd;
	}
	public ImageType getImageType() {
		return it;
	}
	public ImageRange getImageRange() {
		return ir;
	}
	public ImageIntent getImageIntent() {
		return ii;
	}
	public ImageDescription getImageDescription() {
		return ie;
	}
	
	/**
	 * The "2" suffix avoids a clash with the native no-argument methods getOrientationCertainty,
	 * getOrientation and isCompressed, which already use those signatures.
	 */
	public int getOrientationCertainty2() {
		return orientationCertainty;
	}
	public String getOrientation2() {
		return orientation;
	}
	public boolean isCompressed2() {
		return compressed;
	}
	
	/**
	 * Return URI detailing the first file loaded
	 */
	public URI getImageFile() {
		// Requires an earlier read with at least one file; otherwise loadedFiles is null or empty
		// and this throws.
		return loadedFiles[0].toURI();
	}
	
	/**
	 * Copies the platform's bundled library into Platform.getLibDir(), then loads it by name. On
	 * an unsupported platform the path stays null and false is returned without setting
	 * libraryLoadFailed, so later calls try again.
	 */
	private static synchronized boolean loadLibrary() {
		if(libraryLoadFailed)
			return false;
		
		boolean success=false;
		
		libraryLoaded=false;
		
		String libFilePath=null;
		String libFileName=null;
		
		if(PlatformSpecificSafe.isMac) {
			libFilePath=LIB_FILE_PATH_MAC;
			libFileName=LIB_FILE_NAME_MAC;
		}
		else if(PlatformSpecificSafe.isWindows) {
			libFileName=LIB_FILE_NAME_WINDOWS;
			if(PlatformSpecificSafe.isJava64Bit)
				libFilePath=LIB_FILE_PATH_WINDOWS_64;
			else
				libFilePath=LIB_FILE_PATH_WINDOWS_32;
		}
		else if(PlatformSpecificSafe.isLinux) {
			libFileName=LIB_FILE_NAME_LINUX;
			if(PlatformSpecificSafe.isJava64Bit)
				libFilePath=LIB_FILE_PATH_LINUX_64;
			else
				libFilePath=LIB_FILE_PATH_LINUX_32;
		}
		
		if(libFilePath != null) {
			BufferedInputStream fileRead=null;
			BufferedOutputStream fileWrite=null;
			
			File libDir=Platform.getLibDir();
			
			// copy the bundled native library into the library directory
			try {
				// Any existing copy is deleted and rewritten, so the file always comes from the
				// bundled resource.
				File standardFile=new File(libDir,libFileName);
				if(standardFile.exists())
					standardFile.delete();
				
				// The resource name has no leading slash, so it is resolved relative to the Mango
				// class's package. A missing resource or a write error ends in the catch.
				fileRead=new BufferedInputStream(Mango.class.getResourceAsStream(LIB_RESOURCE_DIR+libFilePath));
				fileWrite=new BufferedOutputStream(new FileOutputStream(standardFile));
				
				byte data[]=new byte[BUFFER_SIZE];
				int bytesRead=fileRead.read(data);
				while(bytesRead != -1) {
					fileWrite.write(data,0,bytesRead);
					bytesRead=fileRead.read(data);
				}
			}
			catch(Exception ex) {
				libraryLoadFailed=true;
				libraryLoaded=false;
				System.err.println("DCMTK.loadLibrary(): "+ex.getMessage());
			} 
			finally{
				// Each stream is closed on its own, and a stream that was never opened is skipped
				// by the swallowed exception. Even after a copy failure the load below is still
				// tried, and success there clears libraryLoadFailed.
				try {
					fileRead.close();
				}
				catch(Exception ex) {}
				try {
					fileWrite.close();
				}
				catch(Exception ex) {}
			}
			
			try{
				// System.loadLibrary maps "dcmtk" to the platform file name and searches the JVM
				// library path; it is not given the copied file's path.
				System.loadLibrary(LIB_NAME);
				success=true;
				libraryLoaded=true;
				libraryLoadFailed=false;
			}
			catch(Exception ex) {
				libraryLoadFailed=true;
				libraryLoaded=false;
				System.err.println("DCMTK.loadLibrary(): "+ex.getMessage());
			}
			catch(Error err) {
				libraryLoadFailed=true;
				libraryLoaded=false;
				System.err.println("DCMTK.loadLibrary(): "+err.getMessage());
			}
		}
		
		return success;
	}
}
