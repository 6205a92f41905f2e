package hu.almera.installer.holder;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the installer in this JVM as `java -jar` does, in a fresh temp folder and under the
 * display in DISPLAY, and reaches its wizard through a WizardDriver. Activator.stop ends the
 * process with System.exit, so exits are recorded and refused instead.
 */
public abstract class WizardRun {

	protected static final List<Integer> exits = new CopyOnWriteArrayList<>();
	protected static Path tmp;
	protected static Function<String, String> ui;

	@BeforeClass
	public static void startInstaller() throws Exception {
		tmp = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "run");
		System.setProperty("java.io.tmpdir", tmp.toString());
		StartInstall.main(new String[0]);
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		await("License", () -> (ui = driver()).apply("page"));
	}

	@AfterClass
	public static void allowExit() {
		System.setSecurityManager(null);
	}

	/**
	 * The wizard's job, found through the job manager of the framework's worker thread, gives the
	 * installer bundle's class loader and the display thread.
	 */
	@SuppressWarnings("unchecked")
	private static Function<String, String> driver() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!t.getClass().getName().equals("org.eclipse.core.internal.jobs.Worker")) continue;
			Class<?> job = t.getClass().getClassLoader().loadClass("org.eclipse.core.runtime.jobs.Job");
			Object manager = job.getMethod("getJobManager").invoke(null);
			for (Object j : (Object[]) manager.getClass().getMethod("find", Object.class).invoke(manager, (Object) null)) {
				if (!j.getClass().getName().startsWith("hu.almera.installer")) continue;
				URL tests = WizardRun.class.getProtectionDomain().getCodeSource().getLocation();
				ClassLoader loader = new URLClassLoader(new URL[] { tests }, j.getClass().getClassLoader());
				return (Function<String, String>) loader.loadClass("hu.almera.installer.holder.WizardDriver")
						.getConstructor(Thread.class).newInstance(job.getMethod("getThread").invoke(j));
			}
		}
		return null;
	}

	/**
	 * Asks what again until it gives expected, for a minute at most.
	 */
	protected static void await(String expected, Callable<String> what) throws Exception {
		String last = null;
		for (int i = 0; i < 600; i++) {
			try {
				last = what.call();
			} catch (Exception e) {
				last = e.toString();
			}
			if (Objects.equals(expected, last)) return;
			Thread.sleep(100);
		}
		assertEquals(expected, last);
	}

	protected static void await(String expected, String command) throws Exception {
		await(expected, () -> ui.apply(command));
	}

	/**
	 * Works the native folder chooser that Browse opens, as a user: types dir and presses Enter,
	 * or presses Escape when dir is null.
	 */
	protected static void choose(String dir) throws Exception {
		// The chooser takes keys only once it has been clicked; its file list is empty here.
		xdotool("search --sync --onlyvisible --name Browse.for.the.installation.dir windowfocus --sync mousemove --window %1 500 300 click 1");
		if (dir == null) {
			xdotool("sleep 0.5 key Escape");
		} else {
			// The first "/" only opens the location entry; type takes the rest of a command line.
			xdotool("sleep 0.5 key slash sleep 0.7 type " + dir);
			xdotool("sleep 0.5 key Return");
		}
	}

	private static void xdotool(String args) throws Exception {
		Process p = new ProcessBuilder(("xdotool " + args).split(" ")).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(args + out, 0, p.waitFor());
	}

}
