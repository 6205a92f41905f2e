/*
 * Runs Uncompressor.main from a copy of the holder jar in a folder whose name contains a space. It
 * then checks that the installer plugin comes out byte for byte as packaged and that the framework
 * jar holds EclipseStarter.
 */
package hu.almera.installer.holder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;

import org.junit.Test;

public class UncompressorIT {

	@Test
	public void mainExtractsBundleAndFramework() throws Exception {
		Path tmp = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "run");
		// Sends temporary output into a fresh folder under target for this run only.
		System.setProperty("java.io.tmpdir", tmp.toString());
		new File(StartInstall.temppath).mkdir();
		// Run from a copy in a folder whose name a URL escapes
		Path jar = Paths.get(Uncompressor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		jar = Files.copy(jar, Files.createDirectory(tmp.resolve("a b")).resolve("holder.jar"));
		// A null parent means Uncompressor and its data come only from the copy, not from the test
		// class path.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null)) {
			loader.loadClass(Uncompressor.class.getName()).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		}
		// The reference copy is read from the test class path.
		byte[] bundle = getClass().getResourceAsStream("/_data_/plugins/" + StartInstall.INSTALLER_PLUGIN).readAllBytes();
		assertArrayEquals(bundle, Files.readAllBytes(Paths.get(StartInstall.temppath, StartInstall.INSTALLER_PLUGIN)));
		try (JarFile osgi = new JarFile(new File(StartInstall.temppath, Uncompressor.osgi))) {
			assertNotNull(osgi.getEntry("org/eclipse/core/runtime/adaptor/EclipseStarter.class"));
		}
	}

}
