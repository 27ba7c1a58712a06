package com.valtavik.common.servlet;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import com.valtavik.common.security.util.PosParameterFilter;

/**
 * Wraps a request so that getParameter, getParameterValues and getParameterMap answer with the
 * parameters that convert built; the wrapped request's own map is not written into.
 */
public class PosHttpServletRequest extends HttpServletRequestWrapper{
	private String[]	source	= null;
	private String[]	target	= null;
	private Map			params	= null;

	public PosHttpServletRequest(HttpServletRequest request){
		super(request);
	}

	/**
	 * Both lists are split on single spaces and pair by index, as the two lines that
	 * PosParameterFilter.getFileList reads.
	 */
	public void setFilterSource(String source, String target){
		this.source = source.split(" ");
		this.target = target.split(" ");
	}

	/**
	 * Must run before any parameter getter, since they all read params and it stays null until
	 * now. If setFilterSource was called, its pairs are used; otherwise the static convert
	 * applies.
	 */
	public void convert(){
		if(source != null)
			params = new PosParameterFilter().change(super.getParameterMap(), source, target);
		else
			params = PosParameterFilter.convert(super.getParameterMap());
	}

	public String getParameter(String name){
		String[] values = getParameterValues(name);
		// Only the first of repeated values is returned.
		return values == null ? null : values[0];
	}

	public String[] getParameterValues(String name){
		return (String[]) params.get(name);
	}

	public Map getParameterMap(){
		return params;
	}
}
