package hu.almera.installer.holder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarFile;

import org.junit.Test;

public class UncompressorIT {

	@Test
	public void job2_mainExtractsBundleAndFramework() throws Exception {
		System.setProperty("java.io.tmpdir", Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "run").toString());
		new File(StartInstall.temppath).mkdir();
		Uncompressor.main(new String[0]);
		byte[] bundle = getClass().getResourceAsStream("/_data_/plugins/" + StartInstall.INSTALLER_PLUGIN).readAllBytes();
		assertArrayEquals(bundle, Files.readAllBytes(Paths.get(StartInstall.temppath, StartInstall.INSTALLER_PLUGIN)));
		try (JarFile osgi = new JarFile(new File(StartInstall.temppath, Uncompressor.osgi))) {
			assertNotNull(osgi.getEntry("org/eclipse/core/runtime/adaptor/EclipseStarter.class"));
		}
	}

}
