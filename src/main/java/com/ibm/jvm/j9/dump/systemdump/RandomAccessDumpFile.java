package com.ibm.jvm.j9.dump.systemdump;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A dump read from a file. A zip (a dump and its metadata, as the VM's extractor packs them) is
 * unpacked once into a temporary folder, and the dump inside it is read, with its .xml beside it.
 */
public class RandomAccessDumpFile extends RandomAccessFile implements DumpFile {
	/**
	 * Each path asked for maps to the file to read, so a zip is unpacked once per process. Plain
	 * files and failed unpacks are remembered too.
	 */
	private static final HashMap unzipped = new HashMap();
	private final String dumpName;

	/** Recognises one dump format from the start of its file. */
	interface Check {
		boolean test(RandomAccessFile file) throws IOException;
	}

	public RandomAccessDumpFile(String path) throws FileNotFoundException {
		// Both calls give the same path. The second is answered from the map without unpacking
		// again.
		super(unzip(path), "r");
		dumpName = unzip(path);
	}

	public String getDumpName() {
		return dumpName;
	}

	/** The path of the dump in a zip, unpacked; the path itself when it is no zip. */
	static synchronized String unzip(String path) {
		// The map is shared by every dump and stat call, hence the synchronized method.
		if (unzipped.containsKey(path))
			return (String) unzipped.get(path);
		String dump = path;
		try (FileInputStream in = new FileInputStream(path)) {
			byte[] magic = new byte[4];
			// This is the zip local header signature "PK\3\4". A file shorter than 4 bytes is read
			// as it is.
			if (in.read(magic) == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4) {
				Path dir = Files.createTempDirectory("dumpview");
				// The folder is registered before its files. Deletion at exit runs in reverse
				// order, so the files go first.
				dir.toFile().deleteOnExit();
				try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
					for (ZipEntry e = zip.getNextEntry(); null != e; e = zip.getNextEntry()) {
						if (e.isDirectory()) continue;
						// Folder parts of entry names are dropped, so entries sharing a file name
						// overwrite each other.
						Path out = dir.resolve(new File(e.getName()).getName());
						Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
						out.toFile().deleteOnExit();
						// dump stays the very path object until it is set, so only the first entry
						// not ending in .xml becomes the dump.
						if (dump == path && !e.getName().endsWith(".xml"))
							dump = out.toString();
					}
				}
			}
		} catch (IOException e) {
			/* not a readable zip: read the file as it is */
		}
		unzipped.put(path, dump);
		return dump;
	}

	/** Dump.dumpStat's flags for one format, recognised by the check. */
	static int stat(String path, Check check) {
		File file = new File(path);
		// The flags build up: 0 when missing, FILE_EXISTS when unreadable, then FILE_READABLE,
		// then DUMP_SUPPORTED when the check passes.
		if (!file.exists())
			return 0;
		if (!file.canRead())
			return Dump.FILE_EXISTS;
		int ret = Dump.FILE_EXISTS | Dump.FILE_READABLE;
		try (RandomAccessFile raf = new RandomAccessFile(unzip(path), "r")) {
			// A check that throws, even a runtime exception, counts as not this format.
			if (check.test(raf))
				ret |= Dump.DUMP_SUPPORTED;
		} catch (IOException | RuntimeException e) {
			/* unreadable as this format */
		}
		return ret;
	}

	/** The module files that exist, as named or in the folder dumpFilePath. */
	static Vector existingFiles(Vector modules, String dumpFilePath) {
		Vector found = new Vector();
		for (int i = 0; i < modules.size(); i++) {
			File named = new File((String) modules.get(i));
			File beside = new File(dumpFilePath, named.getName());
			// A module found where it is named wins. The copy beside the dump is used only
			// otherwise, and each path is listed once.
			if (named.isFile() && !found.contains(named.getPath()))
				found.add(named.getPath());
			else if (null != dumpFilePath && beside.isFile() && !found.contains(beside.getPath()))
				found.add(beside.getPath());
		}
		return found;
	}
}
