/*
 * Holds the os, ws and arch that StartInstall reads from the framework, and joins them into the
 * platform string that names the SWT fragment.
 */
package hu.almera.installer.holder;

public class OsInfo {

	private static String os;
	private static String ws;
	private static String arch;
	private static String system = null;
	
	public static String getOs() {
		return os;
	}
	public static void setOs(String os) {
		OsInfo.os = os;
	}
	public static String getWs() {
		return ws;
	}
	public static void setWs(String ws) {
		OsInfo.ws = ws;
	}
	public static String getArch() {
		return arch;
	}
	public static void setArch(String arch) {
		OsInfo.arch = arch;
	}
	
	/**
	 * Cached on first call, so later setters change nothing; os and ws must be set first. Example:
	 * linux, motif, x86 gives gtk.linux.x86.
	 */
	public static String getSystem() {
		if ( system == null ) {
			if ( getOs().equals("linux") && ! getWs().equals("gtk") )
				setWs("gtk");
			if ( getOs().equals("macosx") )
				setArch("");
			
			system = getWs() + 
				"." +
				getOs() +
				( ( getArch() == null || getArch().length()<1 ) ? "" : ("." + getArch() ) );
		}
		return system;
	}
	
	
}
