package com.ti.browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Creates the embedded browsers.
 */
public class TIBrowserFactory {

	/**
	 * @return an SWT browser that fills the parent and opens the url
	 */
	public static ITIBrowser createBrowser(Composite parent, String url) {
		parent.setLayout(new FillLayout());
		Browser browser = new Browser(parent, SWT.NONE);
		browser.setUrl(url);
		return new ITIBrowser() {
			public boolean execute(String script) {
				return browser.execute(script);
			}

			public boolean setFocus() {
				return browser.setFocus();
			}

			public void dispose() {
				browser.dispose();
			}
		};
	}
}
