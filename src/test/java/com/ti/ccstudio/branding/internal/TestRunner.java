package com.ti.ccstudio.branding.internal;

import org.eclipse.ui.IStartup;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the tests once the workbench has started, then ends the program: exit code 1 when one failed.
 */
public class TestRunner implements IStartup {
	@Override
	public void earlyStartup() {
		Result result = JUnitCore.runClasses(GettingStartedTest.class, BrandingPluginTest.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTestHeader() + ": " + failure.getTrace());
		}
		System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
