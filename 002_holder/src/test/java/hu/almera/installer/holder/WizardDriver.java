package hu.almera.installer.holder;

import hu.almera.installer.Activator;

import java.util.function.Function;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Test helper, loaded through the installer bundle's class loader so that it sees the wizard's
 * own SWT, JFace and installer classes. Each command reads or works the widgets on the wizard's
 * display thread, as a user would.
 */
public class WizardDriver implements Function<String, String> {

	private final Display display;

	public WizardDriver(Thread ui) {
		display = Display.findDisplay(ui);
	}

	/**
	 * "page", "error", "text", "progress", "dialog", "installdir", "log", "enabled LABEL": read state;
	 * "press LABEL" clicks a button of the top dialog, "escape" presses Escape on the wizard.
	 */
	public String apply(String command) {
		final String[] cmd = command.split(" ", 2);
		final String[] out = new String[1];
		Runnable read = () -> out[0] = read(cmd[0], cmd.length > 1 ? cmd[1] : null);
		if (cmd[0].equals("press") || cmd[0].equals("escape")) {
			// Async: the click may open a modal dialog that only a later command closes.
			display.asyncExec(read);
		} else {
			display.syncExec(read);
		}
		return out[0];
	}

	private String read(String cmd, String arg) {
		Shell wizard = null, top = null;
		for (Shell s : display.getShells()) {
			if (s.getData() instanceof WizardDialog) {
				wizard = s;
			} else if (s.isVisible()) {
				top = s;
			}
		}
		if (cmd.equals("dialog")) return top == null ? null : top.getText();
		if (cmd.equals("installdir")) return Activator.getDefault().getInstallDir();
		if (cmd.equals("log")) return Activator.getDefault().getDupLog();
		if (wizard == null) return null;
		WizardDialog dialog = (WizardDialog) wizard.getData();
		if (cmd.equals("page")) return dialog.getCurrentPage().getTitle();
		if (cmd.equals("error")) return dialog.getCurrentPage().getErrorMessage();
		if (cmd.equals("escape")) {
			wizard.traverse(SWT.TRAVERSE_ESCAPE);
			return null;
		}
		Composite page = (Composite) dialog.getCurrentPage().getControl();
		if (cmd.equals("text")) return ((Text) find(page, Text.class, null)).getText();
		if (cmd.equals("progress")) return String.valueOf(((ProgressBar) find(page, ProgressBar.class, null)).getSelection());
		Button b = (Button) find(top == null ? wizard : top, Button.class, arg);
		if (cmd.equals("enabled")) return String.valueOf(b.isEnabled());
		// press: as with a mouse, a disabled button takes no click
		if (!b.isEnabled()) return null;
		if ((b.getStyle() & SWT.CHECK) != 0) b.setSelection(!b.getSelection());
		b.notifyListeners(SWT.Selection, new Event());
		return null;
	}

	private Control find(Composite parent, Class<?> type, String label) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (label == null || label.equals(((Button) c).getText()))) return c;
			if (c instanceof Composite) {
				Control found = find((Composite) c, type, label);
				if (found != null) return found;
			}
		}
		return null;
	}

}
