package hu.almera.installer.wizard;

import hu.almera.installer.Activator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

public class Page3 extends WizardPage implements IWizardPage {

	private Text text;
	private Display d;
	private StringBuffer sb = null;
	private ProgressBar pb;
	/**
	 * Set by the DUP thread after install returns or throws; ends the progress loop.
	 */
	private volatile boolean stopmove = false;
	private Thread dupthread, pbthread;
	private Composite parent;
	
	public Page3(String pageName) {
		super(pageName);
		setTitle("Installing");
		setDescription("Extracting files");
		setImageDescriptor(Activator.getImage("importzip_wiz.png"));
	}

	public void createControl(Composite parent) {
		this.parent = parent;
		initializeDialogUnits(parent);
		Composite composite = new Composite(parent, SWT.NULL);
		// Kept so the background threads can post widget updates through asyncExec.
		this.d = parent.getDisplay();
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setFont(parent.getFont());
		Dialog.applyDialogFont(composite);
		setControl(composite);
		pb = new ProgressBar(composite, SWT.NULL);
		pb.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		pb.setMinimum(0);
		pb.setMaximum(100);
		text = new Text(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Finish stays disabled until the progress thread reports completion.
		setPageComplete(false);
		// Only creates the thread; install() starts it.
		progressMover();
	}
	
	/**
	 * Null once installing has started, so Back stays disabled and the page is never shown again.
	 */
	@Override
	public IWizardPage getPreviousPage() {
		return dupthread == null ? super.getPreviousPage() : null;
	}

	/**
	 * Runs when the page is shown, once only: a Thread can be started once.
	 */
	public void install() {
		dupthread = new Thread("DUP") {
			@Override
			public void run() {
				try {
					Activator.getDefault().getDUP().install(Activator.getDefault().getInstallDir());
				} finally {
					stopmove = true;
				}
			}
		};
		dupthread.start();
		pbthread.start();
	}

	// cycles the progress bar until the install thread finishes
	private void progressMover() {
		pbthread = new Thread("PROGRESSMOVER") {
			@Override
			public void run() {
				while (!stopmove) {
					// Widgets may only be touched on the display thread.
					d.asyncExec(new Runnable() {
						public void run() {
							int current = pb.getSelection();
							// Wraps from 100 to 0, otherwise steps by 1. At 250 ms per step a full
							// cycle takes about 25 seconds.
							if (current == pb.getMaximum()) {
								current = pb.getMinimum();
							} else current += 1;
							pb.setSelection(current);
							text.setText(Activator.getDefault().getDupLog());
						}
					});
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				d.asyncExec(new Runnable() {
					public void run() {
						// Runs after the loop ends, whose last step may miss the last files;
						// enabling Finish lets the wizard close.
						text.setText(Activator.getDefault().getDupLog());
						if (Activator.getDefault().getDUP().isFinished()) {
							MessageDialog.openInformation(parent.getShell(), "Done", "Installing done!");
						} else {
							MessageDialog.openError(parent.getShell(), "Error", "Installing failed!");
						}
						setPageComplete(true);
					}
				});
				stop();
			}
		};
	}
}
