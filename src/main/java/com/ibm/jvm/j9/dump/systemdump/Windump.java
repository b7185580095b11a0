/*
 * Builds the memory ranges and module list of a minidump in one pass over its stream directory in
 * the constructor, parsing each known stream type where its RVA points and passing over the rest;
 * getRawMemoryRanges and findDebugFiles hand out what was collected.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a Windows user-mode minidump ("MDMP", little-endian): memory from the memory list (5) and
 * the full-dump memory64 list (9), the module names (4) and the word size (system info, 7).
 */
public class Windump extends Dump {
	private final Vector ranges = new Vector();
	private final Vector modules = new Vector();

	public Windump(String path) throws FileNotFoundException {
		super(new RandomAccessDumpFile(path));
		setSystemType(TYPE_WINDOWS);
		setLittleEndian(true);
		try {
			// The header holds the stream count at offset 8 and the directory's RVA at 12; each
			// directory entry is 12 bytes of type, size and RVA.
			seek(8);
			int streams = readIntEx();
			long directory = readIntEx() & 0xffffffffL;
			for (int i = 0; i < streams; i++) {
				seek(directory + 12L * i);
				int type = readIntEx();
				readIntEx(); // DataSize
				long rva = readIntEx() & 0xffffffffL;
				seek(rva);
				if (type == 7) {
					int arch = readShortEx();
					set32Bit(arch == 0 || arch == 5);
				} else if (type == 5) {
					int count = readIntEx();
					for (int j = 0; j < count; j++) {
						seek(rva + 4 + 16L * j);
						long start = readLongEx();
						long size = readIntEx() & 0xffffffffL;
						// Each 16-byte descriptor is start, size, then RVA, so this second read is
						// the file offset.
						ranges.add(new MemoryRange(start, readIntEx() & 0xffffffffL, size, 0, 0));
					}
				} else if (type == 9) {
					// Memory64 ranges lie back to back from one base RVA: with base 0x1000 and
					// sizes 0x2000 and 0x800, the second range sits at file offset 0x3000.
					long count = readLongEx();
					long offset = readLongEx();
					for (long j = 0; j < count; j++) {
						long start = readLongEx();
						long size = readLongEx();
						ranges.add(new MemoryRange(start, offset, size, 0, 0));
						offset += size;
					}
				} else if (type == 4) {
					int count = readIntEx();
					for (int j = 0; j < count; j++) {
						// Module entries are 108 bytes with the name's RVA at offset 20; the name
						// there is a byte length followed by UTF-16LE text.
						seek(rva + 4 + 108L * j + 20);
						seek(readIntEx() & 0xffffffffL);
						byte[] name = new byte[readIntEx()];
						readFully(name);
						modules.add(new String(name, "UTF-16LE"));
					}
				}
			}
		} catch (IOException e) {
			System.err.println("Error reading minidump " + path + ": " + e.getMessage());
		}
	}

	protected MemoryRange[] getRawMemoryRanges() {
		return (MemoryRange[]) ranges.toArray(new MemoryRange[0]);
	}

	public static int dumpStat(String path) {
		// RandomAccessFile.readInt is big-endian, so this constant matches the bytes M, D, M, P in
		// file order.
		return RandomAccessDumpFile.stat(path, f -> f.readInt() == 0x4D444D50); // "MDMP"
	}

	public static Vector findDebugFiles(String dumpFilePath, Dump dump, boolean throwError) {
		return RandomAccessDumpFile.existingFiles(((Windump) dump).modules, dumpFilePath);
	}
}
