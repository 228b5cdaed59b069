/*
 * Tests the Getting Started page end to end: each test sends an HTTP GET to
 * /gettingstarted/<route> on the CCSHttpServer port, as the page does. It then polls the UI thread
 * with waitFor until the expected wizard, editor, perspective or file appears. find, wizardDialog
 * and introBrowser locate widgets, and closeWhatWasOpened closes wizards and editors after each
 * test so they cannot affect the next one.
 */
package com.ti.ccstudio.branding.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ti.ccstudio.app.center.internal.browser.AppCenterBrowserInput;
import com.ti.ccstudio.project.ui.internal.wizards.importexport.ImportCCSProjectWizard;
import com.ti.ccstudio.project.ui.internal.wizards.project.NewCCSProjectWizard;
import com.ti.ccstudio.webcontent.CCSHttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SwtCallable;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.browser.BrowserManager;
import org.eclipse.ui.internal.browser.IBrowserDescriptorWorkingCopy;
import org.eclipse.ui.internal.browser.WebBrowserEditor;
import org.junit.After;
import org.junit.Test;

/**
 * The Getting Started page and its actions, requested over HTTP as the page does.
 */
public class GettingStartedTest {
	private static final Display display = Display.getDefault();

	private static HttpURLConnection get(String route) throws IOException {
		// getResponseCode sends the request and waits for the answer, so the route's action has
		// been triggered when get returns, even for callers that ignore the connection.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + CCSHttpServer.getPort() + "/gettingstarted/" + route).openConnection();
		connection.getResponseCode();
		return connection;
	}

	private static String read(HttpURLConnection connection) throws IOException {
		// Decodes with the platform's default charset.
		return new String(connection.getInputStream().readAllBytes());
	}

	/** Waits up to 20 s for the condition, on the UI thread, to answer a value other than null or false. */
	private static <T> T waitFor(SwtCallable<T, RuntimeException> condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			// Only the condition runs on the UI thread, and the sleep happens on the calling
			// thread, so the UI keeps processing events between attempts.
			T value = display.syncCall(condition);
			// Treating Boolean.FALSE like null lets the same helper wait both for a true test and
			// for an object to appear.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		// fail throws an AssertionError, so the return below only satisfies the compiler.
		fail("timed out");
		return null;
	}

