/*
 * Escapes or rejects request parameter text by replacing each string in the shared static source
 * table with the target entry at the same index, such as "<" with "&lt;". The static convert
 * overloads apply the tables to single values, arrays, maps and named request parameters, and
 * isValid reports whether any source string occurs. The instance change and replace methods do the
 * same with tables the caller passes in. setSource and setTarget swap the tables, either directly
 * or through loaders that read a two-line text file or an XML file turned into nested maps by
 * parse. Any load affects every later static call.
 */
package com.valtavik.common.security.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PosParameterFilter {
	
	/**
	 * Entries pair by index with source; "--" maps to "&minus;&minus;" and "../../../" to its
	 * numeric-entity form.
	 */
	public static String[] target = {"&lt;","&gt;","&quot;","&#39;","&minus;&minus;","&#35;&#35;","&#46;&#46;&#47;&#46;&#46;&#47;&#46;&#46;&#47;"};
	/**
	 * Must stay the same length as target, because convert and the file loaders index both arrays
	 * with the same i.
	 */
	public static String[] source = {"<",">","\"","'","--","##","../../../"};
	
	/**
	 * Builds a new HashMap with each String or String[] value escaped by the given tables. Null
	 * values and values of any other type are left out of the result, and any exception returns
	 * the original map unchanged.
	 */
	public Map change(Map params, String[] src, String[] trgt) { // object map
		try {
			if(params == null)
				return null;
			
			Iterator key;
			Object keyValue, value;
			
			Map newmap = new HashMap(); 
			
	        for ( key = params.keySet().iterator(); key.hasNext(); )
	        {
	        	keyValue = key.next();
	        	value = params.get(keyValue);
	        	if(value != null) {
	        		if(value instanceof String)  {
	        			newmap.put(keyValue, replace((String)value, src, trgt));
	        		} else if(value instanceof String[]) {
		                newmap.put(keyValue, replace((String[])value, src, trgt));
	        		}
        		}
	        }
	        
	        return newmap;
		} catch(Exception e) {
			e.printStackTrace();
			return params;
		}
	}
	
	public String replace(String value, String[] source, String[] target) {
		StringBuffer result = new StringBuffer(value);
		// & 가 있는 경우 source 의 가장 처음으로 옮겨 가장 먼저 비교한다
        String tmp;
        // Moving "&" to index 0 escapes it before other targets add their own "&" characters. The
        // swap writes into the arrays passed in, so it reorders the caller's tables in place.
        for (int i = 0; i < source.length; i++) {
  		      if (source[i].equals("&")) {
  		        source[i] = source[0];
  		        source[0] = "&";
  		        tmp = target[0];
  		        target[0] = target[i];
  		        target[i] = tmp;
  		      }
        }

		int idx =0;
		for (int i = 0; i < source.length; i++) {
			while ((idx = result.indexOf(source[i], idx)) >= 0) {  
				if(source[i].equals("#")) {
					// skip a # that is part of an already escaped "&#"
					if (idx > 0 && result.indexOf("&#", idx - 1) == (idx - 1)) {
						idx++;
						continue;
					}
				} 
				result.replace(idx, idx + source[i].length(), target[i]);
				// Resuming after the inserted text keeps a target that contains its own source,
				// such as "&amp;" for "&", from being matched again.
				idx += target[i].length();	
			}
			// Each entry rescans the buffer from the start. With "&"→"&amp;" first and then
			// "<"→"&lt;", the text "<&" becomes "<&amp;" and then "&lt;&amp;".
			idx = 0;
		}
		return result.toString();
	}
		
	public String[] replace(String[] src, String[] source, String[] target) {
		for(int i=0; i < src.length; i++) {
			src[i] = replace(src[i], source, target);
		}
		return src;
	}
	
	/**
	 * Works like change but with the static tables: only String and String[] values are copied,
	 * escaped, into a new map, and any exception returns the input map.
	 */
	public static Map convert(Map map) {
		if(map == null)
			return null;
		try {
			Iterator key;
			Object keyValue, value;
			
			Map newmap = new HashMap();
			
	        for ( key = map.keySet().iterator(); key.hasNext(); )
	        {
	        	keyValue = key.next();
	        	value = map.get(keyValue);
	        	if(value != null) {
	        		if(value instanceof String) {
	        			newmap.put(keyValue, convert((String)value));
	        		} else if(value instanceof String[]) {
	        			newmap.put(keyValue, convert((String[]) value));
	        		}
	        	}
	        }
	        
	        return newmap;
	        
		} catch(Exception e) {
			e.printStackTrace();
		}
        return map;
	}
	
	/**
	 * Returns false only when some value of the named parameter contains a source string. An
	 * absent parameter or an exception counts as valid.
	 */
	public static boolean isValid(String key, ServletRequest req) {
		
		try {
		
			Object data = req.getParameterMap().get(key);
			
			if(data != null) {
				if(data instanceof String) {					
					return isValid((String)data);
					
				} else {
					String[] arrData = (String[]) data;
					for(int i = 0; i < arrData.length; i++) {
						if(!PosParameterFilter.isValid(arrData[i]))
							return false;
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}
	
	public static boolean isValid(String value) {
		
		try {
			for(int i=0; i<source.length; i++) {
				// This is a plain substring test, so with the default table "a--b" fails on "--",
				// while "x/../y" passes because it lacks the full "../../../". A null value
				// throws, is printed and yields true.
				if(value.indexOf(source[i]) >= 0) {
					return false;
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}
	
	public static String convertString(String key, ServletRequest req) {
		Object data = convert(key, req);
		// A parameter with several values yields its first escaped value, and an absent parameter
		// yields null.
		return data instanceof String[] ? ((String[])data)[0] : (String)data;
	}
	
	public static String[] convertArray(String key, ServletRequest req) {
		return (String[])convert(key, req);
	}
	
	public static Object convert(String key, ServletRequest req) {
		Object data = null;
		try {
		
			data = req.getParameterMap().get(key);
			
			if(data != null) {
				if(data instanceof String) {					
					data = convert((String)data);
				} else {
					data = convert((String[]) data);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}
	
	public static String[] convert(String[] value) {
		if(value == null)
			return null;
		try {
			for(int i = 0; i < value.length; i++) {
				// Elements are overwritten in the passed array itself, and the same array is
				// returned.
				value[i] = convert(value[i]);
			}
			return value;
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return null;
	}
	
	public static String convert(String value) {
		if(value == null)
			return value;
		
		String changeData = value;
		
		try {
			for(int i=0; i<source.length; i++) {
				// Unlike replace, this does not move "&" first, so correctness depends on the
				// source order; an "&" listed after "<" would turn "&lt;" into "&amp;lt;". In the
				// default table no "&" is listed.
				changeData = changeData.replace(source[i], target[i]);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return changeData;
	}
	
	public static void getFileList(File file) {

		FileInputStream fis=null;
		try {
			fis = new FileInputStream(file);
			InputStreamReader reader = new InputStreamReader(fis);
			BufferedReader bufReader = new BufferedReader(reader);
			String srcData = bufReader.readLine();
			// Line one holds the source strings and line two the targets, each split on single
			// spaces and paired by position. A missing line throws before either setter runs, so
			// the old tables stay.
			String tarData = bufReader.readLine();
			String[] src = srcData.split(" ");
			String[] tar = tarData.split(" ");
			setSource(src);
			setTarget(tar);
			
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
			
			Map parseData = parse(builder, inputSource);
			
			Map security = (Map)parseData.get("security");
					
			ArrayList source = (ArrayList)security.get("source");
			ArrayList target = (ArrayList)security.get("target");
			
			// Both array lengths follow the source list, so the XML needs at least as many target
			// entries as source entries, or the exception is printed and the tables stay
			// unchanged.
			String[] sourceArr = new String[source.size()];
			String[] targetArr = new String[target.size()];
			Map sourceData = null;
			Map targetData = null;
			for(int i=0; i<sourceArr.length; i++) {
				sourceData = (Map)source.get(i);
				targetData = (Map)target.get(i);
					
				sourceArr[i] = (String)sourceData.get("#text");
				targetArr[i] = (String)targetData.get("#text");
			}
			setSource(sourceArr);
			setTarget(targetArr);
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
	
	public static void setSource(String[] src) {
		source = src;
	}

	public static void setTarget(String[] targ) {
		target = targ;
	}
	
	public static Map parse( DocumentBuilder builder, InputSource inputSource )
			throws SAXException, IOException, ParserConfigurationException
	{
		Document doc = builder.parse( inputSource );
	
		Element docEl = doc.getDocumentElement();
		// For example, <filelist><filetype>doc</filetype></filelist> becomes
		// {filelist={filetype=[{#text=doc}]}}, which is the shape that getXMLFileList in both
		// classes reads.
		Map parseMap = parseEl( docEl );
		Map rootMap = new HashMap(1);
		rootMap.put( docEl.getTagName(), parseMap );
	
		//Map containing the root element, keyed by its tag name
		return rootMap;
	}
	
	
	private static Map parseEl( Element el )
	{
		Map parseMap = new HashMap();
		ArrayList childs = null;
		Map child = null;
		Node item = null;
		NodeList nodeList = null;
		NamedNodeMap attributs = null;
		int count = 0;
		String cdata = null;
		String data = null;
		Map cdataMap = new HashMap();
		String tagName = null;
		
	
		//level 1 put attributes data into Map
		if( el.hasAttributes() )
		{						
			attributs = el.getAttributes();
			count = attributs.getLength();
			for( int i = 0; i < count; i++ )
			{
				item = attributs.item( i );
				parseMap.put( item.getNodeName(), item.getNodeValue() );	 
			}
		}
		
		//level 1 put text and CDATA under "#text", child elements as lists of Maps
		if( el.hasChildNodes() )
		{
			nodeList = el.getChildNodes();
			count = nodeList.getLength();
			for( int j = 0; j < count; j++ )
			{
				item = nodeList.item( j );
				// Only the last non-blank text or CDATA run survives under "#text", so
				// <a>x<b/>y</a> keeps just "y".
				if( Node.CDATA_SECTION_NODE == item.getNodeType() )
				{
						cdata = item.getNodeValue().trim();
						if( !"".equals( cdata ) )
							parseMap.put( "#text", cdata);
							
				}
				else if (Node.TEXT_NODE == item.getNodeType())
				{
		                        data = item.getNodeValue().trim();
                		        if( !"".equals( data ) )
					{
						parseMap.put("#text", data);
					}

				}
				else if( Node.ELEMENT_NODE == item.getNodeType() )
				{
					Element childEl = (Element)item;
					tagName = childEl.getTagName();
					
					// A list is created for the first child with a given tag and reused after
					// that, so repeated tags keep document order and a single child still comes
					// back as a one-element list.
					childs = (ArrayList)parseMap.get( tagName );
					if( null == childs )
					{
						childs = new ArrayList();
						parseMap.put( tagName, childs );
						
					}
					
					child = parseEl( childEl );
					childs.add( child );
				}
			}
			
		}
		
		return parseMap;
	}
	public static void main(String[] args) {
		// With the default table, the existing "&lt;" has no "<" to match and stays as it is,
		// while ">" and the quote are escaped, giving "&lt;awfiojwe&quot;&gt;".
		String data = "&lt;awfiojwe\">";
		System.out.println(convert(data));
	}
}
