/*
 * Collects the relative paths of installed files, one per line, in a growing text buffer.
 */
package hu.almera.installer;

public class DupLog {
	private StringBuffer	log	= null;
	private static final String		NL	= "\n";

	public DupLog() {
		log = new StringBuffer();
	}

	public String getLog() {
		return log.toString();
	}

	public void addLine(String line) {
		log.append(line);
		log.append(NL);
	}

}
