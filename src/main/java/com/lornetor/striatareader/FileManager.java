/*
 * Gives the paths of the emc and extraction folders inside the app's files directory, each ending
 * in "/", and deletes either folder together with its contents. Building a FileManager creates the
 * emc folder if it is missing.
 */
package com.lornetor.striatareader;

import android.content.Context;

import java.io.File;

public class FileManager {
	Context context;
	
	public FileManager(Context context) {
		this.context = context;
		File dir = new File(GetEmcDirectory(), "");
		dir.mkdir();
	}
	
	public String GetEmcDirectory() {
		return context.getFilesDir() + "/emc/";
	}
	
	public String GetExtractionDirectory() {
		return context.getFilesDir() + "/extraction/";
	}
	
 	public void DeleteExtractedEmcData() {
 		DeleteDirectoryWithContents(new File(GetExtractionDirectory(), ""));
 	}
 	
 	public void DeleteEmcFile() {
 		DeleteDirectoryWithContents(new File(GetEmcDirectory(), ""));
 	}
 	
	/**
	 * Depth-first: children are deleted before their parent, since File.delete does not remove a
	 * non-empty directory. A missing path is not a directory, and its delete does nothing.
	 */
	private void DeleteDirectoryWithContents(File file) {		   
	    if (file.isDirectory()) {
	        File[] children = file.listFiles();
	        for (File child: children)
	            DeleteDirectoryWithContents(child);
	    }
	    file.delete();
	}
}
