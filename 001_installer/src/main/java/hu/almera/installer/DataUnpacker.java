/*
 * Extracts an installation from a data archive into a target directory. install finds the archive
 * through a class loaded by name, fills the placeholder values, and unpack walks the zip entries
 * that lie under the shared or the OS-specific data folder. Pack200 entries are expanded into
 * jars, other files are copied, and a fixed list of config files then has #KEY# placeholders
 * replaced with paths for this install. Every written file is logged through the Activator's
 * DupLog service, and the overall result is kept for isFinished.
 */
package hu.almera.installer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.internal.adaptor.EclipseEnvironmentInfo;

public class DataUnpacker {

	private final static String					EDIR		= "eclipse";
	private final static String					BASEPATH	= "_data_/" + EDIR + "/";
	/**
	 * Not final: install replaces #OS# in place, so after the first call the path keeps the first
	 * OS name, e.g. _data_/eclipse_win32/.
	 */
	private static String						OSPATH		= "_data_/" + EDIR + "_#OS#/";
	private final static String					PACKGZ		= ".pack.gz";
	private final static String					UCCLAZZ		= "hu.almera.installer.holder.Uncompressor";
	/**
	 * initReplace fills these placeholders from the running platform; #DATE# is set only for win32
	 * and linux and stays unreplaced otherwise.
	 */
	private final static String					LAUNCH		= "org.eclipse.equinox.launcher.#OS#.#WS#.#ARCH#_1.0.0.v#DATE#";
	private final static String[]				LAUNCHDATE	= {	"20070523",
																"20070606"};
	private static final String[]				replacefiles	= {	"eclipse.ini",
																"configuration/config.ini",
																"configuration/org.eclipse.equinox.prov.core/agentdata/profileRegistry.xml",
																"configuration/org.eclipse.equinox.simpleconfigurator/bundles.txt"};
	/**
	 * Each key appears in patched files as #KEY#; initReplace must store a value for all three
	 * before replaceData runs.
	 */
	private String[]			replacekeys		= new String[] {	"INSTALLDIR_XML",
																	"INSTALLDIR_ESC",
																	"LAUNCHERDIR"};
	private HashMap<String, String>	replacedata;
	/**
	 * Set only by install, from unpack's result; it stays false when the archive is not found or
	 * unpacking fails.
	 */
	private boolean				finished	= false;

