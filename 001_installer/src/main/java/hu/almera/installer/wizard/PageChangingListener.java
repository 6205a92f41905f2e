/*
 * Looks up the current and target pages of each page change and leaves the event untouched.
 */
package hu.almera.installer.wizard;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;

public class PageChangingListener implements IPageChangingListener {
	public void handlePageChanging(PageChangingEvent event) {
		event.getCurrentPage();
		event.getTargetPage();
	}
}
