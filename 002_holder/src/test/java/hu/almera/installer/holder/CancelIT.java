/*
 * Checks that Cancel and Escape each open a "Cancel" confirmation, that answering Cancel keeps the
 * wizard on License without exiting, and that answering OK exits with status 0.
 */
package hu.almera.installer.holder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CancelIT extends WizardRun {

	@Test
	public void cancelAndEscapeAskBeforeClosing() throws Exception {
		for (String close : new String[] { "press Cancel", "escape" }) {
			ui.apply(close);
			await("Cancel", "dialog");
			ui.apply("press Cancel");
			await(null, "dialog");
			assertEquals("License", ui.apply("page"));
		}
		assertEquals("[]", exits.toString());
		ui.apply("escape");
		await("Cancel", "dialog");
		// The exit is recorded by WizardRun's security manager and does not end the JVM.
		ui.apply("press OK");
		await("[0]", () -> exits.toString());
	}

}