	@SuppressWarnings("unchecked")
	public void install(String todir) {
		initReplace(todir);

		System.out.println("start");
		Object jarfileobj = null;
		try {
			// Any reflection failure is printed and leaves jarfileobj null, so nothing is unpacked
			// and finished stays false.
			Class c = ClassLoader.getSystemClassLoader().loadClass(UCCLAZZ);
			Constructor ucc = c.getConstructor();
			Object uc = ucc.newInstance(null);
			Method getjarfile = c.getMethod("getJarFile", null);
			jarfileobj = getjarfile.invoke(uc, null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		String os = EclipseEnvironmentInfo.getDefault().getOS();
		OSPATH = OSPATH.replaceFirst("#OS#", os);

		if (null != jarfileobj && jarfileobj instanceof File) {
			initReplace(todir);
			System.out.println("data file => " + jarfileobj.toString());
			System.out.println("dir => " + todir);
			finished = unpack((File) jarfileobj, todir);
		}
	}

	/**
	 * For todir C:\inst this stores C:/inst for INSTALLDIR_XML and C\:/inst for INSTALLDIR_ESC; on
	 * win32 with win32 windowing and x86, LAUNCHERDIR becomes
	 * org.eclipse.equinox.launcher.win32.win32.x86_1.0.0.v20070523.
	 */
	private void initReplace(String todir) {
		replacedata = new HashMap<String, String>();
		String xmldir = todir.replace('\\', '/');
		String escdir = xmldir.replace(":", "\\:");
		replacedata.put(replacekeys[0], xmldir);
		replacedata.put(replacekeys[1], escdir);
		EclipseEnvironmentInfo ei = EclipseEnvironmentInfo.getDefault();
		String ld = LAUNCH.replaceFirst("#OS#", ei.getOS());
		ld = ld.replaceFirst("#WS#", ei.getWS());

		ld = ld.replaceFirst("#ARCH#", ei.getOSArch());
		if (ei.getOS().equals("win32")) {
			ld = ld.replaceFirst("#DATE#", LAUNCHDATE[0]);
		} else if (ei.getOS().equals("linux")) {
			ld = ld.replaceFirst("#DATE#", LAUNCHDATE[1]);
		}

		replacedata.put(replacekeys[2], ld);
	}

	private boolean unpack(File jarfile, String todir) {
		File targetdir = new File(todir);
		if (!targetdir.exists()) {
			targetdir.mkdirs();
		}
		try (ZipFile jf = new ZipFile(jarfile)) {
			Enumeration<? extends ZipEntry> e = jf.entries();
			while (e.hasMoreElements()) {
				ZipEntry je = e.nextElement();
				String jename = je.getName();
				// The folder prefix is stripped, so shared and OS-specific entries land in the
				// same tree, e.g. _data_/eclipse/plugins/a.jar.pack.gz becomes
				// plugins/a.jar.pack.gz.
				if (jename.startsWith(BASEPATH) || jename.startsWith(OSPATH)) {
					String prefix = jename.startsWith(BASEPATH) ? BASEPATH : OSPATH;
					String subpath = jename.replaceFirst(Pattern.quote(prefix), "");

					if (je.isDirectory()) {
						File subdir = new File(todir + File.separator + subpath);
						if (!subdir.exists()) {
							subdir.mkdirs();
						}
					} else {
						// Only plain files are checked against replacefiles, by exact relative
						// path with forward slashes.
						if (subpath.endsWith(PACKGZ)) {
							unpackfile(todir, subpath, jf.getInputStream(je));
						} else {
							writefile(todir, subpath, jf.getInputStream(je), je.getSize());

							for (String rfile : replacefiles) {
								if (subpath.equals(rfile)) {
									replaceData(todir + File.separator + subpath);
									break;
								}
							}
						}
					}
				}
			}
			return true;
		} catch (IOException e) {
			// Any unread entry, unwritten or unpatched file ends the install as failed.
			e.printStackTrace();
		}
		return false;
	}

	private void replaceData(String file) throws IOException {
		String data = readFileAsString(file);
		for (String key : replacekeys) {
			// quoteReplacement keeps backslashes and dollar signs in the paths literal; every
			// occurrence of each key is replaced.
			data = data.replaceAll("#" + key + "#", Matcher.quoteReplacement(replacedata.get(key)));
		}
		writeFileFromString(data, file);
	}

	private static void writeFileFromString(String data, String filePath) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));
		writer.write(data);
		writer.flush();
		writer.close();
	}

	private static String readFileAsString(String filePath) throws IOException {
		StringBuilder fileData = new StringBuilder();
		// FileReader and FileWriter use the platform default charset for both the read and the
		// rewrite.
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
			buf = new char[1024];
		}
		reader.close();
		return fileData.toString();
	}

	private void writefile(String todir, String filename, InputStream is, long filesize) throws IOException {
		checkFilePath(todir, filename);
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(is);
			bos = new BufferedOutputStream(new FileOutputStream(todir + File.separator + filename));
			// The buffer is sized from the entry's recorded size; reading stops at that many bytes
			// or at end of stream, and each chunk is written as soon as it is read.
			byte b[] = new byte[(int) filesize];

			int rb = 0;
			int chunk = 0;
			while (((int) filesize - rb) > 0) {
				chunk = bis.read(b, rb, (int) filesize - rb);
				if (chunk == -1) {
					break;
				}
				rb += chunk;
				bos.write(b, rb - chunk, chunk);
			}
			bos.flush();
			bos.close();
			bis.close();
			System.out.println(">>" + filename);
			// The relative path goes to the shared DupLog only after the file was fully written.
			Activator.getDefault().addLog(filename);
		} finally {
			// Closing again here covers the path where an exception skipped the closes above;
			// errors while closing are ignored.
			try {
				if (bos != null) {
					bos.flush();
					bos.close();
					bos = null;
				}
				if (bis != null) {
					bis.close();
					bis = null;
				}
			} catch (IOException e) {
			}
		}
	}

	// test if sub directories needed and create them
	private void checkFilePath(String todir, String filename) {
		// Only forward slashes split the path, as zip entry names use them; e.g. plugins/a.jar
		// creates todir/plugins.
		int lidx = filename.lastIndexOf("/");
		if (lidx >= 0) {
			String subpath = filename.substring(0, lidx);
			File subdir = new File(todir + File.separator + subpath);
			if (!subdir.exists()) {
				subdir.mkdirs();
			}
		}
	}

	private void unpackfile(String todir, String filename, InputStream is) throws IOException {
		// Strips the first .pack.gz, so plugins/a.jar.pack.gz is written as plugins/a.jar.
		String realfilename = filename.replaceFirst(Pattern.quote(PACKGZ), "");
		checkFilePath(todir, realfilename);
		BufferedOutputStream bos = null;
		Pack200.Unpacker up = Pack200.newUnpacker();
		JarOutputStream jos;
		GZIPInputStream gis;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(todir + File.separator + realfilename));
			gis = new GZIPInputStream(is);
			jos = new JarOutputStream(bos);
			// The entry stream is gunzipped and Pack200-unpacked straight into a jar file in the
			// target tree.
			up.unpack(gis, jos);
			jos.flush();
			bos.flush();
			// dispose
			is.close();
			jos.close();
			bos.close();
			jos = null;
			is = null;
			up = null;
			bos = null;
			System.out.println(">>" + realfilename);
			Activator.getDefault().addLog(realfilename);
		} finally {
			// Still set only when an error came before the dispose above.
			try {
				if (bos != null) {
					bos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
			bos = null;
			jos = null;
			is = null;
			up = null;
		}
	}

	/**
	 * True only after install unpacked every matching entry without an IOException.
	 */
	public synchronized boolean isFinished() {
		return finished;
	}

}
