/*
 * Reads surface files into an array of SurfaceData, either with the native MangoFormat reader or
 * with plugin SurfaceFormat objects kept in a shared static map. addFormat keys each format by its
 * plugin name and rebuilds the extension list, which starts with ".surf". readFile peeks at the
 * first bytes to choose a reader, reports problems in dialogs instead of throwing, and returns
 * whether a reader ran. getData returns the array stored by the latest read.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.ViewerController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

public class SurfaceReader{
	
	private SurfaceData[] data;
	
	/**
	 * Because this is a TreeMap keyed by plugin name, formats and their extensions come out in
	 * sorted name order, and adding a format under a name already present replaces the older one.
	 */
	protected static final TreeMap<String, SurfaceFormat> loadedFormats=new TreeMap<String, SurfaceFormat>();
	
	protected static String[] formatExtensions;
	
	static{
		// Running this at class load means getFormatExtensions returns at least {".surf"} before
		// any format is added.
		updateFormatExtensions();
	}
	
	public static void addFormat(SurfaceFormat aFormat){
		loadedFormats.put(PluginManagerDialog.getPluginName(aFormat), aFormat);
		updateFormatExtensions();
	}
	
	public static String[] getFormatExtensions(){
		return formatExtensions;
	}
	
	private static void updateFormatExtensions(){
		Collection<SurfaceFormat> values=loadedFormats.values();
		Iterator<SurfaceFormat> it=values.iterator();
		
		// The array has one slot more than the number of formats; for example, two formats with
		// extensions "a" and "b" give {".surf", ".a", ".b"}.
		formatExtensions=new String[values.size()+1];
		int index=0;
		formatExtensions[index++]=".surf";
		
		while(it.hasNext()){
			SurfaceFormat aFormat=it.next();
			
			if(index<formatExtensions.length){
				formatExtensions[index++]="."+aFormat.getPreferredFileExtension();
			}
		}
	}

	/**
	 * Reads a surface file, either in the native format or in one of the loaded plugin formats.
	 */
	public boolean readFile(File file, ViewerController vc){
		boolean success=false;		
		
		byte[] magicNum;
		BufferedInputStream input=null;
		String magicNumStr;
		
		try{
			input=new BufferedInputStream(new FileInputStream(file));
			// Nine bytes are read, but only the first eight form the string compared against the
			// MangoFormat magic numbers, in both byte orders.
			magicNum=new byte[9];
			
			input.read(magicNum);
			magicNumStr=new String(magicNum, 0, magicNum.length-1);
			
			boolean is1_0=magicNumStr.equals(new String(MangoFormat.MAGIC_NUMBER_LITTLE)) || magicNumStr.equals(new String(MangoFormat.MAGIC_NUMBER_BIG));
			boolean is1_1=magicNumStr.equals(new String(MangoFormat.MAGIC_NUMBER_LITTLE_1_1)) || magicNumStr.equals(new String(MangoFormat.MAGIC_NUMBER_BIG_1_1));
			boolean is1_2=magicNumStr.equals(new String(MangoFormat.MAGIC_NUMBER_LITTLE_1_2)) || magicNumStr.equals(new String(MangoFormat.MAGIC_NUMBER_BIG_1_2));
			
			// This is shown for native files older than version 1.2 when vc is null.
			if((is1_0 || is1_1) && vc==null){
				String warning="This is an older version of the surface file format.  Some\n"
						+"application features may not be fully compatible with this\n"
						+"version.  Consider loading this surface file in a slice viewer\n"
						+"for the image it was built from and saving it again.";
		
				Mango.getInstance().showWarningDialog(warning, "Surface File Version Warning");
			}
			
			// Native files of any of the three versions go to readMangoFormat, whether or not vc
			// is null.
			if(is1_0 || is1_1 || is1_2){
				data=MangoFormat.readMangoFormat(file);
				success=true;
				
			}else{
				boolean found=false;
				
				if(loadedFormats.size()>0){
					Collection<SurfaceFormat> values=loadedFormats.values();
					Iterator<SurfaceFormat> it=values.iterator();
					
					// Every registered format is tested without stopping at the first match, so if
					// several accept the file, the last one's result is kept in data. Each read
					// runs on a clone, not on the registered instance.
					while(it.hasNext()){
						SurfaceFormat aFormat=it.next();
						
						if(aFormat.isThisFormat(file)){
							found=true;
							SurfaceFormat aFormatNew=(SurfaceFormat)aFormat.clone();
							
							data=aFormatNew.readFormat(file, vc);
							
							success=true;
						}	
					}
					
					if(!found){
						Mango.showErrorDialogStatic("This format is not recognized!", "File Error");			
					}
				}else{
					Mango.showErrorDialogStatic("This format is not recognized!", "File Error");
				}
			}						
		}catch (Exception ex){
			Mango.showErrorDialogStatic("Error importing file!  See console for more details.", "File Error");
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}finally{
			// The empty catch also covers input being null when the file could not be opened.
			try{
				input.close();
			}catch (Exception ex){
			}
		}
		
		return success;
	}

	/**
	 * Returns null if no read has stored anything yet.
	 */
	public SurfaceData[] getData(){
		return data;
	}
}
