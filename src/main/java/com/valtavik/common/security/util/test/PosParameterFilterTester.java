package com.valtavik.common.security.util.test;

import com.valtavik.common.security.util.PosParameterFilter;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import junit.framework.TestCase;

public class PosParameterFilterTester extends TestCase{

	public PosParameterFilterTester(String sTestName){
		super(sTestName);
	}

	public void testisValid(){
		String data = "aaa.txt&bb.txt";
		System.out.println(PosParameterFilter.isValid(data));
	}

	public void testconvert(){
		String data = "aaa.txt&bb.txt";
		System.out.println(PosParameterFilter.convert(data));
	}

	public void testgetFileList(){
		try{
			// The file is looked up on the context class loader, so aaa.txt must be on the test
			// classpath or url is null and the catch prints the trace.
			URL url = Thread.currentThread().getContextClassLoader().getResource("aaa.txt");
			System.out.println();
			// The URL path is percent-encoded; decoding turns sequences like %20 back into spaces
			// so File finds the file.
			String path = URLDecoder.decode(url.getPath(), "UTF-8");

			File file = new File(path);
			PosParameterFilter.getFileList(file);
			// The loop reads the static source array that getFileList fills, so it must run after
			// that call.
			for(int i = 0; i < PosParameterFilter.source.length; i++)
				System.out.println(PosParameterFilter.source[i]);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void testgetXMLFileList(){
		try{
			URL url = Thread.currentThread().getContextClassLoader().getResource("test.xml");
			String path = URLDecoder.decode(url.getPath(), "UTF-8");

			File file = new File(path);
			PosParameterFilter.getXMLFileList(file);
			for(int i = 0; i < PosParameterFilter.source.length; i++)
				System.out.println(PosParameterFilter.source[i]);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
