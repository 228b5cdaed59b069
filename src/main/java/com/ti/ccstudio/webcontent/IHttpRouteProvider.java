package com.ti.ccstudio.webcontent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Answers the requests of the {@link CCSHttpServer} under /&lt;id&gt;/; the target is the
 * rest of the path. A provider that answers marks the base request handled.
 */
public interface IHttpRouteProvider {
	String getId();

	void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response);
}
