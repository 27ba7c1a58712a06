/*
 * Static helpers that end a session, or report whether it holds a non-null attribute under the
 * given login key.
 */
package com.valtavik.common.security.util;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PosSessionMgr {
	
	public static boolean invalidate(HttpSession session) {
		session.invalidate();
		return true;
	}
	
	public static boolean isValidSession(HttpSession session, String loginKey) {
		Object key = session.getAttribute(loginKey);
		if(key == null) 
			return false;
		return true;
	}
	
	public static boolean invalidate(ServletRequest request) {
		HttpServletRequest req = (HttpServletRequest)request;
		// getSession() creates a session when none exists, so both request overloads then act on a
		// new session. They also require an HttpServletRequest.
		HttpSession session = req.getSession();
		session.invalidate();
		return true;
	}
	
	public static boolean isValidSession(ServletRequest request, String loginKey) {
		HttpServletRequest req = (HttpServletRequest)request;
		HttpSession session = req.getSession();
		Object key = session.getAttribute(loginKey);
		if(key == null) 
			return false;
		return true;
	}
}
