/*
 * Stand-in for Resource Explorer: an empty page of the platform's internal browser editor,
 * and the new-project stand-in wizard.
 */
package com.ti.rex.ccsplugin;

import com.ti.ccstudio.project.ui.internal.wizards.project.NewCCSProjectWizard;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.browser.WebBrowserEditor;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;

public class ResourceExplorerOpener {
	public static void openEditor(IWorkbenchWindow window) throws PartInitException {
		WebBrowserEditorInput input = new WebBrowserEditorInput();
		input.setName("Resource Explorer"); //$NON-NLS-1$
		window.getActivePage().openEditor(input, WebBrowserEditor.WEB_BROWSER_EDITOR_ID);
	}

	public static void openProjectWizard(IWorkbenchWindow window) {
		NewCCSProjectWizard wizard = new NewCCSProjectWizard();
		wizard.init(window.getWorkbench(), StructuredSelection.EMPTY);
		new WizardDialog(window.getShell(), wizard).open();
	}
}
