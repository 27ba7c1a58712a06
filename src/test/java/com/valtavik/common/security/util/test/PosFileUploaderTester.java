/*
 * Tests PosFileUploader's static helpers against a folder under target: checking a file name's
 * extension, saving a stream under a name, and loading the allowed type list from a plain or an
 * XML file. The loaders replace the shared static fileTypeList, so the list seen when the test
 * object is built is put back in tearDown and later tests start from it.
 */
package com.valtavik.common.security.util.test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import com.valtavik.common.security.util.PosFileUploader;

import junit.framework.TestCase;

public class PosFileUploaderTester extends TestCase{
	private String[]	fileTypeList	= PosFileUploader.fileTypeList;
	private File		folder			= new File("target/uploader/files");

	protected void setUp(){
		new File(folder, "sub").mkdirs();
	}

	protected void tearDown(){
		PosFileUploader.setFileTypeList(fileTypeList);
	}

	/**
	 * A name passes with an upper-case TXT after several dots, and fails with no base name, no
	 * dot, a trailing dot or an exe type.
	 */
	public void testisVaild(){
		assertTrue(PosFileUploader.isVaild("a.b.TXT"));
		assertFalse(PosFileUploader.isVaild(".txt"));
		assertFalse(PosFileUploader.isVaild("txt"));
		assertFalse(PosFileUploader.isVaild("a.exe"));
		assertFalse(PosFileUploader.isVaild("x.txt."));
	}

	public void testsave() throws Exception{
		String path = folder.getPath();
		assertEquals("a.txt", PosFileUploader.save(new ByteArrayInputStream("data".getBytes("UTF-8")), path, "a.txt"));
		assertEquals("data", new String(Files.readAllBytes(new File(folder, "a.txt").toPath()), "UTF-8"));
		// A rejected type gives null from save and leaves no file behind.
		assertNull(PosFileUploader.save(new ByteArrayInputStream(new byte[1]), path, "a.exe"));
		assertFalse(new File(folder, "a.exe").exists());
		try{
			// A name whose ".." steps climb out of the folder must throw IOException, and the
			// check after the catch confirms nothing landed in the parent.
			PosFileUploader.save(new ByteArrayInputStream(new byte[1]), path, "sub/../../x.txt");
			fail("a name outside the folder was saved");
		}catch(IOException ex){
		}
		assertFalse(new File(folder.getParentFile(), "x.txt").exists());
	}

	public void testgetFileList() throws IOException{
		// The plain list is one space-separated line, while the XML form holds one type per
		// filetype element, and each load replaces the list outright.
		File file = new File(folder.getParentFile(), "list");
		Files.write(file.toPath(), "pdf png\n".getBytes("UTF-8"));
		PosFileUploader.getFileList(file);
		assertEquals(Arrays.asList("pdf", "png"), Arrays.asList(PosFileUploader.fileTypeList));
		Files.write(file.toPath(), "<filelist><filetype>csv</filetype><filetype>gif</filetype></filelist>".getBytes("UTF-8"));
		PosFileUploader.getXMLFileList(file);
		assertEquals(Arrays.asList("csv", "gif"), Arrays.asList(PosFileUploader.fileTypeList));
	}
}
