/*
 * Servlet filter that, on each request, wraps the incoming HttpServletRequest in a
 * PosHttpServletRequest, hands it the SOURCE and TARGET init parameters when both are non-empty,
 * calls convert on it and passes the wrapper, not the original request, down the chain. The config
 * stored by init is read on every request, so init must run first.
 */
package com.valtavik.common.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class PosHttpServletFilter implements Filter{
	private FilterConfig	filterConfig	= null;

	public void init(FilterConfig filterConfig) throws ServletException{
		this.filterConfig = filterConfig;
	}

	public void destroy(){
		this.filterConfig = null;
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws ServletException,
			IOException{
		System.out.println("PosHttpServletFilter started!!!");
		String source = filterConfig.getInitParameter("SOURCE");
		String target = filterConfig.getInitParameter("TARGET");
		HttpServletRequest request = (HttpServletRequest) req;
		PosHttpServletRequest wrapper = new PosHttpServletRequest(request);

		if(source != null && !source.equals("") && target != null && !target.equals("")){
			wrapper.setFilterSource(source, target);
		}

		wrapper.convert();
		filterChain.doFilter(wrapper, res);
	}
}
