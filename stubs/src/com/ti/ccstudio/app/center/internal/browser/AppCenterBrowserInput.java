/*
 * Stand-in for the App Center: an empty page of the platform's internal browser editor.
 */
package com.ti.ccstudio.app.center.internal.browser;

import org.eclipse.ui.internal.browser.WebBrowserEditorInput;

public class AppCenterBrowserInput extends WebBrowserEditorInput {
	public AppCenterBrowserInput() {
		setName("App Center"); //$NON-NLS-1$
	}
}
