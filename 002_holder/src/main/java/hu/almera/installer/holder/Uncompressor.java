/*
 * Finds the jar this code runs from and serves the Pack200-compressed bundles stored inside it.
 * init first copies the installer plugin into StartInstall.temppath, then locates the outer jar.
 * Next it records the entries under _data_/eclipse/plugins/ that match the framework jar or a deps
 * entry, and unpacks the framework jar to disk. loadDep and getSWT later return other bundles as
 * in-memory jars, all read through the shared JarFile jf, which close releases. StartInstall.init
 * must have set temppath before init runs.
 */
package hu.almera.installer.holder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Uncompressor {
        
    /**
     * Resource path of StartInstall's class file, used to locate the jar that contains it.
     */
    private static final String SICLAZZ = "/hu/almera/installer/holder/StartInstall.class"; //$NON-NLS-1$
    private static final String EDIR = "eclipse"; //$NON-NLS-1$
    private static final String BASEPATH = "_data_/" + EDIR + "/"; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * #OS# is replaced by the os value, so linux gives _data_/eclipse_linux/, the folder for
     * platform-specific plugins.
     */
    private static String OSPATH = "_data_/" + EDIR + "_#OS#/"; //$NON-NLS-1$ //$NON-NLS-2$
    private static final String jarsep = "!"; //$NON-NLS-1$
    
    public static final String osgi =
    "org.eclipse.osgi_3.3.0.v20070530.jar";  //$NON-NLS-1$
    
    public static final String swtjar = "org.eclipse.swt.#SYSTEM#_3.3.0.v3346.jar"; //$NON-NLS-1$
    
    /**
     * Pairs of bundle location and packed jar file name; loadDep is keyed by the second element.
     */
    public static final String deps[][] = { 
		{"org.eclipse.swt", "org.eclipse.swt_3.3.0.v3346.jar"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"org.eclipse.core.commands", 
			"org.eclipse.core.commands_3.3.0.I20070605-0010.jar"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"org.eclipse.equinox.common", 
			"org.eclipse.equinox.common_3.3.0.v20070426.jar"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"org.eclipse.core.jobs", 
			"org.eclipse.core.jobs_3.3.0.v20070423.jar"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"org.eclipse.jface", 
			"org.eclipse.jface_3.3.0.I20070606-0010.jar"} //$NON-NLS-1$ //$NON-NLS-2$
    	};
    
    /**
     * Maps a jar file name to its packed entry; created on the first entry found under the plugins
     * folder.
     */
    private HashMap<String, JarEntry> jardeps;
    private static final String packgz = ".pack.gz"; //$NON-NLS-1$
    
    /**
     * Static, so every instance shares it; init sets it only when the located path is a regular
     * file.
     */
    private static File jarfile = null;
    private JarFile jf;
	
    /**
     * Runs init on its own, writing into the default StartInstall.temppath, since
     * StartInstall.init does not run here.
     */
    public static void main(String[] args) {
        
    	try {
            new Uncompressor().init();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    
    public File getJarFile() {
        return jarfile;
    }
        
    public InputStream getSWT() {
        
        // With os linux and system gtk.linux.x86, the entry sought is
        // _data_/eclipse_linux/plugins/org.eclipse.swt.gtk.linux.x86_3.3.0.v3346.jar.pack.gz.
        String realswt = swtjar.replace("#SYSTEM#", OsInfo.getSystem()); //$NON-NLS-1$
        String ospath = OSPATH.replace("#OS#", OsInfo.getOs());  //$NON-NLS-1$

        InputStream is = null;
        
        try {
            // Reopens the outer jar into jf, which close later closes; returns null if no entry
            // matches or any error occurs.
            jf = new JarFile(jarfile);
            
            Enumeration<JarEntry> e = jf.entries();

            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                String jename = je.getName();
                            
                if ( jename.equals(new StringBuilder(ospath).append("plugins/").append(realswt).append(packgz).toString())) //$NON-NLS-1$
                {
                    is = unpackfile(je);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            
        }
        
        return is;
    }

    public void init() throws IOException {

    	// Runs before jarfile is located, because it reads the installer from the class path
    	// rather than from jarfile.
    	saveInstaller();
    	
        int depcount = 0;
        
        try {			
	    	URL resourceUrl = this.getClass().getResource(SICLAZZ);
	        // A URL like jar:file:/x/a%20b.jar!/hu/.../StartInstall.class gives file:/x/a%20b.jar!/hu/...;
	        // decoding and stripping "!" plus the class path leaves /x/a b.jar. jarfile stays null
	        // unless that is a regular file.
	        URL fileUrl = new URL(resourceUrl.getFile());
	        String fp = fileUrl.toURI().getPath().replaceFirst(Pattern.quote(jarsep + SICLAZZ), ""); //$NON-NLS-1$
	        File f = new File(fp);
	        if ( f.isFile() )
				jarfile = f;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
        
        try {
            jf = new JarFile(jarfile);
            
            Enumeration<JarEntry> e = jf.entries();

            // Stops after deps.length + 1 = 6 matches (the five deps plus the framework jar) or at
            // the end of the entries.
            while (e.hasMoreElements() && depcount != Uncompressor.deps.length + 1 ) {
                JarEntry je = e.nextElement();
                String jename = je.getName();
                
                if (jename.startsWith(BASEPATH + "plugins/")) { //$NON-NLS-1$
                    
                    if ( jardeps == null)
                        jardeps = new HashMap<String, JarEntry>();
                    
                    // The framework jar is keyed by its own name and checked before the deps
                    // names.
                    if ( jename.equals(new StringBuilder(BASEPATH + "plugins/").append(osgi).append(packgz).toString())) {
                        jardeps.put(osgi, je);
                        ++depcount;
                    } else 
                    for (String[] dep : deps) {
                        if ( jename.equals(new StringBuilder(BASEPATH + "plugins/").append(dep[1]).append(packgz).toString())) {
                            jardeps.put(dep[1], je);
                            ++depcount;
                        }
                    }
                }
            }
                        
        } catch (IOException e) {
			e.printStackTrace();
		}
        
        // Needs the framework entry recorded above; the unpacked jar lands in temppath under the
        // name osgi, which boot puts on its class path.
        extractOSGi();
    }
    
    /**
     * Copies the installer plugin resource byte by byte into the temp directory, where boot later
     * installs it by location.
     */
    private void saveInstaller() {
    	try {
			InputStream is = getClass().getResourceAsStream("/_data_/plugins/" + //$NON-NLS-1$
					StartInstall.INSTALLER_PLUGIN);
			FileOutputStream os = new FileOutputStream(StartInstall.temppath +
					File.separator + 
					StartInstall.INSTALLER_PLUGIN);
			int b = 0;
			while ((b = is.read() ) != -1 ) {
				os.write(b);
			}
			os.flush();
			is.close();
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * name is a jar file name, the second element of a deps pair; returns null when init did not
     * record it or unpacking fails.
     */
    public InputStream loadDep(String name) {
                
        InputStream is = null;
        
        try {
            if (jardeps.containsKey(name)) {
                JarEntry ze = jardeps.get(name);
                is = unpackfile(ze);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            
        }
        
        return is;
    }
        
    private void extractOSGi() throws IOException {
        
        JarEntry je = jardeps.get(osgi);
        unpackfile(je, osgi);

    }
    
    public void close() {
    	try {
			jf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Gunzips the entry, expands it with Pack200 and writes the rebuilt jar to temppath under
     * file, printing the entry name first.
     */
    private void unpackfile ( JarEntry entry, String file) throws IOException {
                
        System.out.println(entry.toString());
        
        InputStream bis = jf.getInputStream(entry);
        GZIPInputStream gis = new GZIPInputStream(bis);
        
        JarOutputStream os = new JarOutputStream(
            new FileOutputStream(StartInstall.temppath +  
				File.separator + 
				file));

        Pack200.Unpacker unpacker = Pack200.newUnpacker();
        unpacker.unpack(gis, os);
        
        os.flush();
    
        bis.close();
        os.close();
    }
    
    /**
     * Same expansion as above but into memory, so the returned stream does not depend on jf
     * staying open; the whole jar is held as one byte array.
     */
    private InputStream unpackfile ( JarEntry entry ) throws IOException {
        InputStream bis = jf.getInputStream(entry);
        GZIPInputStream gis = new GZIPInputStream(bis);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        JarOutputStream os = new JarOutputStream(baos);

        Pack200.Unpacker unpacker = Pack200.newUnpacker();
        unpacker.unpack(gis, os);
        
        os.flush();
    
        bis.close();
        os.close();
        
        return new ByteArrayInputStream(baos.toByteArray());
    }

}
