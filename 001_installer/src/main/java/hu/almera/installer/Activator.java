/*
 * Starts the installer as an OSGi bundle. On start it registers one DataUnpacker and one DupLog as
 * services, then schedules a job that opens the wizard dialog and calls stop once open returns,
 * which ends the process. A single instance is kept in a static field, so wizard code can reach it
 * through getDefault for the chosen install directory, the unpacker and the shared file log. The
 * service lookups use the context saved in start, so start must have run before any of them.
 */
package hu.almera.installer;

import hu.almera.installer.wizard.Container;
import hu.almera.installer.wizard.CustomWizardDialog;
import hu.almera.installer.wizard.PageChangedListener;
import hu.almera.installer.wizard.PageChangingListener;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

	/**
	 * Set by the constructor; getDefault returns the most recently constructed instance, or null
	 * before any exists.
	 */
	private static Activator	activator;

	private String				installDir	= null;
	private BundleContext		context;

	public Activator() {
		activator = this;
	}

	public void start(BundleContext context) throws Exception {
		this.context = context;
		context.registerService(DataUnpacker.class.getName(), new DataUnpacker(), null);
		context.registerService(DupLog.class.getName(), new DupLog(), null);
		// The wizard runs in a scheduled job, so start returns without waiting for the dialog.
		Job wizardJob = new Job("startWizard") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				WizardDialog dialog = new CustomWizardDialog(new Shell(), new Container());
				dialog.addPageChangedListener(new PageChangedListener());
				dialog.addPageChangingListener(new PageChangingListener());
				dialog.open();
				try {
					// Reached only after open returns; stop ends the whole process through
					// System.exit.
					stop(getCTX());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		wizardJob.schedule();

	}

	public void stop(BundleContext context) throws Exception {
		System.exit(0);
	}

	public BundleContext getCTX() {
		return context;
	}

	public static ImageDescriptor getImage(String imagename) {
		return ImageDescriptor.createFromFile(Activator.class, "/icons/" + imagename);
	}

	public static Activator getDefault() {
		return activator;
	}

	public void setInstallDir(String dir) {
		installDir = dir;
	}

	public String getInstallDir() {
		return installDir;
	}

	@SuppressWarnings("unchecked")
	public DataUnpacker getDUP() {
		// Returns null when no DataUnpacker service is registered.
		ServiceReference sr = context.getServiceReference(DataUnpacker.class.getName());

		DataUnpacker dup = null;
		if (null != sr) {
			dup = (DataUnpacker) context.getService(sr);

			if (null != dup) {
				return dup;
			}
		}
		return null;
	}

	public void addLog(String file) {
		// Each call looks the DupLog service up again and releases it afterwards; when none is
		// found the line is dropped without notice.
		ServiceReference sr = context.getServiceReference(DupLog.class.getName());
		DupLog dl = null;
		if (null != sr) {
			dl = (DupLog) context.getService(sr);

			if (null != dl) {
				dl.addLine(file);
			}
			context.ungetService(sr);
		}
	}

	public String getDupLog() {
		ServiceReference sr = context.getServiceReference(DupLog.class.getName());
		DupLog dl = null;
		// Stays empty when no DupLog service is registered.
		String out = "";
		if (null != sr) {
			dl = (DupLog) context.getService(sr);

			if (null != dl) {
				out = dl.getLog();
			}
			context.ungetService(sr);
		}
		return out;
	}

}
