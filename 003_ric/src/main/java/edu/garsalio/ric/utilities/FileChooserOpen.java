/*
 * Shows a modal open dialog for a file or folder and returns the choice as a File, or null on
 * cancel. Public entry points set a static platform flag and delegate to the two protected
 * builders. On the Mac branch these use an AWT FileDialog with a FilenameFilter, and on the
 * Windows branch a Swing JFileChooser with a FileFilter. The flags are shared across all calls and
 * are only ever set to true, and isMac is tested first, so after any Mac entry point every later
 * call takes the Mac branch too.
 */
package edu.garsalio.ric.utilities;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * This class displays a File Chooser (Mac or Windows style) for an existing file/folder
 * 
 */
public class FileChooserOpen {
	
	/**
	 * Platform flags shared by every call; if neither is set, both builders return null without
	 * showing a dialog.
	 */
	private static boolean isMac;
	private static boolean isWindows;
	
	public static File makeMacintoshOpenFileChooser(Frame aFrame,String aStartDirectory,String[] aExtensions){
		isMac=true;
		return makeOpenFileChooser(aFrame,aStartDirectory,aExtensions,null);
	}
	
	public static File makeMacintoshOpenFileChooser(Object aFrame,String aStartDirectory,String[] aExtensions){
		isMac=true;
		return makeOpenFileChooser(aFrame,aStartDirectory,aExtensions,null);
	}
	
	public static File makeMacintoshOpenFolderChooser(Object aFrame,String aStartDirectory){
		isMac=true;
		return makeOpenFolderChooser(aFrame,aStartDirectory);
	}
	
	public static File makeWindowsOpenFolderChooser(Object aFrame,String aStartDirectory){
		isWindows=true;
		return makeOpenFolderChooser(aFrame,aStartDirectory);
	}
	
	public static File makeWindowsOpenFileChooser(String aStartDirectory, String[] aExtensions,String aDescription){
		isWindows=true;
		return makeOpenFileChooser(null, aStartDirectory, aExtensions, aDescription);
	}
	
	/**
	 * On the Mac branch aFrame must be a Frame or Dialog to own the dialog. aDescription is used
	 * only on the Windows branch, and a filter is added there only when both extensions and
	 * description are given.
	 */
	protected static File makeOpenFileChooser(Object aFrame,String aStartDirectory, String[] aExtensions,String aDescription){
		if(isMac==true){
			FileDialog myFileDialog = null;
			
			if(aFrame instanceof Frame){ 
				myFileDialog=new FileDialog((Frame) aFrame,"Open File",FileDialog.LOAD);
			}
			else if(aFrame instanceof Dialog){
				myFileDialog=new FileDialog((Dialog) aFrame,"Open File",FileDialog.LOAD);
			}
			
			myFileDialog.setDirectory(aStartDirectory);
			myFileDialog.setFilenameFilter(new MyFilenameFilter(aExtensions));
			myFileDialog.setVisible(true);
			
			String mySelectedFileString = myFileDialog.getFile();
			String mySelectedDirString = myFileDialog.getDirectory();
			
			// FileDialog reports cancel as a null file name; an empty name is treated the same
			// way.
			if((mySelectedFileString==null)||(mySelectedFileString.length()<=0)){
				return null;
			}
			else{
				return new File(mySelectedDirString, mySelectedFileString);
			}
		}
		else if(isWindows==true){
			JFileChooser myFileChooser = new JFileChooser();
			
			if(aStartDirectory != null){
				myFileChooser.setCurrentDirectory(new File(aStartDirectory));
			}
			
			if((aExtensions != null)&&(aDescription != null)){
				myFileChooser.addChoosableFileFilter(new MyFileFilter(aExtensions, aDescription));
				// The added filter is the last choosable one, so this makes it the active filter
				// in place of the accept-all default.
				myFileChooser.setFileFilter(myFileChooser.getChoosableFileFilters()[myFileChooser.getChoosableFileFilters().length - 1]);
			}
			
			int aReturn = myFileChooser.showOpenDialog(null);
			File myFile = null;

			if(aReturn == JFileChooser.APPROVE_OPTION){
				myFile = myFileChooser.getSelectedFile();
			}
			
			return myFile;
		}
		
		return null;
	}
	
