/*
 * Reads an ELF core. The identification bytes at the file's start set the word size and byte
 * order, which every later readPtr and *Ex read depends on. Program headers are then walked:
 * loadable segments with bytes in the file become ranges with executable and read-only flags, and
 * note segments are scanned afterwards for NT_FILE entries, whose names form the module list that
 * findDebugFiles checks. dumpStat tests the magic and e_type without building a dump.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a Linux ELF core file (ET_CORE): 32- or 64-bit, either byte order. Each PT_LOAD segment
 * with bytes in the file is a memory range; the NT_FILE note names the mapped files.
 */
public class Elfdump extends Dump {
	private static final int PT_LOAD = 1;
	private static final int PT_NOTE = 4;
	private static final int NT_FILE = 0x46494C45;
	private final Vector ranges = new Vector();
	private final Vector modules = new Vector();

	public Elfdump(String path) throws FileNotFoundException {
		super(new RandomAccessDumpFile(path));
		setSystemType(TYPE_LINUX);
		try {
			seek(4);
			// EI_CLASS at byte 4 (1 means 32-bit) and EI_DATA at byte 5 (1 means little-endian)
			// must be set before any word-sized or swapped read.
			set32Bit(readByte() == 1);
			setLittleEndian(readByte() == 1);
			// e_phoff sits at 28 in ELF32 and at 32 in ELF64; e_phentsize sits at 42 or 54,
			// followed directly by e_phnum.
			seek(is32bit() ? 28 : 32);
			long phoff = readPtr();
			seek(is32bit() ? 42 : 54);
			int phentsize = readShortEx() & 0xffff;
			int phnum = readShortEx() & 0xffff;
			if (phnum == 0xffff) { // PN_XNUM: the count is sh_info of section header 0
				seek(is32bit() ? 32 : 40);
				// e_shoff sits at 32 or 40, and sh_info lies 28 or 44 bytes into section header 0.
				seek(readPtr() + (is32bit() ? 28 : 44));
				phnum = readIntEx();
			}
			Vector notes = new Vector();
			for (int i = 0; i < phnum; i++) {
				// The long cast keeps a large index times entry size from overflowing int.
				seek(phoff + (long) i * phentsize);
				int type = readIntEx();
				int flags = 0;
				// In ELF64 p_flags follows p_type, but in ELF32 it comes after p_memsz, so it is
				// read in one of two places.
				if (!is32bit())
					flags = readIntEx();
				long offset = readPtr();
				long vaddr = readPtr();
				readPtr(); // p_paddr
				long filesz = readPtr();
				readPtr(); // p_memsz
				if (is32bit())
					flags = readIntEx();
				// PF_X (1) sets the executable flag, and a missing PF_W (2) sets read-only; for
				// example, flags 5 gives an executable, read-only range.
				if (type == PT_LOAD && filesz > 0)
					ranges.add(new MemoryRange(vaddr, offset, filesz, 0,
							((flags & 1) != 0 ? IS_EXECUTEABLE_FLAG : 0) | ((flags & 2) == 0 ? IS_READONLY_FLAG : 0)));
				else if (type == PT_NOTE)
					notes.add(new long[] { offset, filesz });
			}
			// Notes are read after the header loop because readNotes moves the file position.
			for (int i = 0; i < notes.size(); i++)
				readNotes(((long[]) notes.get(i))[0], ((long[]) notes.get(i))[1]);
		} catch (IOException e) {
			System.err.println("Error reading ELF core " + path + ": " + e.getMessage());
		}
	}

	private void readNotes(long offset, long length) throws IOException {
		long end = offset + length;
		while (offset + 12 <= end) {
			seek(offset);
			int namesz = readIntEx();
			int descsz = readIntEx();
			int type = readIntEx();
			// The name is padded to 4 bytes: namesz 5 rounds to 8, so the descriptor starts at
			// offset+20.
			long desc = offset + 12 + ((namesz + 3) & ~3);
			if (type == NT_FILE) {
				seek(desc);
				long count = readPtr();
				// The NT_FILE descriptor holds a count and a page size, then a start, end and
				// offset word for each file, then the names; with 32-bit words and count 2, the
				// names start at desc+32.
				seek(desc + (2 + 3 * count) * (is32bit() ? 4 : 8));
				for (long i = 0; i < count; i++) {
					String name = readString();
					// Repeated names are dropped, keeping the order first seen.
					if (!modules.contains(name))
						modules.add(name);
				}
			}
			// The descriptor is also padded to 4 bytes before the next note.
			offset = desc + ((descsz + 3) & ~3);
		}
	}

	protected MemoryRange[] getRawMemoryRanges() {
		return (MemoryRange[]) ranges.toArray(new MemoryRange[0]);
	}

	public static int dumpStat(String path) {
		return RandomAccessDumpFile.stat(path, f -> {
			if (f.readInt() != 0x7F454C46)
				return false;
			f.seek(5);
			boolean little = f.readByte() == 1;
			f.seek(16);
			short type = f.readShort();
			// e_type is read big-endian and swapped back for a little-endian file.
			return (little ? Short.reverseBytes(type) : type) == 4; // ET_CORE
		});
	}

	public static Vector findDebugFiles(String dumpFilePath, Dump dump, boolean throwError) {
		return RandomAccessDumpFile.existingFiles(((Elfdump) dump).modules, dumpFilePath);
	}
}
