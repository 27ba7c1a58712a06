/*
 * Checks PosSessionMgr's session validity and invalidation through both its session and its
 * request overloads, using Mockito mocks in place of a container.
 */
package com.valtavik.common.security.util.test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.valtavik.common.security.util.PosSessionMgr;

import junit.framework.TestCase;

public class PosSessionMgrTester extends TestCase{
	private HttpSession			session	= mock(HttpSession.class);
	private HttpServletRequest	request	= mock(HttpServletRequest.class);

	protected void setUp(){
		// The request overloads then reach the same mocked session, so one stub or verify covers
		// both paths.
		when(request.getSession()).thenReturn(session);
	}

	public void testisValidSession(){
		// An unstubbed mock returns null for the attribute, so both overloads report an invalid
		// session until "login" is stubbed.
		assertFalse(PosSessionMgr.isValidSession(session, "login"));
		assertFalse(PosSessionMgr.isValidSession((ServletRequest) request, "login"));
		when(session.getAttribute("login")).thenReturn("user");
		assertTrue(PosSessionMgr.isValidSession(session, "login"));
		assertTrue(PosSessionMgr.isValidSession((ServletRequest) request, "login"));
	}

	public void testinvalidate(){
		assertTrue(PosSessionMgr.invalidate(session));
		assertTrue(PosSessionMgr.invalidate((ServletRequest) request));
		// Each overload calls invalidate once, which makes two calls in all.
		verify(session, times(2)).invalidate();
	}
}
