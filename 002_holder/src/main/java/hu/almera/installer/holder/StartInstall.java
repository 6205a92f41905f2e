/*
 * Starts an OSGi framework from a jar unpacked at run time, then installs and starts the installer
 * bundle in it. main runs init, which creates the private temp directory and points the
 * configuration argument and LIBDIR at it. It then runs boot, which has Uncompressor unpack the
 * framework jar there and starts the framework through a class loader over that jar alone. All
 * framework calls use reflection, as its classes exist only in that loader. Platform values are
 * copied into OsInfo before the SWT fragment is picked.
 */
package hu.almera.installer.holder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;

@SuppressWarnings( { "unchecked" }) //$NON-NLS-1$
public class StartInstall {
	
    // Prefix of the temp directory name; init passes it to createTempDirectory, which adds a
    // random suffix.
    private static String tempfolder = ".hu.almera.installer"; //$NON-NLS-1$
    // Class name that getOSinfo matches against each service registered by the system bundle to
    // find the environment info.
    private static final String clazz = "org.eclipse.core.runtime.internal.adaptor.EclipseEnvironmentInfo"; //$NON-NLS-1$
    
	// Working directory: the framework configuration area and the target of every extracted or
	// copied jar. init replaces it with a fresh directory of its own.
	public static String temppath = System.getProperty("java.io.tmpdir") +  //$NON-NLS-1$
	File.separator +
	StartInstall.tempfolder;
	
	protected String adaptorClassName = "org.eclipse.osgi.baseadaptor.BaseAdaptor"; //$NON-NLS-1$
	protected String[] adaptorArgs = null;
	public static String LIBDIR;
	
	// Start arguments; init overwrites index 1, so -configuration must stay at 0 and the path at
	// 1.
	private static final String[] CFG = {
	"-configuration",  //$NON-NLS-1$
	temppath,
	};
	
	private static final String[] CFG_LINUX = {
	"-ws",  //$NON-NLS-1$
	"gtk",
	};
	
	// Name of both the resource saveInstaller copies out and the file boot installs from.
	public static final String INSTALLER_PLUGIN = "hu.almera.installer_0.0.1.jar"; //$NON-NLS-1$
	
