package com.hm.IPCam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes strings to one file, with all calls synchronized on the instance. If bAdd is true, open
 * appends; otherwise it truncates.
 */
public class WriteLog{
	public FileOutputStream fouts;
	public synchronized void open(String DirPath,String fileName,boolean bAdd){
		File file=new File(DirPath,fileName);
	
		try {
			// If the file cannot be opened, fouts keeps its previous value; with none, nothing is written.
			fouts =new FileOutputStream(file,bAdd);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}
	}
	
	public synchronized void write(String str){
		try {
			// Encodes with the platform default charset.
			if (fouts != null)
				fouts.write(str.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void close(){
		  try {
			if (fouts != null)
				fouts.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
