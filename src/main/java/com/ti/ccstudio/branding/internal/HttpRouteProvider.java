/*
 * Handles HTTP requests that the start page sends to the "gettingstarted" route, with the path
 * segment after the route selecting a workbench action. Most actions are queued on the display
 * thread with asyncExec, so the request returns at once with no body while wizards or editors
 * open. isSimpleMode instead runs synchronously so it can write "true" or "false" into the
 * response before handle returns. Each action catches and logs its own errors, and unknown paths
 * are left unhandled.
 */
package com.ti.ccstudio.branding.internal;

import com.ti.ccstudio.app.center.internal.browser.AppCenterBrowserInput;
import com.ti.ccstudio.project.ui.internal.wizards.importexport.ImportCCSProjectWizard;
import com.ti.ccstudio.project.ui.internal.wizards.project.NewCCSProjectWizard;
import com.ti.ccstudio.webcontent.IHttpRouteProvider;

import java.lang.reflect.Method;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jetty.server.Request;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.osgi.framework.Bundle;

public class HttpRouteProvider implements IHttpRouteProvider {
	/**
	 * Set to true when the create or import project wizard finishes with OK.
	 */
	boolean setStandby = false;
	
	/**
	 * Same id as the source container and the intro page's URL path.
	 */
	public String getId() {
		return "gettingstarted"; //$NON-NLS-1$
	}
	/**
	 * Splitting "/createproject" on "/" gives "" and "createproject", length 2; deeper paths such
	 * as "/a/b" give length 3 and, like unknown names, are not marked handled, so other handlers
	 * may take the request.
	 */
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
		String segments[] = target.split("/"); //$NON-NLS-1$
		String requestQuery = request.getQueryString();
		if (segments.length == 2) {
			switch(segments[1]) {
			case "createproject": //$NON-NLS-1$
				// Queued rather than run here so the HTTP thread is not held while the modal
				// wizard is open.
				asyncExec(() -> openCreateProject());
				baseRequest.setHandled(true);
				break;
			case "openappcenter": //$NON-NLS-1$
				asyncExec(() -> openAppCenter());
				baseRequest.setHandled(true);
				break;
			case "importproject": //$NON-NLS-1$
				asyncExec(() -> openImportProject());
				baseRequest.setHandled(true);
				break;
			case "opentirex": //$NON-NLS-1$
				asyncExec(() -> openResourceExplorer());
				baseRequest.setHandled(true);
				break;	
			case "opentirexwizard": //$NON-NLS-1$
				asyncExec(() -> openResourceExplorerWizard());
				baseRequest.setHandled(true);
				break;	
			case "setSimpleMode": //$NON-NLS-1$
				// The whole query string is parsed: "true" in any letter case selects the simple
				// perspective; anything else, including no query, gives false.
				asyncExec(() -> setSimpleMode(Boolean.parseBoolean(requestQuery)));
				baseRequest.setHandled(true);
				break;	
			case "isSimpleMode": //$NON-NLS-1$
				// syncExec blocks this server thread until the UI thread has read the perspective
				// and written the plain-text reply, so the body is complete when handle marks the
				// request handled.
				syncExec(() -> {
					try {
						response.setContentType("text/plain");//$NON-NLS-1$
						response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
						Boolean res = isSimpleMode();
						response.getWriter().write(res.toString());
						response.getWriter().flush();
					} catch (Throwable t) {
						BrandingPlugin.log(t);
					}});
				
				baseRequest.setHandled(true);
				break;	
			case "openSystemBrowser": //$NON-NLS-1$
				// Takes the text after the first "url=": the query "url=abc" splits into "" and
				// "abc", and index 1 holds "abc".
				asyncExec(() -> openSystemBrowser(requestQuery.split("url=")[1])); //$NON-NLS-1$
				baseRequest.setHandled(true);
				break;	
			}
		}
	}
	
	/**
	 * Blocks the calling thread until the runnable has finished on the workbench display thread.
	 */
	private void syncExec(Runnable runnable) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(runnable);
	}
	
	/**
	 * Queues the runnable on the workbench display thread and returns at once.
	 */
	private void asyncExec(Runnable runnable) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(runnable);
	}
	
	/**
	 * create() builds the dialog's controls before open(), which blocks until the dialog closes;
	 * only an OK result sets the flag.
	 */
	private void openImportProject() {
		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			ImportCCSProjectWizard wizard = new ImportCCSProjectWizard();
			wizard.init(window.getWorkbench(), StructuredSelection.EMPTY);
			Shell parent = window.getShell();
			WizardDialog dialog = new WizardDialog(parent, wizard);
			dialog.create();
			if (dialog.open() == WizardDialog.OK) {
				this.setStandby = true;
			}
		} catch (Throwable t) {
			BrandingPlugin.log(t);
		}
	}
	
	/**
	 * Same flow as the import wizard, for creating a new project.
	 */
	private void openCreateProject() {
		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			NewCCSProjectWizard wizard = new NewCCSProjectWizard();
			wizard.init(window.getWorkbench(), StructuredSelection.EMPTY);
			Shell parent = window.getShell();
			WizardDialog dialog = new WizardDialog(parent, wizard);
			dialog.create();
			if (dialog.open() == WizardDialog.OK) {
				this.setStandby = true;
			}
		} catch (Throwable t) {
			BrandingPlugin.log(t);
		}
	}
	
	/**
	 * Loads the class named bundleId + ".ResourceExplorerOpener" and returns its public
	 * openEditor(IWorkbenchWindow). It returns null when the bundle, class or method cannot be
	 * found, and every exception is silently ignored.
	 */
	private Method getResourceExplorerOpenMethod(String bundleId) {
		Method openMethod = null;
		try {
			Bundle bundle = Platform.getBundle(bundleId);
			Class<?> cls = bundle.loadClass(bundleId + ".ResourceExplorerOpener"); //$NON-NLS-1$
			openMethod = cls.getMethod("openEditor", IWorkbenchWindow.class); //$NON-NLS-1$
		} catch (Throwable ex) {

		}
		return openMethod;
	}
	
	private void openResourceExplorer() {
		try {		
			Method openMethod = getResourceExplorerOpenMethod("com.ti.rex.ccsplugin");// new REX name //$NON-NLS-1$

			if (openMethod == null) {
				openMethod = getResourceExplorerOpenMethod("com.ti.dvt.resource.explorer");// old REX name  //$NON-NLS-1$
			}
			
			// Invoking with a null target requires openEditor to be static; if neither bundle
			// supplied it, the call throws and the catch logs it.
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			openMethod.invoke(null, window);		

		} catch (Throwable t) {
			BrandingPlugin.log(t);
		}
	}

	/**
	 * Looks only in the newer bundle and calls its static openProjectWizard with the active
	 * window.
	 */
	private void openResourceExplorerWizard() {
		try {
			Bundle bundle = Platform.getBundle("com.ti.rex.ccsplugin");	//$NON-NLS-1$
			Class<?> openerClass = bundle.loadClass("com.ti.rex.ccsplugin.ResourceExplorerOpener"); //$NON-NLS-1$
			Method openMethod = openerClass.getMethod("openProjectWizard", IWorkbenchWindow.class); //$NON-NLS-1$
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			openMethod.invoke(null, window);	
			
		} catch (Throwable t) {
			BrandingPlugin.log(t);
		}
	}
	
	
	/**
	 * Opens the app center input in the editor with the given id; without an active page, nothing
	 * opens.
	 */
	private void openAppCenter() {
		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			AppCenterBrowserInput input = new AppCenterBrowserInput();
			IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				String BROWSER_ID = "com.ti.ccstudio.app.center.browser"; //$NON-NLS-1$
				page.openEditor(input, BROWSER_ID);
			}
		} catch (Throwable t) {
			BrandingPlugin.log(t);
		}
	}
	
	/**
	 * Must run on the UI thread; any failure, such as no active window or page, is logged and the
	 * result is false.
	 */
	private Boolean isSimpleMode() {
		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// works on the UI thread
			String id = window.getActivePage().getPerspective().getId();
			return "com.ti.ccstudio.TISimplePerspective".equals(id); //$NON-NLS-1$
		} catch (Throwable t) {
			BrandingPlugin.log(t);
		}
		return false;
	}
	
	/**
	 * true shows the simple perspective and false the standard one, both in the active window.
	 */
	private void setSimpleMode(Boolean value) {
		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			PlatformUI.getWorkbench().showPerspective(value ? "com.ti.ccstudio.TISimplePerspective" : "com.ti.ccstudio.TICPerspective", window); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Throwable t) {
			BrandingPlugin.log(t);
		}
		
	}
	
	/**
	 * Opens the URL in the external system browser; a malformed URL or a browser failure is
	 * logged.
	 */
	private void openSystemBrowser(String url) {
		try {
			IWorkbenchBrowserSupport support= PlatformUI.getWorkbench().getBrowserSupport();
			IWebBrowser browser = support.getExternalBrowser();
			browser.openURL(new URL(url));
		} catch (Throwable t) {
			BrandingPlugin.log(t);
		}
	}
}
