package com.ibm.jvm.j9.dump.systemdump;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a z/OS SVC dump copied as a binary file: fixed 4160-byte records, each a 64-byte prefix
 * and one 4 KiB page of storage. Big-endian.
 *
 * The positions in the prefix are NOT taken from a published map of the dump record (BLSRPRD /
 * BLSRDRPX), which could not be had here; they are this reader's own, and the stand-in in stubs/
 * writes them so:
 *   0  4  eye-catcher "DPAG" in EBCDIC (C4 D7 C1 C7)
 *   4  2  address-space id (ASID)
 *   6  1  flags: 0x80 the page belongs to 64-bit storage
 *   8  8  address of the page
 */
public class ZOSdump extends Dump {
	/**
	 * 4160 is a 64-byte prefix plus a 4096-byte page.
	 */
	private static final int RECORD = 4160;
	private static final int PREFIX = 64;
	private static final int EYECATCHER = 0xC4D7C1C7;
	private final Vector ranges = new Vector();

	public ZOSdump(String path) throws FileNotFoundException {
		super(new RandomAccessDumpFile(path));
		setSystemType(TYPE_ZOS);
		setLittleEndian(false);
		// The dump is 32-bit until some page carries the 64-bit flag; one such page makes it
		// 64-bit.
		set32Bit(true);
		Vector spaces = new Vector();
		try {
			// A trailing partial record shorter than 4160 bytes is never read.
			for (long rec = 0; rec + RECORD <= filesize; rec += RECORD) {
				seek(rec);
				// Records without the eye-catcher are skipped, not treated as errors.
				if (readIntEx() != EYECATCHER)
					continue;
				// The ASID is read unsigned, from 0 to 0xFFFF.
				int asid = readShortEx() & 0xffff;
				if ((readByte() & 0x80) != 0)
					set32Bit(false);
				// Byte 7 is skipped; the page address is the 8 bytes at offset 8.
				seek(rec + 8);
				ranges.add(new MemoryRange(readLongEx(), rec + PREFIX, RECORD - PREFIX, asid, 0));
				// Address spaces are named once each, in first-seen order. ASID 0x1F gives
				// ASID(X'001F').
				String name = "ASID(X'" + String.format("%04X", asid) + "')";
				if (!spaces.contains(name))
					spaces.add(name);
			}
		} catch (IOException e) {
			System.err.println("Error reading z/OS dump " + path + ": " + e.getMessage());
		}
		addressSpaces = new J9AddressSpace[spaces.size()];
		for (int i = 0; i < spaces.size(); i++)
			addressSpaces[i] = new J9AddressSpace((String) spaces.get(i));
	}

	protected MemoryRange[] getRawMemoryRanges() {
		return (MemoryRange[]) ranges.toArray(new MemoryRange[0]);
	}

	public static int dumpStat(String path) {
		// The length must be a positive multiple of 4160, and the first record must start with the
		// eye-catcher.
		return RandomAccessDumpFile.stat(path,
				f -> f.length() > 0 && f.length() % RECORD == 0 && f.readInt() == EYECATCHER);
	}
}
