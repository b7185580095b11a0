package com.ibm.jvm.j9.dump.systemdump;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Reads an AIX core file in the core_dumpx / core_dumpxx form (big-endian, c_entries 0). Its
 * ranges are the user stack, the user data, the anonymous maps (vm_infox) and the shared memory
 * segments (segregion); the loader region names the modules. No header field tells a 64-bit
 * process, so the dump is taken as 64-bit when any range lies above 4 GB.
 */
public class Aixdump extends Dump {
	private final Vector ranges = new Vector();
	private final Vector modules = new Vector();

	public Aixdump(String path) throws FileNotFoundException {
		super(new RandomAccessDumpFile(path));
		setSystemType(TYPE_AIX);
		setLittleEndian(false);
		try {
			// Header words, per the field names below: at 16 the loader offset and size, at 48 the
			// segment count and table offset and then six stack/data words, at 128 the vm region
			// count and table offset.
			seek(16);
			long loader = readLongEx();
			long loaderSize = readLongEx();
			seek(48);
			long segs = readLongEx();
			long segregion = readLongEx();
			long[] h = new long[6]; // c_stack, c_stackorg, c_size, c_data, c_dataorg, c_datasize
			for (int i = 0; i < h.length; i++)
				h[i] = readLongEx();
			seek(128);
			long vmregions = readLongEx();
			long vmm = readLongEx();
			// Address c_stackorg, file offset c_stack, size c_size. Next comes the data range in
			// the same pattern.
			addRange(h[1], h[0], h[2], 0);
			addRange(h[4], h[3], h[5], 0);
			for (long i = 0; i < vmregions; i++) {
				// 24-byte entries read as address, size, file offset. The argument order differs
				// from the read order, hence the locals.
				seek(vmm + 24 * i);
				long addr = readLongEx();
				long size = readLongEx();
				addRange(addr, readLongEx(), size, 0);
			}
			for (long i = 0; i < segs; i++) {
				// 32-byte entries whose first three words are address, size and file offset.
				seek(segregion + 32 * i);
				long addr = readLongEx();
				long size = readLongEx();
				addRange(addr, readLongEx(), size, IS_SHARED_FLAG);
			}
			// Bitness must be decided before the loader walk, because the name offset depends on
			// it. A range ending at 0x100001000 makes the dump 64-bit; one ending exactly at
			// 0x100000000 does not.
			set32Bit(true);
			for (int i = 0; i < ranges.size(); i++)
				if (Long.compareUnsigned(((MemoryRange) ranges.get(i)).getVaddr() + ((MemoryRange) ranges.get(i)).getSize(), 0x100000000L) > 0)
					set32Bit(false);
			// Entries are chained by the relative offset in their first int; 0 ends the chain.
			for (long entry = loader; loaderSize > 0 && entry < loader + loaderSize;) {
				seek(entry);
				int next = readIntEx();
				seek(entry + (is32bit() ? 24 : 48));
				String name = readString();
				if (name.length() > 0)
					modules.add(name);
				if (next == 0)
					break;
				entry += next;
			}
		} catch (IOException e) {
			// The dump keeps whatever ranges and modules were read before the failure.
			System.err.println("Error reading AIX core " + path + ": " + e.getMessage());
		}
	}

	private void addRange(long addr, long offset, long size, int flags) {
		// Ranges of zero or negative size are dropped.
		if (size > 0)
			ranges.add(new MemoryRange(addr, offset, size, 0, flags));
	}

	protected MemoryRange[] getRawMemoryRanges() {
		return (MemoryRange[]) ranges.toArray(new MemoryRange[0]);
	}

	public static int dumpStat(String path) {
		return RandomAccessDumpFile.stat(path, f -> {
			long length = f.length();
			// 216 is the least length this check accepts; shorter files are rejected before any
			// seek.
			if (length < 216)
				return false;
			f.seek(1);
			int flag = f.readByte();
			if (f.readShort() != 0 || (flag & 0x02) == 0)
				return false;
			// Each header offset must lie within the file; the loader offset is checked together
			// with its size.
			return within(f, 16, 24, length) && within(f, 40, -1, length) && within(f, 56, -1, length)
					&& within(f, 64, -1, length) && within(f, 88, -1, length) && within(f, 136, -1, length);
		});
	}

	/** Whether the offset at 'at' (plus the size at 'sizeAt', if any) lies within the file. */
	private static boolean within(RandomAccessFile f, long at, long sizeAt, long length) throws IOException {
		f.seek(at);
		long end = f.readLong();
		if (sizeAt >= 0) {
			f.seek(sizeAt);
			end += f.readLong();
		}
		// A negative end, from a negative offset or from overflow, is rejected.
		return end >= 0 && end <= length;
	}

	public static Vector findDebugFiles(String dumpFilePath, Dump dump, boolean throwError) {
		return RandomAccessDumpFile.existingFiles(((Aixdump) dump).modules, dumpFilePath);
	}
}
