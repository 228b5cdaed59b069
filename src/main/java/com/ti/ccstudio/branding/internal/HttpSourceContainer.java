/*
 * Points the local HTTP server's "gettingstarted" route at the bundle's "webcontents" folder, with
 * FileLocator.toFileURL turning bundle entries into file-system paths, extracting them from a
 * packed bundle when needed. Its one source entry resolves a relative request path to a file,
 * trying the name as given and then with ".js" added, and returns null when neither exists.
 */
package com.ti.ccstudio.branding.internal;

import com.ti.ccstudio.webcontent.IHttpSourceContainer;
import com.ti.ccstudio.webcontent.ISource;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class HttpSourceContainer implements IHttpSourceContainer {
	/**
	 * Stays null if the constructor's lookup failed; that failure is logged.
	 */
	private IPath baseDir = null;
	public HttpSourceContainer() {
		try {
			URL url = BrandingPlugin.getDefault().getBundle().getEntry("webcontents"); //$NON-NLS-1$
			url = FileLocator.toFileURL(url);
			baseDir = new Path(url.getPath());
		} catch (Throwable t) {
			BrandingPlugin.log(t);
		}
	}
	
	@Override
	public String getId() {
		return "gettingstarted"; //$NON-NLS-1$
	}

	@Override
	public IPath getBaseDir() {
		return baseDir;
	}

	@Override
	public ISource[] getSourceEntries() {
		List<ISource> sources = new ArrayList<>();
		sources.add(new ISource() {
			@Override
			public IPath getPath(String relativePath) {
				try {
					URL entry = BrandingPlugin.getDefault().getBundle().getEntry("webcontents/" + relativePath); //$NON-NLS-1$
					if (entry == null) {
						entry = BrandingPlugin.getDefault().getBundle().getEntry("webcontents/" + relativePath + ".js"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if (entry == null) {
						return null;
					}
					entry = FileLocator.toFileURL(entry);
					if (entry == null) { 
						return null;
					}
					return new Path(entry.getPath());
				} catch (IOException e) {
					BrandingPlugin.log(e);
					return null;
				}				
			}			
		});

		return sources.toArray(new ISource[0]);
	}

	@Override
	public String[] getWelcomeFiles() {
		// Names a single welcome file.
		return new String[] { "welcome.html" }; //$NON-NLS-1$
	}
}