	protected static File makeOpenFolderChooser(Object aFrame,String aStartDirectory){
		if(isMac==true){
			FileDialog myFileDialog = null;
			
			if(aFrame instanceof Frame){ 
				myFileDialog=new FileDialog((Frame) aFrame,"Open Folder",FileDialog.LOAD);
			}
			else{
				myFileDialog=new FileDialog((Dialog) aFrame,"Open Folder",FileDialog.LOAD);
			}
			
			myFileDialog.setDirectory(aStartDirectory);
			myFileDialog.setFilenameFilter(new MyFilenameFilter());
			
			// The property is set only while the modal dialog is open, so that dialog picks
			// folders, and is then reset so later FileDialogs pick files again.
			System.setProperty("apple.awt.fileDialogForDirectories","true");
			myFileDialog.setVisible(true);
			System.setProperty("apple.awt.fileDialogForDirectories","false");
			
			String mySelectedFileString = myFileDialog.getFile();
			String mySelectedDirString = myFileDialog.getDirectory();
			
			if((mySelectedFileString==null)||(mySelectedFileString.length()<=0)){
				return null;
			}
			else{
				return new File(mySelectedDirString, mySelectedFileString);
			}
		}
		else if(isWindows==true){
			JFileChooser myFileChooser = new JFileChooser();
			
			if(aStartDirectory != null){
				myFileChooser.setCurrentDirectory(new File(aStartDirectory));
			}
			
			myFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			
			int aReturn = myFileChooser.showOpenDialog(null);
			File myFile = null;

			if(aReturn == JFileChooser.APPROVE_OPTION){
				myFile = myFileChooser.getSelectedFile();
			}
			
			return myFile;
		}
		
		return null;
	}
	
	/**
	 * Filename filter for the AWT dialog. Folder mode rejects every non-empty name. Otherwise a
	 * name passes if its lowercase form ends with any listed extension, so extensions must be
	 * given in lowercase; for example {".img"} accepts "scan.IMG".
	 */
	static class MyFilenameFilter implements FilenameFilter{
		private String[] extensions;
		boolean foldersOnly;
		
		public MyFilenameFilter(){
			foldersOnly=true;
		}

		public MyFilenameFilter(String[] aFileExtensions){
			extensions=aFileExtensions;
		}

		public boolean accept(File dir,String name){
			if(foldersOnly==true){
				if((name!=null)&&(!name.equals(""))){
					return false;
				}
				else{
					return true;
				}
			}
			else{
				if((name == null)||(name.length() == 0)){
					return false;
				}
				
				if(extensions == null){
					return true;
				}

					for(int i = 0;i < extensions.length;i++){
						if(name.toLowerCase().endsWith(extensions[i])) {
							return true;
						}
					}

				return false;
			} 
		}
	}
	
	static class MyFileFilter extends FileFilter{
		private String[] extensions;
		private String description;
		
		public MyFileFilter(String[] aString, String aDescription){
			extensions=aString;
			description=aDescription;
		}
		
	    /**
	     * Directories always pass so the user can browse into them; null extensions accept every
	     * file.
	     */
	    public boolean accept(File file) {
	        if (file.isDirectory()) {
	            return true;
	        }

			if(extensions == null){
				return true;
			}

			String name = file.getName();
			
			for(int i = 0;i < extensions.length;i++){
				if(name.toLowerCase().endsWith(extensions[i])){
				    return true;
			    }
			}

        return false;
	    }

	    public String getDescription() {
	        return description;
	    }	
	}

}
