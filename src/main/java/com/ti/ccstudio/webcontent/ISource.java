package com.ti.ccstudio.webcontent;

import org.eclipse.core.runtime.IPath;

/**
 * Finds the file of a path relative to a source container, or null.
 */
public interface ISource {
	IPath getPath(String relativePath);
}
