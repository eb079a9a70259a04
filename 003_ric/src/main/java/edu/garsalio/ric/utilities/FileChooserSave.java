/*
 * Shows a modal save dialog prefilled with a suggested directory and file name, and returns the
 * chosen File, or null on cancel. A static platform flag set by the entry point picks an AWT
 * FileDialog or a Swing JFileChooser. The flags are only ever set to true and isMac is tested
 * first.
 */
package edu.garsalio.ric.utilities;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * This class displays a File Chooser (Mac or Windows style) for a file to be saved
 * 
 */
public class FileChooserSave {
	
	private static boolean isMac;
	private static boolean isWindows;
	
	public static File makeMacintoshSaveFileChooser(Frame aFrame,String aStartDirectory, String aFilename){
		isMac=true;
		return makeSaveFileChooser(aFrame,aStartDirectory,aFilename);
	}
	
	public static File makeMacintoshSaveFileChooser(Object aFrame,String aStartDirectory, String aFilename){
		isMac=true;
		return makeSaveFileChooser(aFrame,aStartDirectory,aFilename);
	}
	
	public static File makeWindowsSaveFileChooser(String aStartDirectory, String aFilename){
		isWindows=true;
		return makeSaveFileChooser(null, aStartDirectory, aFilename);
	}
	
	/**
	 * On the Mac branch aFilename must be non-null, and aFrame must be a Frame or Dialog.
	 */
	protected static File makeSaveFileChooser(Object aFrame,String aStartDirectory, String aFilename){
		if(isMac==true){
			FileDialog myFileDialog = null;
			String myExt = null;
			
			// Keeps the suggested name's extension from its last dot, for example ".csv" from
			// "report.csv".
			if(aFilename.indexOf(".") != -1){
				myExt = aFilename.substring(aFilename.lastIndexOf("."));
			}
			
			if(aFrame instanceof Frame){ 
				myFileDialog=new FileDialog((Frame) aFrame,"Save File",FileDialog.SAVE);
			}
			else if(aFrame instanceof Dialog){
				myFileDialog=new FileDialog((Dialog) aFrame,"Save File",FileDialog.SAVE);
			}
			
			myFileDialog.setDirectory(aStartDirectory);
			myFileDialog.setFile(aFilename);
			
			myFileDialog.setVisible(true);
			
			String mySelectedFileString = myFileDialog.getFile();
			String mySelectedDirString = myFileDialog.getDirectory();
			File myFile = null;
			
			if((mySelectedFileString!=null)&&(mySelectedFileString.length()>0)){
				// A typed name with no dot gets that extension, so "data" becomes "data.csv",
				// while "data.txt" is kept as typed.
				if((myExt != null)&&(mySelectedFileString.indexOf(".") == -1)){
					mySelectedFileString = mySelectedFileString + myExt;
				}
				
				myFile = new File(mySelectedDirString, mySelectedFileString);
			}
			
			return myFile;
		}
		else if(isWindows==true){
			JFileChooser myFileChooser = new JFileChooser();
			myFileChooser.setCurrentDirectory(new File(aStartDirectory));
			myFileChooser.setSelectedFile(new File(aStartDirectory,aFilename));
			
			int aReturn = myFileChooser.showSaveDialog(null);
			File myFile = null;

			if(aReturn == JFileChooser.APPROVE_OPTION){
				myFile = myFileChooser.getSelectedFile();
			}
			
			return myFile;
		}
		
		return null;
	}
	
}
