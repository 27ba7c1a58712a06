/*
 * Runs PosHttpServletFilter inside an embedded Jetty server and checks, over real HTTP, what a
 * servlet then reads from the parameter methods. One context uses the filter as is, the other gets
 * SOURCE and TARGET init parameters, and both route every path to a servlet that echoes parameter
 * "q".
 */
package com.valtavik.common.servlet.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.valtavik.common.servlet.PosHttpServletFilter;

import junit.framework.TestCase;

public class PosHttpServletFilterTester extends TestCase{

	/**
	 * Writes back what getParameter, getParameterValues and getParameterMap give for "q".
	 */
	public static class EchoServlet extends HttpServlet{
		/**
		 * Prints the first value, all values and the map entry joined by "|", so one line shows
		 * whether the three views agree.
		 */
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException{
			res.setContentType("text/plain;charset=UTF-8");
			res.getWriter().println(req.getParameter("q") + "|" + String.join(",", req.getParameterValues("q")) + "|"
					+ String.join(",", (String[]) req.getParameterMap().get("q")));
		}
	}

	public void testdoFilter() throws Exception{
		// Port 0 lets the system choose a free port, and the real one is read from the connector
		// once the server has started.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		context(contexts, "/plain");
		FilterHolder table = context(contexts, "/table");
		table.setInitParameter("SOURCE", "< &");
		table.setInitParameter("TARGET", "&lt; &amp;");
		server.setHandler(contexts);
		server.start();
		try{
			String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			String query = "q=" + URLEncoder.encode("<script>'x'</script>", "UTF-8") + "&q=a--b";
			// Without a table, <, >, ' and each "-" come back as entities, so "a--b" becomes
			// "a&minus;&minus;b".
			String first = "&lt;script&gt;&#39;x&#39;&lt;/script&gt;";
			String all = first + ",a&minus;&minus;b";
			assertEquals(first + "|" + all + "|" + all, send(url + "/plain/echo?" + query, null));
			// The same text sent as a form body must give the same result as the query string.
			assertEquals(first + "|" + all + "|" + all, send(url + "/plain/echo", query));
			// With the table only < and & change, so "<b>&amp" becomes "&lt;b>&amp;amp", and >
			// stays as sent.
			assertEquals("&lt;b>&amp;amp|&lt;b>&amp;amp|&lt;b>&amp;amp",
					send(url + "/table/echo?q=" + URLEncoder.encode("<b>&amp", "UTF-8"), null));
		}finally{
			server.stop();
		}
	}

	private static FilterHolder context(ContextHandlerCollection contexts, String path){
		ServletContextHandler context = new ServletContextHandler(contexts, path);
		context.addServlet(EchoServlet.class, "/*");
		return context.addFilter(PosHttpServletFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
	}

	private static String send(String url, String form) throws IOException{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if(form != null){
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// One line is enough because the servlet prints its result with a single println.
		return new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8")).readLine();
	}
}
