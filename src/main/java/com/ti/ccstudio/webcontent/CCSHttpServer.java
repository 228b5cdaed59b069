/*
 * Serves HTTP on the loopback interface at a free port, through one handler that getPort builds
 * and starts on its first call and keeps in a static field for every later call. getPort fills the
 * handler's two lists from the extension registry before the server starts, and they are not
 * changed afterwards. handle splits the target into an id and the rest, offers the request to the
 * route providers of that id, then to the source containers of that id. A container serves the
 * first file it finds, searching its source entries before its base directory.
 */
package com.ti.ccstudio.webcontent;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * The web-content server on 127.0.0.1 and a free port. A request for /&lt;id&gt;/&lt;rest&gt; goes
 * to the route providers of that id, then to its source containers; both are registered
 * through the extension point com.ti.ccstudio.branding.webcontent.
 */
public class CCSHttpServer extends AbstractHandler {
	private static final String EXTENSION_POINT = "com.ti.ccstudio.branding.webcontent"; //$NON-NLS-1$
	private static Server server;
	private final List<IHttpRouteProvider> routeProviders = new ArrayList<>();
	private final List<IHttpSourceContainer> sourceContainers = new ArrayList<>();

	/**
	 * @return the port of the server, started on the first call
	 */
	public static synchronized int getPort() {
		if (server == null) {
			CCSHttpServer handler = new CCSHttpServer();
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
				try {
					// A contribution that implements both interfaces lands in both lists.
					Object contribution = element.createExecutableExtension("class"); //$NON-NLS-1$
					if (contribution instanceof IHttpRouteProvider) {
						handler.routeProviders.add((IHttpRouteProvider) contribution);
					}
					if (contribution instanceof IHttpSourceContainer) {
						handler.sourceContainers.add((IHttpSourceContainer) contribution);
					}
				} catch (Exception e) {
					// A contribution that cannot be created is logged and skipped, so the
					// remaining ones still load.
					Platform.getLog(CCSHttpServer.class).error("Cannot create " + element.getAttribute("class"), e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// Port 0 lets the system pick a free port, and the address keeps the server reachable
			// from this machine only.
			server = new Server(new InetSocketAddress("127.0.0.1", 0)); //$NON-NLS-1$
			server.setHandler(handler);
			try {
				server.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		// Reads the port actually bound, since the address asked for 0.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Searching from index 1 skips the leading slash: "/gettingstarted/createproject" gives id
		// "gettingstarted" and rest "/createproject", while "/gettingstarted" gives rest "" and
		// "/" gives id "".
		int slash = target.indexOf('/', 1);
		String id = target.substring(1, slash < 0 ? target.length() : slash);
		String rest = slash < 0 ? "" : target.substring(slash); //$NON-NLS-1$
		for (IHttpRouteProvider provider : routeProviders) {
			// Once a provider marks the request handled, later providers of the same id are
			// skipped, and so are the source containers.
			if (!baseRequest.isHandled() && id.equals(provider.getId())) {
				provider.handle(rest, baseRequest, request, response);
			}
		}
		for (IHttpSourceContainer container : sourceContainers) {
			if (!id.equals(container.getId())) {
				continue;
			}
			// A rest of "" or "/" tries the container's welcome files in order; any other rest
			// drops its leading slash and names the one file.
			String[] names = rest.length() <= 1 ? container.getWelcomeFiles() : new String[] { rest.substring(1) };
			for (int i = 0; i < names.length && !baseRequest.isHandled(); i++) {
				File file = find(container, names[i]);
				if (file != null) {
					response.setContentType(MimeTypes.getDefaultMimeByExtension(file.getName()));
					Files.copy(file.toPath(), response.getOutputStream());
					// A request that no provider or container marks handled is left to Jetty,
					// which answers 404, as the tests expect.
					baseRequest.setHandled(true);
				}
			}
		}
	}

	private static File find(IHttpSourceContainer container, String name) {
		for (ISource source : container.getSourceEntries()) {
			IPath path = source.getPath(name);
			// Only an existing regular file counts, so a directory or a null path moves on to the
			// next entry.
			if (path != null && path.toFile().isFile()) {
				return path.toFile();
			}
		}
		File file = container.getBaseDir().append(name).toFile();
		return file.isFile() ? file : null;
	}
}
