/*
 * Checks upload file names against an extension whitelist and writes accepted uploads into a
 * directory. The whitelist is the shared static fileTypeList, which holds five defaults until
 * setFileTypeList replaces it, either from the first line of a text file or from filetype entries
 * parsed by PosParameterFilter.parse. A list must be loaded before saving for it to apply. save
 * runs isVaild and then isInside before it opens the output file.
 */
package com.valtavik.common.security.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class PosFileUploader {
	/**
	 * Compared case-insensitively with the text after the last dot; each loader replaces this
	 * whole array rather than adding to it.
	 */
	public static String[] fileTypeList = {"doc", "ppt", "xls", "txt", "zip"};

	
	public static boolean isVaild(String fileName) {
		// A dot at index 0 fails this test, so ".txt" is rejected. The -1 limit makes
		// split[length-1] the text after the last dot: "a.b.TXT" gives "TXT", which matches "txt".
		if(fileName != null && fileName.indexOf(".") > 0) {
			String[] split = fileName.split("\\.", -1);
			String ext = split[split.length -1];
			for(int i=0; i < fileTypeList.length; i++) {
				if(ext.equalsIgnoreCase(fileTypeList[i]))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param is
	 * @param path
	 * @param fileName
	 * @return null	= extension not match
	 * @throws Exception
	 */
	public static String save(InputStream is, String path, String fileName) throws Exception {
		// A rejected name returns null before the try block, so in that case this method does not
		// close the stream and the caller must close it.
		if(!isVaild(fileName))
			return null;
		
		FileOutputStream fos=null;
		try {
			File target = new File(new StringBuffer(String.valueOf(path)).append(File.separator).append(fileName).toString());
			// The file is opened only if its canonical path stays under the directory. With path
			// "/data/up", the name "../x.txt" resolves to "/data/x.txt" and throws IOException.
			if(!isInside(new File(String.valueOf(path) + File.separator), target))
				throw new IOException("Invalid file name: " + fileName);
			fos = new FileOutputStream(target);
			byte[] buf = new byte[1024];
			int len;
			while((len = is.read(buf)) > -1) {
				fos.write(buf, 0, len);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				is.close();
			} catch(Exception ex3) {
				ex3.printStackTrace();
			}
			try {
				if(fos != null) fos.close();
			} catch(Exception ex2) {
				ex2.printStackTrace();
			}
		}
		
		return fileName;
	}
	
	
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/upload2" from matching the base
		// "/data/up" as a plain string prefix.
		if(!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	public static void getFileList(File file) {

		FileInputStream fis=null;
		try {
			fis = new FileInputStream(file);
			InputStreamReader reader = new InputStreamReader(fis);
			BufferedReader bufReader = new BufferedReader(reader);
			String srcData = bufReader.readLine();
			// The types are the first line split on single spaces. A missing line or unreadable
			// file is caught and printed, and the previous list stays in place.
			String[] readData = srcData.split(" ");
			setFileTypeList(readData);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(fis != null && file.exists()) {
				try {
					fis.close();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public static void getXMLFileList(File file) {

		InputSource inputSource = null;
		FileInputStream fis=null;
		try {
			
			fis = new FileInputStream(file);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// block external entities and DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
		    
			inputSource = new InputSource(fis);
			
			Map parseData = PosParameterFilter.parse(builder, inputSource);
			
			Map filelist = (Map)parseData.get("filelist");
					
			ArrayList filetypes = (ArrayList)filelist.get("filetype");
			
			String[] typeArr = new String[filetypes.size()];
			Map typeData = null;
			for(int i=0; i<typeArr.length; i++) {
				typeData = (Map)filetypes.get(i);					
				typeArr[i] = (String)typeData.get("#text");
			}
			setFileTypeList(typeArr);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(fis != null && file.exists()) {
				try {
					fis.close();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public static void setFileTypeList(String[] filelist) {
		fileTypeList = filelist;
	}

	public static void main(String[] args) {
		try {
			String fname = "aaa.txt";
			
			System.out.println( isVaild(fname));
			
			ClassLoader clsl = Thread.currentThread().getContextClassLoader();
			URL url = clsl.getResource("filelist.xml");
			// getPath keeps percent escapes such as %20, so the path is decoded before it becomes
			// a File.
			String path = URLDecoder.decode(url.getPath(),"UTF-8");
	
			File file = new File(path);
			getXMLFileList(file);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
}
