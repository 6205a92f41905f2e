/*
 * Follows one install through the wizard as ordered steps that share the single wizard started by
 * WizardRun, so each step begins on the page where the previous one stopped. Step 3 creates the
 * target folder, and step 5 checks that the unpacked files landed there.
 */
package hu.almera.installer.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One user's way through the wizard, a test a step: License, Target, Installing, Finish.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstallIT extends WizardRun {

	/**
	 * Button labels are matched exactly against Button.getText, including the "&" mnemonic marker.
	 */
	private static final String NEXT = "&Next >";
	private static final String TARGET_ERROR = "Please set the target folder";

	@Test
	public void step1_holderStartsFrameworkAndWizard() throws Exception {
		assertEquals("License", ui.apply("page"));
		// The suite expects to run only on 64-bit Linux with GTK.
		assertEquals("gtk.linux.x86_64", OsInfo.getSystem());
		// The holder has already extracted the installer plugin and the OSGi framework before the
		// wizard shows.
		assertTrue(new File(StartInstall.temppath, StartInstall.INSTALLER_PLUGIN).isFile());
		assertTrue(new File(StartInstall.temppath, Uncompressor.osgi).isFile());
	}

	@Test
	public void step2_nextNeedsTheLicenseAccepted() throws Exception {
		String license = new String(getClass().getResourceAsStream("/lorem.txt").readAllBytes());
		assertEquals(license, ui.apply("text"));
		String error = "Please accept the license";
		assertEquals(error, ui.apply("error"));
		assertEquals("false", ui.apply("enabled " + NEXT));
		// Accept is a check button: each press toggles it, so Next is enabled, then disabled, then
		// enabled again.
		ui.apply("press &Accept");
		await("true", "enabled " + NEXT);
		assertNull(ui.apply("error"));
		ui.apply("press &Accept");
		await("false", "enabled " + NEXT);
		assertEquals(error, ui.apply("error"));
		ui.apply("press &Accept");
		ui.apply("press " + NEXT);
		await("Target", "page");
	}

	@Test
	public void step3_browseSetsOrClearsTheTarget() throws Exception {
		// Step 5 reads the installed files from this folder.
		String dir = Files.createDirectory(tmp.resolve("inst")).toString();
		assertEquals(TARGET_ERROR, ui.apply("error"));
		ui.apply("press B&rowse");
		choose(dir);
		await(dir, "installdir");
		assertEquals(dir, ui.apply("text"));
		assertEquals("true", ui.apply("enabled " + NEXT));
		ui.apply("press B&rowse");
		// Cancelling the chooser clears the previously chosen target instead of keeping it.
		choose(null);
		await(TARGET_ERROR, "error");
		assertNull(ui.apply("installdir"));
		assertEquals("false", ui.apply("enabled " + NEXT));
		// The target is set again so that step 4 can go on.
		ui.apply("press B&rowse");
		choose(dir);
		await(dir, "installdir");
	}

	@Test
	public void step4_installStartsOnlyWhenConfirmed() throws Exception {
		ui.apply("press " + NEXT);
		await("Install", "dialog");
		// Refusing the confirmation stays on Target without installing.
		ui.apply("press Cancel");
		await(null, "dialog");
		assertEquals("Target", ui.apply("page"));
		ui.apply("press " + NEXT);
		await("Install", "dialog");
		ui.apply("press OK");
		await("Installing", "page");
		// Once installing has started there is no way back.
		assertEquals("false", ui.apply("enabled < &Back"));
	}

	@Test
	public void step5_installingUnpacksAndPatchesIntoTheTarget() throws Exception {
		String progress = ui.apply("progress");
		// A changed bar value one second later shows that work is under way.
		Thread.sleep(1000);
		assertNotEquals(progress, ui.apply("progress"));
		await("Done", "dialog");
		String log = ui.apply("log");
		// The Installing page's text area shows the same log that the installer keeps.
		assertEquals(log, ui.apply("text"));
		ui.apply("press OK");
		await("true", "enabled &Finish");
		assertEquals("false", ui.apply("enabled < &Back"));

		// The launcher config, configuration files, framework jar and SWT jar with "#SYSTEM#"
		// replaced by the platform, plus one plugin per entry of Uncompressor.deps.
		List<String> expected = new ArrayList<String>(Arrays.asList("eclipse.ini", "configuration/config.ini",
				"configuration/org.eclipse.equinox.prov.core/agentdata/profileRegistry.xml",
				"configuration/org.eclipse.equinox.simpleconfigurator/bundles.txt", "plugins/" + Uncompressor.osgi,
				"plugins/" + Uncompressor.swtjar.replace("#SYSTEM#", OsInfo.getSystem())));
		for (String[] dep : Uncompressor.deps) {
			expected.add("plugins/" + dep[1]);
		}
		// The log has one relative path per line; both lists are sorted so that install order does
		// not matter.
		List<String> installed = new ArrayList<String>(Arrays.asList(log.split("\n")));
		Collections.sort(expected);
		Collections.sort(installed);
		assertEquals(expected, installed);

		File dir = tmp.resolve("inst").toFile();
		for (String name : installed) {
			File f = new File(dir, name);
			// Each installed jar must be an OSGi bundle.
			if (name.endsWith(".jar")) {
				try (JarFile jar = new JarFile(f)) {
					assertNotNull(name, jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName"));
				}
			} else {
				String text = new String(Files.readAllBytes(f.toPath()));
				// No "#" placeholder may survive patching; eclipse.ini must name the launcher
				// plugin, the other files the target folder.
				assertFalse(name, text.contains("#"));
				assertTrue(name, text.contains(name.equals("eclipse.ini")
						? "plugins/org.eclipse.equinox.launcher.linux.gtk.x86_64_1.0.0.v20070606" : dir.getPath()));
			}
		}
	}

	@Test
	public void step6_finishEndsTheProcess() throws Exception {
		// Finish ends the process with status 0, recorded instead of exiting.
		ui.apply("press &Finish");
		await("[0]", () -> exits.toString());
	}

}
