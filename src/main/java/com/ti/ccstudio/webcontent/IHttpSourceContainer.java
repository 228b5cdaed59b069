package com.ti.ccstudio.webcontent;

import org.eclipse.core.runtime.IPath;

/**
 * Files served by the {@link CCSHttpServer} under /&lt;id&gt;/.
 */
public interface IHttpSourceContainer {
	String getId();

	IPath getBaseDir();

	ISource[] getSourceEntries();

	String[] getWelcomeFiles();
}
