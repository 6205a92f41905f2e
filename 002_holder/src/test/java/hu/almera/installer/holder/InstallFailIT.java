/*
 * Puts a plain file where the configuration folder must be created, then walks a normal install
 * into that folder and expects an "Error" dialog instead of success.
 */
package hu.almera.installer.holder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class InstallFailIT extends WizardRun {

	@Test
	public void anInstallThatCannotWriteIsShownAsFailed() throws Exception {
		String dir = Files.createDirectory(tmp.resolve("inst")).toString();
		// A file where the configuration folder has to go
		new File(dir, "configuration").createNewFile();
		ui.apply("press &Accept");
		ui.apply("press &Next >");
		await("Target", "page");
		ui.apply("press B&rowse");
		choose(dir);
		await(dir, "installdir");
		ui.apply("press &Next >");
		await("Install", "dialog");
		ui.apply("press OK");
		// "Error" can only appear after the user confirms the "Install" dialog, so the failure is
		// reported while installing.
		await("Error", "dialog");
	}

}
