package com.ti.ccstudio.ui;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * Base class of the UI plug-ins: keeps their singleton and logs to the platform log
 * under the bundle's name.
 */
public abstract class BaseCCSUIPlugin extends AbstractUIPlugin {

	protected abstract void singletonInit();

	protected abstract void singletonDispose();

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		singletonInit();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		singletonDispose();
		super.stop(context);
	}

	public IStatus doCreateStatus(int severity, int code, String message, Throwable throwable) {
		return new Status(severity, getBundle().getSymbolicName(), code, message, throwable);
	}

	public void doLog(IStatus status) {
		getLog().log(status);
	}

	public void doLog(String message, Throwable throwable) {
		doLog(doCreateStatus(IStatus.ERROR, IStatus.OK, message, throwable));
	}

	public void doLog(Throwable throwable) {
		doLog(throwable.getMessage(), throwable);
	}

	/**
	 * @return the version of the running product, that of the bundle defining it
	 */
	public static Version getCCSVersion() {
		IProduct product = Platform.getProduct();
		return product == null ? Version.emptyVersion : product.getDefiningBundle().getVersion();
	}
}
