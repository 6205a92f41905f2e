import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * Build step: packs each jar under the first folder with Pack200 and gzip, as NAME.jar.pack.gz
 * at the same place under the second folder, where Uncompressor and DataUnpacker look for it.
 */
public class Pack200Jars {

	public static void main(String[] args) throws IOException {
		Path from = Paths.get(args[0]);
		Path to = Paths.get(args[1]);
		List<Path> jars;
		try (Stream<Path> files = Files.walk(from)) {
			jars = files.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()); //$NON-NLS-1$
		}
		for (Path jar : jars) {
			Path out = to.resolve(from.relativize(jar) + ".pack.gz"); //$NON-NLS-1$
			Files.createDirectories(out.getParent());
			try (JarFile in = new JarFile(jar.toFile()); OutputStream os = new GZIPOutputStream(Files.newOutputStream(out))) {
				Pack200.newPacker().pack(in, os);
			}
		}
	}

}