	public static void main(String[] args) {

		try {
			StartInstall si = new StartInstall();
			si.init();
			si.boot();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

	}
	
	// Must run before boot: it sets LIBDIR and creates the temp directory that extraction writes
	// into. A new one each run, open to this user only, so nothing another user left is loaded.
	private void init() throws IOException, URISyntaxException {
		File f = Files.createTempDirectory(Paths.get(System.getProperty("java.io.tmpdir")), tempfolder).toFile(); //$NON-NLS-1$
		temppath = f.getPath();
		CFG[1] = temppath;
		LIBDIR = f.toURI().toURL().toString();
		
	}
	
	private void boot() throws IOException {
		Uncompressor uc = new Uncompressor();
		uc.init();
		URL[] cp = new URL[] { new File(temppath + 
				File.separator + 
				Uncompressor.osgi).toURI().toURL()	};
		// The loader sees only the extracted framework jar, so framework classes and the objects
		// they return are reached through reflection.
		URLClassLoader urlLoader = new URLClassLoader(cp);

			try {
				Class eclipseStarter = urlLoader.loadClass("org.eclipse.core.runtime.adaptor.EclipseStarter"); //$NON-NLS-1$
				Class[] args = new Class[]{ String[].class,     //$NON-NLS-1$
						Runnable.class};
				Method startup = eclipseStarter.getMethod("startup", args); //$NON-NLS-1$
				Object[] params;
				
				String[] startArgs;

				// On Linux the arguments become -configuration, the temp path, -ws, gtk; elsewhere
				// CFG is passed as is.
				if ( System.getProperty("os.name").toLowerCase().equals("linux") ) { //$NON-NLS-1$ //$NON-NLS-2$
					// On Linux the window system is passed explicitly
					startArgs = new String[CFG.length + CFG_LINUX.length];
					System.arraycopy(CFG, 0, startArgs, 0, CFG.length);
					System.arraycopy(CFG_LINUX, 0, 
							startArgs, CFG.length, CFG_LINUX.length);
				} else {
					startArgs = CFG;
				}		
			
				params = new Object[]{ startArgs, null };

				// Equinox 3.3 has no profile for newer Javas and would fall back to OSGi/Minimum
				System.setProperty("osgi.java.profile", "JavaSE-1.6.profile"); //$NON-NLS-1$ //$NON-NLS-2$
				// startup returns the system bundle context; its getBundle gives the system
				// bundle, whose registered services getOSinfo searches.
				Object ctx = startup.invoke(null, params);
				
				Method getbundle = ctx.getClass().getMethod("getBundle", (Class[])null); //$NON-NLS-1$
				Object bundle = getbundle.invoke(ctx, (Object[])null); 

				args = new Class[]{ String.class, InputStream.class };
			
				
				// Must come before getSWT and getSystem below, which read the values this stores
				// in OsInfo.
				this.getOSinfo(bundle, ctx, urlLoader);

				Method installFromStream = ctx.getClass().getMethod("installBundle", args); //$NON-NLS-1$

				// Each dependency is installed from an in-memory stream, with its first element as
				// the location, in the order of deps.
				for (String[] dep : Uncompressor.deps) {
					InputStream is = uc.loadDep(dep[1]);
					params = new Object[]{ dep[0], is };
					installFromStream.invoke(ctx, params);
				 }
				
				InputStream is = uc.getSWT();
				// For system gtk.linux.x86 this gives
				// org.eclipse.swt.gtk.linux.x86_3.3.0.v3346.jar as the install location.
				String realswt = Uncompressor.swtjar.replaceAll("#SYSTEM#", OsInfo.getSystem()); //$NON-NLS-1$
				
				params = new Object[]{ realswt, is };
				
				installFromStream.invoke(ctx, params);
				
				args = new Class[]{ String.class };
				Method installFromLocation = ctx.getClass().getMethod("installBundle", args); //$NON-NLS-1$
				
				// The installer bundle is installed by location, from the copy saveInstaller wrote
				// into the temp directory.
				params = new Object[]{LIBDIR + "/" + //$NON-NLS-1$
						INSTALLER_PLUGIN};
				Object installer = installFromLocation.invoke(ctx, params);
				// The outer jar is closed once all bundles are installed; the streams used were
				// in-memory copies, not reads from the jar.
				uc.close();

				Method start = installer.getClass().getMethod("start",  //$NON-NLS-1$
						(Class[])null);
				start.invoke(installer, (Object[])null);
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

	}

	// Calls getService on each service the system bundle registered and keeps the one whose class
	// is clazz. It copies that service's getOS, getWS and getOSArch results into OsInfo, and
	// throws NoClassDefFoundError if no service matches.
	private void getOSinfo(Object bundle, Object ctx, URLClassLoader urlLoader) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
		Class bundlecls = bundle.getClass();
		Class ctxcls = ctx.getClass();
		Method getrs = bundlecls.getMethod("getRegisteredServices", (Class[])null); //$NON-NLS-1$
		Object[] refs = (Object[]) getrs.invoke(bundle, (Object[])null);
		Object eeiobj = null;
		
		Class[] args = new Class[] {
				urlLoader.loadClass("org.osgi.framework.ServiceReference") //$NON-NLS-1$
		};
				
		Method getsrv = ctxcls.getMethod("getService", args); //$NON-NLS-1$
		
		for (Object ref : refs ) {
			
			Object srv = getsrv.invoke(ctx, ref);
			
			if ( srv.getClass().getName().equals(StartInstall.clazz)) {
				eeiobj = srv;
			}
		}

		if (eeiobj == null)
			throw new NoClassDefFoundError(clazz);
		
		Class eeiclass = eeiobj.getClass();
		
		Method eeios = eeiclass.getMethod("getOS", (Class[])null); //$NON-NLS-1$
	
		OsInfo.setOs((String)eeios.invoke(eeiobj, (Object[])null));

		Method eeiws = eeiclass.getMethod("getWS", (Class[])null); //$NON-NLS-1$
		OsInfo.setWs((String)eeiws.invoke(eeiobj, (Object[])null));
		
		Method eeiarch = eeiclass.getMethod("getOSArch", (Class[])null); //$NON-NLS-1$
		OsInfo.setArch((String)eeiarch.invoke(eeiobj, (Object[])null));

	}

}