	private static Control find(Composite parent, Predicate<Control> test) {
		for (Control child : parent.getChildren()) {
			// Depth first: a matching control is returned before its own children are searched,
			// and siblings are tried in getChildren order.
			Control found = test.test(child) ? child : child instanceof Composite ? find((Composite) child, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static WizardDialog wizardDialog() throws InterruptedException {
		return waitFor(() -> {
			for (Shell shell : display.getShells()) {
				// JFace windows store themselves as their shell's data, which is how an open
				// wizard dialog is recognised.
				if (shell.getData() instanceof WizardDialog) {
					return (WizardDialog) shell.getData();
				}
			}
			return null;
		});
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static Browser introBrowser() {
		// The intro browser is the one in the first workbench window whose URL ends with
		// /gettingstarted/.
		return (Browser) find(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(),
				control -> control instanceof Browser && ((Browser) control).getUrl().endsWith("/gettingstarted/"));
	}

	@After
	public void closeWhatWasOpened() throws InterruptedException {
		waitFor(() -> {
			for (Shell shell : display.getShells()) {
				if (shell.getData() instanceof WizardDialog) {
					shell.close();
				}
			}
			// closeAllEditors(false) closes without saving and answers false when an editor stays
			// open, so waitFor retries until all are closed.
			return page().closeAllEditors(false);
		});
	}

	@Test
	public void productOpensOnTheGettingStartedPage() throws Exception {
		assertTrue(display.syncCall(() -> PlatformUI.getWorkbench().getIntroManager().getIntro()) instanceof CCSIntroPart);
		HttpURLConnection connection = get("");
		assertEquals("text/html", connection.getContentType());
		// An empty route must be answered with the bundle's welcome.html, compared byte for byte
		// after decoding.
		assertEquals(new String(BrandingPlugin.getDefault().getBundle().getEntry("webcontents/welcome.html").openStream().readAllBytes()), read(connection));
		// Waits until the page in the intro browser has loaded, detected by a script name in its
		// text.
		assertTrue(waitFor(() -> introBrowser() != null && introBrowser().getText().contains("handlePerspectiveActivated")));
	}

	@Test
	public void unknownRoutesAndMissingFilesAnswer404() throws Exception {
		assertEquals(404, get("nosuchfile.html").getResponseCode());
		// A known route followed by an extra segment is expected to go unanswered as well.
		assertEquals(404, get("createproject/more").getResponseCode());
	}

	@Test
	public void createProjectOpensTheNewProjectWizardWhichCreatesTheProject() throws Exception {
		assertEquals(200, get("createproject").getResponseCode());
		WizardDialog dialog = wizardDialog();
		display.syncExec(() -> {
			assertTrue(dialog.getCurrentPage().getWizard() instanceof NewCCSProjectWizard);
			((Text) find(dialog.getShell(), control -> control instanceof Text)).setText("created");
			// Sends a selection event to the Finish button, as a click would.
			find(dialog.getShell(), control -> control instanceof Button && "&Finish".equals(((Button) control).getText())).notifyListeners(SWT.Selection, new Event());
		});
		assertTrue(waitFor(() -> ResourcesPlugin.getWorkspace().getRoot().getProject("created").exists()));
	}

	@Test
	public void importProjectOpensTheImportWizard() throws Exception {
		get("importproject");
		assertTrue(wizardDialog().getCurrentPage().getWizard() instanceof ImportCCSProjectWizard);
	}

	@Test
	public void resourceExplorerWizardOpensTheNewProjectWizard() throws Exception {
		get("opentirexwizard");
		assertTrue(wizardDialog().getCurrentPage().getWizard() instanceof NewCCSProjectWizard);
	}

	@Test
	public void openAppCenterOpensItsEditor() throws Exception {
		get("openappcenter");
		IEditorPart editor = waitFor(() -> page().getActiveEditor());
		assertTrue(editor.getEditorInput() instanceof AppCenterBrowserInput);
		assertEquals("com.ti.ccstudio.app.center.browser", editor.getSite().getId());
	}

	@Test
	public void openResourceExplorerOpensItsEditor() throws Exception {
		get("opentirex");
		IEditorPart editor = waitFor(() -> page().getActiveEditor());
		assertEquals("Resource Explorer", editor.getEditorInput().getName());
		assertEquals(WebBrowserEditor.WEB_BROWSER_EDITOR_ID, editor.getSite().getId());
	}

	@Test
	public void simpleModeSwitchesThePerspectiveAndThePagesSwitchFollows() throws Exception {
		// Setting true and then false makes each state be reached from the other.
		for (String simple : new String[] { "true", "false" }) {
			get("setSimpleMode?" + simple);
			String perspective = "true".equals(simple) ? "com.ti.ccstudio.TISimplePerspective" : "com.ti.ccstudio.TICPerspective";
			assertTrue(waitFor(() -> perspective.equals(page().getPerspective().getId())));
			HttpURLConnection connection = get("isSimpleMode");
			assertEquals("text/plain;charset=utf-8", connection.getContentType());
			assertEquals(simple, read(connection));
			// The page's checkbox must follow the mode; evaluate returns a Boolean for the
			// script's boolean result.
			assertTrue(waitFor(() -> Boolean.valueOf(simple).equals(introBrowser().evaluate("return document.getElementById('simpleMode').checked"))));
		}
	}

	@Test
	public void openSystemBrowserHandsTheUrlToTheExternalBrowser() throws Exception {
		File recorder = File.createTempFile("browser", ".sh");
		File opened = new File(recorder.getPath() + ".url");
		// A shell script that writes its first argument to a .url file stands in for the external
		// browser, so the URL handed over can be read back.
		Files.writeString(recorder.toPath(), "#!/bin/sh\necho \"$1\" > " + opened + "\n");
		recorder.setExecutable(true);
		IBrowserDescriptorWorkingCopy browser = BrowserManager.getInstance().createExternalWebBrowser();
		browser.setName("recorder");
		browser.setLocation(recorder.getPath());
		// Makes the script the current external browser, so that openSystemBrowser runs it.
		BrowserManager.getInstance().setCurrentWebBrowser(browser.save());
		get("openSystemBrowser?url=https://www.eclipse.org/");
		// Waits until the script has written the file, since it runs asynchronously.
		assertTrue(waitFor(() -> opened.length() > 0));
		assertEquals("https://www.eclipse.org/\n", Files.readString(opened.toPath()));
	}
}
