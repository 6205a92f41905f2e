/*
 * Starts the installation as soon as the install page (Page3) becomes the selected wizard page.
 */
package hu.almera.installer.wizard;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;

public class PageChangedListener implements IPageChangedListener {
	public void pageChanged(PageChangedEvent event) {
		Object page = event.getSelectedPage();
		if (page instanceof Page3) ((Page3) page).install();
	}
}
