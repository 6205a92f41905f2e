/*
 * Lists the three wizard pages in order; performFinish does no work and just returns true, letting
 * the dialog close.
 */
package hu.almera.installer.wizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;

public class Container extends Wizard implements IWizard {
	
	@Override
	public void addPages() {
		addPage(new Page1("page1"));
		addPage(new Page2("page2"));
		addPage(new Page3("page3"));
	}

	@Override
	public boolean performFinish() {
		return true;
	}

}
