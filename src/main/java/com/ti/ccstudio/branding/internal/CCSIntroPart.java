/*
 * Shows the start page as a browser control inside the workbench intro part, loading a page served
 * by a local HTTP server. setSite must run first, since it records the window and registers a
 * perspective listener that createPartControl and dispose depend on. Each time a perspective is
 * activated, the listener runs a script in the page that tells it whether the simple perspective
 * is now active. On the first exit from standby, it maximizes the part and, once, shows the bars
 * again through a reflective call on the workbench's intro adapter. On macOS, a repeating UI job
 * nudges the parent's size so the browser starts drawing.
 */
package com.ti.ccstudio.branding.internal;

import com.ti.browser.ITIBrowser;
import com.ti.browser.TIBrowserFactory;
import com.ti.ccstudio.webcontent.CCSHttpServer;

import java.lang.reflect.Method;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.PartSite;
import org.eclipse.ui.internal.ViewIntroAdapterPart;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.part.IntroPart;
import org.eclipse.ui.progress.UIJob;

/**
 * The purpose of this class is to create a custom Intro/Getting Started View part on the welcome
 * page in CCS.
 */
public class CCSIntroPart extends IntroPart {
	/**
	 * The workbench view that hosts this intro; it stays null unless findView returns that adapter
	 * type, and the maximizing and bar handling are skipped in that case.
	 */
	private ViewIntroAdapterPart introPart;
	private IWorkbenchPartReference partRef;
	private IEventBroker eventBroker;
	/**
	 * Stays true until the first exit from standby has done its one-time redraw and bar setup.
	 */
	private boolean initialLayout = true;
	private IWorkbenchWindow workbenchWindow;
	private ITIBrowser browser;
	private IPerspectiveListener perspectiveListener;
	
	
	/**
	 * Uses the loopback address and the port reported by CCSHttpServer; the "gettingstarted" path
	 * matches the id used by the route provider and the source container.
	 */
	private String getHomeUrl() {
		return "http://127.0.0.1:" + CCSHttpServer.getPort() + "/gettingstarted/"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	protected void setSite( IIntroSite site ) {
		super.setSite(site);
		workbenchWindow = site.getWorkbenchWindow();
		perspectiveListener = new IPerspectiveListener() {
			public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
					String changeId) {
			}
			
			// Reads the perspective of the window's active page rather than the argument, and
			// sends true or false to the page, for example "handlePerspectiveActivated(true)" for
			// the simple perspective. Nothing is sent before the browser exists.
			public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
				if (browser != null) {
					String id = workbenchWindow.getActivePage().getPerspective().getId();
					boolean isSimple = "com.ti.ccstudio.TISimplePerspective".equals(id); //$NON-NLS-1$
					browser.execute("handlePerspectiveActivated(" + isSimple + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		};
		workbenchWindow.addPerspectiveListener(perspectiveListener);
	}
		
	@Override
	public void dispose() {
		// Removes the listener first, then disposes the browser and nulls it so that setFocus
		// skips it.
		workbenchWindow.removePerspectiveListener(perspectiveListener);
		if (browser != null) {
			browser.dispose();
			browser = null;
		}
	}
	
	/**
	 * Only leaving standby does anything; inside that branch standby is false, so the part is
	 * always maximized.
	 */
	public void standbyStateChanged(boolean standby) {
		if (!standby && introPart != null) {
			IWorkbenchPage page = introPart.getSite().getPage();
			IWorkbenchPartReference ref = page.getReference(introPart);
	
			page.setPartState(ref, standby ? IWorkbenchPage.STATE_RESTORED : IWorkbenchPage.STATE_MAXIMIZED);
			
			// On the first call, restore the bar visibility and redraw the part
			if (initialLayout) {
				// Redraw is switched off on the part's widget so the intermediate layout stays
				// hidden until the deferred runnable turns it back on.
				final Control control = (Control)((PartSite)this.introPart.getSite()).getModel().getWidget();			 
				control.setRedraw(false);
				this.introPart.setHandleZoomEvents(false);
				
				// Deferred with asyncExec so the bars are restored only after the current state
				// change has been processed.
				this.introPart.getSite().getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						setBarVisibility(true);
						control.setRedraw(true);
					}
				});
	
				// Cleared so later exits from standby only maximize the part.
				initialLayout = false;
			}
		}
	}

	/**
	 * @see org.eclipse.ui.part.WorkbenchPart#getTitleImage()
	 */
	public Image getTitleImage() {
		return BrandingPlugin.getImage("obj/welcome16.gif"); //$NON-NLS-1$
	}
	
	/**
	 * Calls the adapter's non-public method by reflection; getDeclaredMethod throws
	 * NoSuchMethodException rather than returning null, so a missing method ends in the catch and
	 * is logged. Without an adapter, nothing happens.
	 */
	private void setBarVisibility(boolean show) {
		if (this.introPart != null) {
	
			try {
				Method setShowBarsMethod = ViewIntroAdapterPart.class.getDeclaredMethod("setBarVisibility", boolean.class); //$NON-NLS-1$
				if (setShowBarsMethod != null) {
					setShowBarsMethod.setAccessible(true);
					setShowBarsMethod.invoke(introPart, show);
					
					final Shell shell = this.introPart.getSite().getShell();
	
					// Re-apply the window size to force a relayout
					try
					{
						// Setting the same size again forces a relayout so the bar change shows;
						// redraw is switched back on in finally even if setSize throws.
						shell.setRedraw(false);
						final Point point = shell.getSize();
						shell.setSize(point);
					}
					finally 
					{
						shell.setRedraw(true);
					}
				}
				
			}
			catch (Throwable ex) {
				BrandingPlugin.log("No setBarVisibilty method for ViewIntroAdapterPart", ex); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Records the intro adapter if the active page has one, then creates the browser on the home
	 * URL; the assert checks for the UI thread only when assertions are enabled.
	 */
	public void createPartControl(final Composite parent) {
		IWorkbenchPage page = workbenchWindow.getActivePage();
		IViewPart part = page.findView("org.eclipse.ui.internal.introview"); //$NON-NLS-1$
		
		if (part instanceof ViewIntroAdapterPart) {
			this.introPart = (ViewIntroAdapterPart)part;
			this.partRef = page.getReference(introPart);
		}
		
		final IActionBars actionBars = getIntroSite().getActionBars();
		actionBars.getToolBarManager();
		
		// need to make sure we are running on UI Thread
		assert (Thread.currentThread().equals(Display.getCurrent().getThread()));
		
		browser = TIBrowserFactory.createBrowser(parent, getHomeUrl());	
		if ("macosx".equals(Platform.getWS())) { //$NON-NLS-1$
			// On macOS the browser may not get initialized unless the size of the
			// control changes, so trigger a resize a few times.
			final int tries[] = { 10 };
			// The first run comes after 500 ms and later runs every 100 ms: the counter goes 10→9,
			// …, 1→0 and the job reschedules only while it is above zero, so it runs ten times.
			// Each run grows the parent by one pixel, then restores its size. If something throws
			// before schedule, the repetition stops; setSystem keeps the job out of the progress
			// UI.
			UIJob hackJob = new UIJob("Initializing Getting Started View") { //$NON-NLS-1$
				{
					this.setSystem(true);
				}
				public IStatus runInUIThread(IProgressMonitor monitor) {
					try {
						tries[0]--;
						Point size = parent.getSize();
						parent.setSize(size.x + 1, size.y + 1);
						parent.setSize(size);
						if (tries[0] > 0) {
							this.schedule(100);
						}
					} catch (Throwable t) {
						// Ignore
					}
					return Status.OK_STATUS;
				}
			};
			hackJob.schedule(500);
		}
	}
	
	/**
	 * Passes focus to the browser only once it exists.
	 */
	public void setFocus() {
		if (browser != null) {
			browser.setFocus();
		}
		
	}
}
