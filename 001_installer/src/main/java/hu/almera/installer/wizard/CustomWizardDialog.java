/*
 * Wraps the wizard in a dialog that asks for confirmation before cancelling by the Cancel button
 * or the Escape key, and before moving onto the install page. Once that page is reached, Back is
 * disabled.
 */
package hu.almera.installer.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class CustomWizardDialog extends WizardDialog {

	private static final String CLOSECONFIRM_TITLE = "Cancel";
	private static final String CLOSECONFIRM_MSG = "Cancel the Installer?";
	
	@Override
	protected void configureShell(Shell newShell) {
		// ask before closing the dialog with Escape
		newShell.addListener(SWT.Traverse, new Listener() {
				@Override
				public void handleEvent(Event e) {
					if (e.detail == SWT.TRAVERSE_ESCAPE) {
						boolean doit = MessageDialog.openConfirm((Shell) e.widget, CLOSECONFIRM_TITLE, CLOSECONFIRM_MSG);
						if (!doit) {
							// Clearing doit vetoes the Escape traversal, so the dialog stays open.
							e.doit = false;
						}
							
					}
			}

		});		
		super.configureShell(newShell);
	}

	public CustomWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	@Override
	protected void nextPressed() {
		// The next page is looked up before advancing so the prompt can appear before Page3 is
		// shown; declining returns without changing page.
		IWizardPage p = super.getCurrentPage().getNextPage();
		if (p instanceof Page3) {
			boolean confirmed = MessageDialog.openConfirm(getParentShell(), "Install", "Start the Install");
			if (!confirmed) {
				return;
			}			
		}
		super.nextPressed();
		if (p instanceof Page3) getButton(IDialogConstants.BACK_ID).setEnabled(false);
	}
	
	@Override
	protected void cancelPressed() {
		boolean confirmed = MessageDialog.openConfirm(getParentShell(), CLOSECONFIRM_TITLE, CLOSECONFIRM_MSG);
		if (!confirmed) {
			return;
		}
		super.cancelPressed();
	}
	
}
