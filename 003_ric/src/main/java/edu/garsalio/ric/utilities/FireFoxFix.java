package edu.garsalio.ric.utilities;

import edu.garsalio.ric.mango.PlatformSpecificSafe;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * This class writes the mango protocol handler preference into each FireFox profile on Mac OS X
 *
 */
public class FireFoxFix {

	public static final String FILENAME = "user.js";
	public static final String PREF = "user_pref(\"network.protocol-handler.expose.mango\", false);";
	public static final File LOCATION = new File(System.getProperty("user.home")+"/Library/Application Support/FireFox/Profiles/");

	/**
	 * This method writes the preference file into every profile folder that lacks one
	 */
	public static void fixIt(){
		try{
			// This runs only when isMac is set and the profiles folder exists. Any exception or
			// error is printed and never thrown.
			if(PlatformSpecificSafe.isMac&&LOCATION.exists()){
				File[] files = LOCATION.listFiles();
				File fileToWrite;

				for(File file:files){
					if(file.isDirectory()){
						fileToWrite = new File(file,FILENAME);
						// A profile that already has a user.js is left untouched.
						if(!fileToWrite.exists()){
							writeFile(fileToWrite);
						}
					}
				}
			}
		}
		catch(Exception ex){
			System.err.println("FireFoxFix.fixIt(): "+ex.getMessage());
		}
		catch(Error err){
			System.err.println("FireFoxFix.fixIt(): "+err.getMessage());	
		}
	}

	public static void writeFile(File file){
		PrintWriter out = null;
		try{
			// The file is opened in append mode, although fixIt calls this only for files that do
			// not exist yet.
			out = new PrintWriter(new BufferedWriter(new FileWriter(file,true)));
			out.println(PREF);
		}
		catch(Exception ex){
			System.err.println("FireFoxFix.writeFile(): "+ex.getMessage());
		}
		finally{
			try{out.close();}catch(Exception ex){}
		}
	}
}
