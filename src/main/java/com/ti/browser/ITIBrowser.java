package com.ti.browser;

/**
 * A web browser embedded in a part.
 */
public interface ITIBrowser {
	boolean execute(String script);

	boolean setFocus();

	void dispose();
}
