/*
 * Target-folder page where the user picks a directory with a folder dialog. The choice is shown in
 * a read-only field and stored on the shared Activator instance, where the install step reads it
 * back. The page stays incomplete with an error message until a directory is chosen.
 */
package hu.almera.installer.wizard;

import hu.almera.installer.Activator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;

public class Page2 extends WizardPage implements IWizardPage {

	private Text text;
	private String errorMsg = "Please set the target folder";
	
	public Page2(String pageName) {
		super(pageName);
		setTitle("Target");
		setDescription("The installation target directory");
		setImageDescriptor(Activator.getImage("newfolder_wiz.png"));
	}
	
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout (2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setFont(parent.getFont());
		Dialog.applyDialogFont(composite);
		setControl(composite);

		// Read-only so the path can only come from the Browse dialog.
		text = new Text(composite, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Button browse = new Button(composite, SWT.PUSH);
		browse.setText("B&rowse");
		browse.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		browse.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Button w = (Button) event.widget;
				DirectoryDialog dir = new DirectoryDialog(w.getShell(), SWT.NULL);
				dir.setText("Browse for the installation dir");
				String target = dir.open();
				// open returns null when the dialog is cancelled.
				if (target != null) {
					text.setText(target);
					Activator.getDefault().setInstallDir(target);
					setErrorMessage(null);
					setPageComplete(true);
				} else {
					// Cancelling clears the stored directory and marks the page incomplete again,
					// even after an earlier pick, while the text field keeps showing the old path.
					Activator.getDefault().setInstallDir(null);
					setErrorMessage(errorMsg);
					setPageComplete(false);
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// Starts incomplete so Next is disabled until a folder is picked.
		setErrorMessage(errorMsg);
		setPageComplete(false);
		
	}
	

}
