/*
 * Exercises the static checking, escaping and list-loading methods of PosParameterFilter with
 * JUnit 3 and Mockito. The filter's source and target arrays are static state shared by every
 * test, and the two loading tests overwrite them, so each test instance saves the arrays when
 * created and tearDown puts them back. Request-based cases use a mocked ServletRequest exposing
 * one parameter, q.
 */
package com.valtavik.common.security.util.test;

import com.valtavik.common.security.util.PosParameterFilter;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

import junit.framework.TestCase;

public class PosParameterFilterTester extends TestCase{
	/**
	 * Read when JUnit creates the instance, once per test method, so these hold the arrays as they
	 * stood before that test ran.
	 */
	private String[]	source	= PosParameterFilter.source;
	private String[]	target	= PosParameterFilter.target;

	public PosParameterFilterTester(String sTestName){
		super(sTestName);
	}

	protected void tearDown(){
		PosParameterFilter.setSource(source);
		PosParameterFilter.setTarget(target);
	}

	/**
	 * The value is stored as given, either a String or a String[], so tests can cover both shapes;
	 * any name other than q is absent from the map.
	 */
	private static ServletRequest request(Object value){
		Map map = new HashMap();
		map.put("q", value);
		ServletRequest req = mock(ServletRequest.class);
		when(req.getParameterMap()).thenReturn(map);
		return req;
	}

	public void testisValid(){
		String data = "aaa.txt&bb.txt";
		assertTrue(PosParameterFilter.isValid(data));
		assertFalse(PosParameterFilter.isValid("a--b"));
	}

	public void testisValidRequest(){
		assertFalse(PosParameterFilter.isValid("q", request(new String[]{"ok", "a'b"})));
		assertTrue(PosParameterFilter.isValid("q", request(new String[]{"ok", "fine"})));
		// Asking for x, which the mocked map lacks, is expected to pass, so an absent parameter
		// counts as valid.
		assertTrue(PosParameterFilter.isValid("x", request(new String[]{"<b>"})));
	}

	public void testconvert(){
		String data = "aaa.txt&bb.txt";
		assertEquals(data, PosParameterFilter.convert(data));
		assertEquals("&lt;b&gt;&quot;a&minus;&minus;b", PosParameterFilter.convert("<b>\"a--b"));
	}

	public void testconvertRequest(){
		String[] converted = {"&lt;b&gt;", "a&#39;b"};
		assertEquals(Arrays.asList(converted),
				Arrays.asList(PosParameterFilter.convertArray("q", request(new String[]{"<b>", "a'b"}))));
		// With an array value only the first element comes back converted; with no such parameter
		// the result is null.
		assertEquals("&lt;b&gt;", PosParameterFilter.convertString("q", request(new String[]{"<b>", "a'b"})));
		assertEquals("&lt;b&gt;", PosParameterFilter.convertString("q", request("<b>")));
		assertNull(PosParameterFilter.convertString("x", request("<b>")));

		Map map = new HashMap();
		map.put("s", "<b>");
		map.put("a", new String[]{"<b>", "a'b"});
		// Each value keeps its shape: a String stays a String and a String[] comes back as a
		// converted String[].
		Map result = PosParameterFilter.convert(map);
		assertEquals("&lt;b&gt;", result.get("s"));
		assertEquals(Arrays.asList(converted), Arrays.asList((String[]) result.get("a")));
	}

	public void testchange(){
		// "&" is listed last and "'" is escaped to "&#39;" before "#" is replaced.
		String[] src = {"<", "'", "#", "&"};
		String[] trgt = {"&lt;", "&#39;", "&#35;", "&amp;"};
		Map map = new HashMap();
		map.put("s", "<'#&");
		map.put("a", new String[]{"<'#&"});
		Map result = new PosParameterFilter().change(map, src, trgt);
		assertEquals("&lt;&#39;&#35;&amp;", result.get("s"));
		assertEquals("&lt;&#39;&#35;&amp;", ((String[]) result.get("a"))[0]);
	}

	public void testgetFileList(){
		try{
			// The file is looked up on the context class loader, so aaa.txt must be on the test
			// classpath or url is null and the catch fails the test.
			URL url = Thread.currentThread().getContextClassLoader().getResource("aaa.txt");
			// Decoding turns escapes such as %20 in the URL path back into characters so File can
			// find the path.
			String path = URLDecoder.decode(url.getPath(), "UTF-8");

			File file = new File(path);
			PosParameterFilter.getFileList(file);
			for(int i = 0; i < PosParameterFilter.source.length; i++)
				System.out.println(PosParameterFilter.source[i]);
		}catch(Exception ex){
			ex.printStackTrace();
			fail(ex.toString());
		}
		// Passes only if aaa.txt yields exactly these two pairs in this order.
		assertEquals(Arrays.asList("<", "&"), Arrays.asList(PosParameterFilter.source));
		assertEquals(Arrays.asList("&lt;", "&amp;"), Arrays.asList(PosParameterFilter.target));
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
			fail(ex.toString());
		}
		// Likewise test.xml must be on the classpath and yield exactly these two pairs.
		assertEquals(Arrays.asList("<", "script"), Arrays.asList(PosParameterFilter.source));
		assertEquals(Arrays.asList("&lt;", "noscript"), Arrays.asList(PosParameterFilter.target));
	}

}
