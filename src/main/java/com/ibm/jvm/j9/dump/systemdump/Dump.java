package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * Base for system dump readers. File I/O goes to the wrapped DumpFile, and virtual addresses are
 * mapped to file offsets through memory ranges sorted by address.
 */
public abstract class Dump implements DumpFile {
	protected boolean bIs32Bit = true;
	/**
	 * Static, so every Dump instance shares one system type; the last value set wins.
	 */
	protected static int systemType;
	protected String dumpName;
	/**
	 * Static like systemType: setLittleEndian on one dump changes pointer decoding for all open
	 * dumps.
	 */
	protected static boolean bIsLittleEndian;

	private String stamp;
	protected String processorType;
	protected String processorSubType;
	private String version;
	protected String systemSubType;
	private String arch;
	protected String size;
	private String uuid;
	protected long dumpTime;
	private long memory;
	private long environ;
	protected int processorCount;
	protected J9AddressSpace[] addressSpaces;
	protected int currentAS = 0;
	protected J9Jvm currentJvm;
	private String shortVersion;
	private int intVersion;
	private Properties envVars;

	private final DumpFile delegate;

	protected int prevMemRange = -1;
	protected long pmrStartAddr = 0;
	protected long pmrSize = 0;

	protected MemoryRange[] sortedMemoryRanges;
	protected PageCache memoryPages;
	protected long filesize;

	public static final int IS_EXECUTEABLE_FLAG = 1;
	public static final int IS_READONLY_FLAG = 2;
	public static final int IS_SHARED_FLAG = 4;

	protected void initialize() {
		try {
			// If length() fails, filesize stays 0, and every later seek past offset 0 reports no
			// bytes available.
			filesize = length();
		} catch (IOException e) {
		}
		// The instanceof test works inside the constructor because the runtime class is already
		// the concrete subclass.
		if (this instanceof Windump) {
			/* windows dumps use a cache of more, smaller pages */
			memoryPages = new PageCache(8, 256 * 1024, 0.5, 0.1);
		} else {
			memoryPages = new PageCache();
		}
	}

	protected Dump(DumpFile delegate) throws FileNotFoundException {
		this.delegate = delegate;
		initialize();
	}

	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_WINDOWS = 1;
	public static final int TYPE_LINUX = 2;
	public static final int TYPE_ZOS = 3;
	public static final int TYPE_AIX = 4;

	private static final String[] types = { "unknown", "windows", "linux",
			"zOS", "AIX" };

	private static final String[][] subTypes = {
			{ "unknown" },
			{ "Windows unknown", "Windows XP", "Windows 2000", "Windows ME",
					"Windows NT", "Windows 95", "Windows 98" },
			{ "Linux ia32", "ZOS64", "ZOS32" }, { "AIX51", "AIX52" } };

	public final String getSystemTypeAsString(int type) {
		// type must be 0 to 4 (TYPE_UNKNOWN to TYPE_AIX); any other value throws
		// ArrayIndexOutOfBoundsException.
		return types[type];
	}

	/* utility method for subclasses to address arithmetic */
	protected static int compareAddress(long a1, long a2) {
		// Compares the two longs as unsigned addresses, so high addresses with the top bit set
		// sort above low ones.
		int ret;
		if (a1 == a2) {
			ret = 0;
		} else if (a1 >= 0 && a2 >= 0 || a1 < 0 && a2 < 0) { // same sign
			ret = a1 < a2 ? -1 : 1;
		} else {
			// Signs differ, so the negative value is the larger unsigned address. Example: a1 = -1
			// (0xFFFFFFFFFFFFFFFF), a2 = 1 gives 1.
			ret = a1 < a2 ? 1 : -1; // different signs
		}
		return ret;
	}

	/**
	 * Override this method to get from your implementation the list of raw
	 * memory ranges
	 * 
	 * @return the raw memory ranges
	 */
	protected abstract MemoryRange[] getRawMemoryRanges();

	protected void refreshMemoryRanges() {
		// Clears the sorted copy so the next getMemoryRanges call fetches and sorts the raw ranges
		// again.
		sortedMemoryRanges = null;
		prevMemRange = -1; // the cached index belongs to the old array
	}

	/**
	 * Get the sorted list of memory ranges
	 * 
	 * @return an array of the sorted memory ranges sorted by address
	 * @see #getRawMemoryRanges()
	 */
	public MemoryRange[] getMemoryRanges() {
		// Built lazily once, then reused until refreshMemoryRanges. A null from the subclass
		// becomes an empty array, so lookups then return -1 and the warning prints only once.
		if (sortedMemoryRanges == null) {
			sortedMemoryRanges = getRawMemoryRanges();
			if (null == sortedMemoryRanges) {
				System.err
						.println("No raw memory ranges found in core.  The core is likely truncated or otherwise incomplete.");
				sortedMemoryRanges = new MemoryRange[0];
			} else {
				// Sorts the returned array in place using MemoryRange's natural order, which the
				// binary search below relies on.
				Arrays.sort(sortedMemoryRanges);
			}
		}
		return sortedMemoryRanges;
	}

	/**
	 * Get a byte[] of the memory at an address, served through the page cache
	 * when one is available.
	 * 
	 * @param address
	 *            the address of the memory
	 * @param length
	 *            the number of bytes requested
	 * @return the bytes of the memory, trimmed if the location only has /length
	 *         bytes available
	 * @see #getRawMemoryBytes(long, int)
	 */
	public byte[] getMemoryBytes(long address, int length) {
		int rangeIndex = findWhichMemoryRange(address);
		if (rangeIndex < 0)
			return null;
		byte[] bytes = null;
		PageCache.Page page = memoryPages != null ? memoryPages.find(
				rangeIndex, address, length) : null;
		// An empty page is first filled with a full pageSize read starting at address. If pull
		// still yields null, the direct read below serves the request.
		if (page != null) {
			if (page.isEmpty()) {
				byte[] mpage = getRawMemoryBytes(address, memoryPages.pageSize);
				if (mpage != null) {
					page.push(rangeIndex, address, mpage);
				}
			}
			bytes = page.pull(rangeIndex, address, length);
		}
		if (bytes == null) {
			bytes = getRawMemoryBytes(address, length);
		}
		return bytes;
	}

	/**
	 * Get a byte[] of the memory in a memory range, read directly from the
	 * dump file. Subclasses may override this to provide their own reading.
	 * 
	 * @param address
	 *            the address of the memory
	 * @param length
	 *            the number of bytes requested
	 * @return the bytes of the memory, trimmed if the location only has /length
	 *         bytes available
	 */
	protected byte[] getRawMemoryBytes(long address, int length) {
		byte[] bytes = null;
		try {
			long avail = seekToMemoryAddress(address);
			// The cast only happens when avail is below the int length, so it cannot overflow. A
			// seek failure gives avail 0 and an empty array, not null.
			if (avail < length)
				length = (int) avail;
			if (length < 0)
				return null;
			bytes = new byte[length];
			readFully(bytes, 0, length);
		} catch (IOException e) {
			/* do nothing, returning whatever bytes holds */
		}
		return bytes;
	}

	// /////////////////////////////////////////////////////////////////////////////
	//
	// dump file reading fns
	//
	// /////////////////////////////////////////////////////////////////////////////
	/**
	 * @param address
	 *            the address on which we wish to seek
	 * @return the number of bytes available at that address or 0 on failure.
	 * @see #readPtr()
	 * @see #readPtr(long)
	 */
	public long seekToMemoryAddress(long address) {
		long size = 0;
		int r = findWhichMemoryRange(address);
		if (r >= 0) {
			long fileOff = 0;
			try {
				MemoryRange range = sortedMemoryRanges[r];
				// Example: range vaddr 0x1000, file offset 0x200, size 0x100, and address 0x1040
				// give rOff 0x40, seek 0x240 and 0xC0 bytes available. That count is clipped
				// further if the file ends before 0x300.
				long rOff = address - range.getVaddr();
				fileOff = range.getFileoffset();
				size = range.getSize();
				long newSeek = fileOff + rOff;
				if (newSeek > filesize)
					return 0;
				seek(newSeek);
				/*
				 * size now becomes the number of bytes available in the mem
				 * range after address
				 */
				size = size - rOff;
				long fileSpace = filesize - newSeek;
				if (fileSpace < size)
					size = fileSpace;
			} catch (IOException e) {
				size = 0;
			}
		}
		return size;
	}

	/**
	 * @param address
	 * @return index into sorted memory range array or -1 if none found
	 */
	public int findWhichMemoryRange(long address) {
		int middle = -1;

		MemoryRange[] rgn = getMemoryRanges();
		// Returns the index into sortedMemoryRanges, or -1. A hit is remembered in prevMemRange,
		// pmrStartAddr and pmrSize, so repeated reads in one range skip the search.
		if (null != rgn) {
			/* check cache before hitting the sorted array */
			if (prevMemRange != -1
					&& (compareAddress(address, pmrStartAddr) >= 0)
					&& (compareAddress(address, pmrStartAddr + pmrSize) < 0)) {
				// The cached index is returned without looking at the array again.
				return prevMemRange;
			} else {
				int first = 0;
				int last = rgn.length - 1;
				while (first <= last) {
					// Unsigned shift of the difference keeps mid from overflowing on large arrays.
					int mid = first + ((last - first) >>> 1);
					long baseAddr = rgn[mid].getVaddr();
					if (compareAddress(address, baseAddr) < 0) {
						last = mid - 1;
					} else if (compareAddress(address,
							baseAddr + rgn[mid].getSize()) < 0) {
						/* This is the range that contains the address */
						middle = mid;
						break;
					} else {
						/* range is lower so start at higher elements */
						first = mid + 1;
					}
				}
				// The binary search only tests the range at each probe. A range earlier in the
				// array that starts lower but reaches past address, as with overlapping ranges, is
				// found by this scan over indices below first.
				if (-1 == middle) {
					/* fall back to a linear scan of the lower ranges */
					for (int ii = 0; ii < first; ii++) {
						long baseAddr = rgn[ii].getVaddr();
						if ((compareAddress(address, baseAddr) >= 0)
								&& (compareAddress(address, baseAddr
										+ rgn[ii].getSize()) < 0)) {
							middle = ii;
							break;
						}
					}
				}
			}
		}
		if (-1 != middle) {
			/* keep it in cache fast access */
			prevMemRange = middle;
			pmrStartAddr = rgn[middle].getVaddr();
			pmrSize = rgn[middle].getSize();
		}
		return middle;
	}

	/**
	 * @param address
	 * @param asid
	 * @return index into memoryRanges array or -1 if none found
	 */
	public int findWhichMemoryRange(long address, int asid) {
		int ret = -1;

		MemoryRange[] rgn = getMemoryRanges();
		if (null != rgn) {
			// Walks the ranges in sorted order and stops at the first range of this asid that
			// starts above address, so it depends on the ranges being sorted.
			for (int ii = 0; ii < rgn.length; ii++) {
				if (rgn[ii].getAsid() == asid) {
					long baseAddr = rgn[ii].getVaddr();
					if (compareAddress(address, baseAddr) < 0) {
						break; /* not present in the memory so bail out */
					} else if (compareAddress(address, baseAddr
							+ rgn[ii].getSize()) < 0) {
						ret = ii; // range that contains the address
						ii = rgn.length; /* stop */
					}
				}
			}
		}
		return ret;
	}

	/**
	 * @param patt
	 * @param maxMatches
	 * @return address of pattern in memory
	 */
	public long findBytes(byte[] patt, int maxMatches) {
		return findPattern(patt, maxMatches, 0);
	}

	/**
	 * search memory for a sequence of bytes, returning either -1 on failure
	 * or the first match based on maxMatches and startAddr.
	 * 
	 * @param patt
	 * @param maxMatches
	 * @param startAddr
	 * @return address of pattern
	 */
	public long findPattern(byte[] patt, int maxMatches, long startAddr) {
		long firstMatch = -1;
		Vector matches = DumpUtils.findInMemory(this, patt, startAddr, -1,
				maxMatches, 1, false);
		if (0 != matches.size())
			firstMatch = ((Long) matches.get(0)).longValue();
		return firstMatch;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// stat and init methods
	//
	// /////////////////////////////////////////////////////////////////////////
	/**
	 * Returns flags. Use masks to test the flags. Returns 0 if strFilePath does
	 * not exist. 1 = strFilePath exists 2 = strFilePath is readable 4 =
	 * strFilePath is a supported dump
	 * 
	 * @param strFilePath
	 * @return flags
	 */
	public static int dumpStat(String strFilePath) {
		int ret = 0;
		// The flags of all formats are OR-ed together, so DUMP_SUPPORTED is set if any format
		// accepts the file.
		ret |= Aixdump.dumpStat(strFilePath);
		ret |= Elfdump.dumpStat(strFilePath);
		ret |= ZOSdump.dumpStat(strFilePath);
		ret |= Windump.dumpStat(strFilePath);
		return ret;
	}

	public final static int FILE_EXISTS = 1;
	public final static int FILE_READABLE = 2;
	public final static int DUMP_SUPPORTED = 4;

	private static boolean isSupportedDump(int flags) {
		return (flags & DUMP_SUPPORTED) != 0;
	}

	public static Dump getDump(String strFilePath)
			throws FileNotFoundException {
		Dump ret;
		// Formats are tried in this order and the first that reports DUMP_SUPPORTED wins. The
		// result is null when none does.
		if (isSupportedDump(Aixdump.dumpStat(strFilePath))) {
			ret = new Aixdump(strFilePath);
		} else if (isSupportedDump(Elfdump.dumpStat(strFilePath))) {
			ret = new Elfdump(strFilePath);
		} else if (isSupportedDump(ZOSdump.dumpStat(strFilePath))) {
			ret = new ZOSdump(strFilePath);
		} else if (isSupportedDump(Windump.dumpStat(strFilePath))) {
			ret = new Windump(strFilePath);
		} else {
			ret = null;
		}
		return ret;
	}

	// /////////////////////////////////////////////////////////////////////////////
	//
	// utility fns
	//
	// /////////////////////////////////////////////////////////////////////////////

	public boolean is32bit() {
		return bIs32Bit;
	}

	public boolean is64bit() {
		return !is32bit();
	}

	public boolean isLittleEndian() {
		return bIsLittleEndian;
	}

	public long readPtr(byte[] b, int offset) throws IOException {
		int size = 8;
		if (true == bIs32Bit)
			size = 4;
		// Unused high entries stay 0, so the eight-byte little-endian formula also decodes a
		// four-byte pointer. Example: 78 56 34 12 gives 0x12345678.
		long[] bytes = new long[8];
		for (int x = 0; x < size; x++) {
			bytes[x] = b[offset + x];
			// The mask undoes the sign extension of the byte, so 0x80 contributes 128 and not
			// -128.
			bytes[x] &= 0xff;
		}
		if (isLittleEndian())
			return bytes[0] + (bytes[1] << 8) + (bytes[2] << 16)
					+ (bytes[3] << 24) + (bytes[4] << 32) + (bytes[5] << 40)
					+ (bytes[6] << 48) + (bytes[7] << 56);
		// Big-endian bytes fill the top of the long, so a four-byte pointer is shifted down.
		return (bytes[7] + (bytes[6] << 8) + (bytes[5] << 16) + (bytes[4] << 24)
				+ (bytes[3] << 32) + (bytes[2] << 40) + (bytes[1] << 48)
				+ (bytes[0] << 56)) >>> (64 - 8 * size);
	}

	public long readPtr() throws IOException {
		long ret = -1;
		// A 32-bit pointer is read as four bytes and zero-extended to long.
		if (bIs32Bit) {
			ret = readIntEx() & 0xffffffffL; // make sure its not the sign
		} else {
			ret = readLongEx();
		}
		return ret;
	}

	public long readPtr(long address) throws IOException {
		long ret = -1;
		// A seek that finds 0 bytes available is reported as an IOException, not as a -1 result.
		if (seekToMemoryAddress(address) > 0) {
			if (bIs32Bit) {
				ret = readIntEx() & 0xffffffffL; // make sure its not the sign
			} else {
				ret = readLongEx();
			}
		} else {
			throw new IOException("jformat: seek to memory address failed");
		}
		return ret;
	}

	public int getSystemType() {
		return systemType;
	}

	public void setSystemType(int systemType) {
		Dump.systemType = systemType;
	}

	public String toString() {
		StringBuffer str = new StringBuffer();
		if (true == bIs32Bit) {
			str.append("\t32bit");
		} else {
			str.append("\t64bit");
		}
		if (true == bIsLittleEndian) {
			str
					.append("\n\tLittle Endian (i.e. 0x12345678 in memory could be 0x78563412 if it was a pointer)");
		} else {
			str.append("\n\tBig Endian");
		}
		if (0 != memory) {
			str.append("\n\tSystem Memory = " + memory + " Mb");
		}
		str.append("\n\tSystem         : " + getSystemTypeAsString(systemType));
		str.append("\n\tJava Version   : " + version);
		str.append("\n\tBuildLevel     : " + stamp);
		str.append("\n\tUuid           : " + uuid);

		return str.toString();
	}

	public void setStamp(String stamp) {
		this.stamp = stamp;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getStamp() {
		return stamp;
	}

	public String getUuid() {
		return uuid;
	}

	public String getVersion() {
		// Example: version " 2.3 ", arch "x86", size "32", stamp "abc" give "J2RE IBM J9 2.3
		// x86-32 build abc". Null parts are left out.
		StringBuffer buf = new StringBuffer("J2RE IBM J9 ");
		if (version != null) {
			buf.append(version.trim());
		}
		if (arch != null) {
			buf.append(" ");
			buf.append(arch);
		}
		if (size != null) {
			buf.append("-");
			buf.append(size);
		}
		if (stamp != null) {
			buf.append(" build " + stamp);
		}
		return buf.toString();
	}

	// /////////////////////////////////////////////////////////////////////////////
	//
	// ability to change endianess and word size while running
	//
	// /////////////////////////////////////////////////////////////////////////////
	/**
	 * set for 32 bit file format
	 */
	public void set32Bit(boolean bIs32Bit) {
		this.bIs32Bit = bIs32Bit;
	}

	/**
	 * set for little endian file format
	 */
	public static void setLittleEndian(boolean bIsLittleEndian) {
		Dump.bIsLittleEndian = bIsLittleEndian;
	}

	/**
	 * @return the dumpName
	 */
	public String getDumpName() {
		return delegate.getDumpName();
	}

	public long readLongEx() throws IOException {
		// The swap is applied only for little-endian dumps, so the delegate's values are taken as
		// big-endian.
		long ret = readLong();
		if (true == bIsLittleEndian)
			ret = DumpUtils.convertEndian(ret);
		return ret;
	}

	public int readIntEx() throws IOException {
		int ret = readInt();
		if (true == bIsLittleEndian)
			ret = DumpUtils.convertEndian(ret);
		return ret;
	}

	public short readShortEx() throws IOException {
		short ret = readShort();
		if (true == bIsLittleEndian)
			ret = DumpUtils.convertEndian(ret);
		return ret;
	}

	public void readFullyEx(byte[] buf) throws IOException {
		readFully(buf);
	}

	public int readEx(byte[] buf) throws IOException {
		return read(buf);
	}

	public int readEx(byte[] buf, int off, int length) throws IOException {
		return read(buf, off, length);
	}

	// /////////////////////////////////////////
	//
	// possible interface stuff
	//
	// /////////////////////////////////////////
	public long getDumpTime() {
		return dumpTime;
	}

	public long getInstalledMemory() {
		return memory;
	}

	public int getProcessorCount() {
		return processorCount;
	}

	public String getProcessorSubType() {
		return processorSubType;
	}

	public String getProcessorType() {
		return processorType;
	}

	public String getSystemSubType() {
		return systemSubType;
	}

	public int getCurrentAS() {
		return currentAS;
	}

	public String getCurrentASName() {
		return addressSpaces[currentAS].getAddressSpaceName();
	}

	public void setCurrentAS(int i) {
		currentAS = i;
	}

	public int getAddressSpaceCount() {
		return addressSpaces.length;
	}

	public J9AddressSpace getAddressSpace(int i) {
		return addressSpaces[i];
	}

	public int getSREFlags(long address, int asid) {
		int ret;
		int direct = findWhichMemoryRange(address, asid);
		if (-1 != direct) {
			MemoryRange[] rgn = getMemoryRanges();
			// For example, executable and shared gives 5. The result is -1 when no range of that
			// asid holds address.
			ret = 0;
			if (true == rgn[direct].isExecutable())
				ret += IS_EXECUTEABLE_FLAG;
			if (true == rgn[direct].isReadOnly())
				ret += IS_READONLY_FLAG;
			if (true == rgn[direct].isShared())
				ret += IS_SHARED_FLAG;
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * @param processorCount
	 *            the processorCount to set
	 */
	public void setProcessorCount(int processorCount) {
		this.processorCount = processorCount;
	}

	/**
	 * @return the shortVersion
	 */
	public String getShortVersion() {
		return shortVersion;
	}

	/**
	 * @param shortVersion
	 *            the shortVersion to set
	 */
	public void setShortVersion(String shortVersion) {
		this.shortVersion = shortVersion;
		float temp = 0;
		try {
			temp = Float.parseFloat(shortVersion);
		} catch (NumberFormatException ne) {
		}
		// "1.5" gives 15. An unparsable string gives 0.
		intVersion = (int) (temp * 10);
	}

	/**
	 * @return the intVersion
	 */
	public int getIntVersion() {
		return intVersion;
	}

	/**
	 * @return the currentJvm
	 */
	public J9Jvm getCurrentJvm() {
		return currentJvm;
	}

	/**
	 * @param currentJvm
	 *            the currentJvm to set
	 */
	public void setCurrentJvm(J9Jvm currentJvm) {
		this.currentJvm = currentJvm;
	}

	/**
	 * @return the arch
	 */
	public String getArch() {
		return arch;
	}

	/**
	 * @param arch
	 *            the arch to set
	 */
	public void setArch(String arch) {
		this.arch = arch;
	}

	/**
	 * @param dumpFilePath
	 *            the path to search for the debug files
	 * @param dump
	 *            the dump Object
	 * @param throwError
	 *            a flag to indicate whether internal errors must be thrown
	 * @return the debug files found, or null for an unsupported dump type
	 */
	public static Vector findDebugFiles(String dumpFilePath, Dump dump,
			boolean throwError) {
		Vector retval = null;

		if (dump instanceof Elfdump)
			retval = Elfdump.findDebugFiles(dumpFilePath, dump, throwError);
		else if (dump instanceof Windump)
			retval = Windump.findDebugFiles(dumpFilePath, dump, throwError);
		else if (dump instanceof Aixdump)
			retval = Aixdump.findDebugFiles(dumpFilePath, dump, false);

		return retval;
	}

	/**
	 * @return the zero terminated string at the current position, at most 512
	 *         bytes long
	 */
	public String readString() throws IOException {
		int ii = 0;
		// Reads up to 512 bytes and stops after the first zero, which is not included. With no
		// zero found, all 512 bytes are consumed and returned.
		byte[] stringBytes = new byte[512];
		for (; ii < stringBytes.length; ii++) {
			stringBytes[ii] = readByte();
			if (stringBytes[ii] == 0)
				break;
		}
		return new String(stringBytes, 0, ii);
	}

	/**
	 * @return the memory
	 */
	public String getMemory() {
		return memory + " Mb";
	}

	/**
	 * set real memory in MB
	 * 
	 * @param s
	 */
	public void setMemory(String s) {
		// The value is decimal megabytes. Non-numeric text throws NumberFormatException.
		if (null == s)
			memory = 0;
		else
			memory = Long.parseLong(s);
	}

	/**
	 * @return the environ
	 */
	public long getEnviron() {
		return environ;
	}

	/**
	 * set the environment pointer
	 * 
	 * @param s
	 */
	public void setEnviron(String s) {
		if (null != s) {
			try {
				// Parsed as hex. A value above Long.MAX_VALUE, such as one with 16 digits and the
				// top bit set, fails to parse and leaves environ 0.
				environ = Long.parseLong(DumpUtils.stripOff0x(s), 16);
			} catch (NumberFormatException ne) {
				environ = 0;
			}
		} else
			environ = 0;
	}

	/**
	 * @return the environ variables
	 */
	public Properties getEnvVars() {
		// Built once and cached, even when empty. When environ is 0 the field stays null, so this
		// returns null and each call checks again.
		if (envVars == null) {
			envVars = new Properties();
			if (environ != 0) {
				boolean done = false;
				Vector envVarsVec = new Vector();
				if (0 == seekToMemoryAddress(environ)) {
					done = true;
				} else {
					try {
						// environ holds a pointer to a zero-terminated array of pointers, each
						// pointing to a "KEY=VALUE" string.
						if (0 == seekToMemoryAddress(readPtr())) {
							done = true;
						}
					} catch (IOException ne) {
						done = true;
					} // swallow all
				}
				// The walk stops at a zero pointer, a read error, or 1024 entries.
				while (!done && envVarsVec.size() < 1024)
				// upper bound the number of ENVs in case the dump is truncated
				{
					try {
						long envPtr = readPtr();
						if (envPtr == 0)
							done = true;
						else
							envVarsVec.add(new Long(envPtr));
					} catch (IOException ne) {
						done = true;
					} // swallow all
				}
				for (int ii = 0; ii < envVarsVec.size(); ii++) {
					// Each string is read as at most 256 bytes and cut at the first zero byte.
					byte[] bLine = getMemoryBytes(((Long) envVarsVec.get(ii))
							.longValue(), 256);
					String line = "";
					if (null != bLine) {
						int stop = bLine.length;
						for (int jj = 0; jj < bLine.length; jj++) {
							if (bLine[jj] == 0) {
								stop = jj;
								jj = bLine.length; // stop
							}
						}
						line = new String(bLine, 0, stop);
					}
					int delimit = line.indexOf("=");
					// Lines without '=', or that start with it, are skipped. A repeated key keeps
					// the last value.
					if (delimit > 0) {
						String key = line.substring(0, delimit);
						String val = line.substring(delimit + 1);
						envVars.put(key, val);
					}
				}
			} else
				envVars = null;
		}
		return envVars;
	}

	/**
	 * add the stack frames to a provided thread
	 * 
	 * @param thr
	 */
	protected void analyseStack(GenericThread thr) {
		Vector frames = new Vector();

		long frameBP = 0;
		long frameIP = 0;
		try {
			thr.context.getSp();
			frameBP = thr.context.getBp();
			frameIP = thr.context.getPc();
		} catch (Exception ex) {
			return;
		}
		// Falls back to the link register when the PC is 0 or lies outside every memory range.
		if (0 == frameIP || -1 == findWhichMemoryRange(frameIP))
			frameIP = thr.context.getLr();
		if (0 != frameIP && 0 != frameBP) {
			if (-1 == findWhichMemoryRange(frameIP))
				return; // if even the last known frame is not within memory
			/* then this aint no frame */
			long currentBP;
			long frameStart = thr.getStackstart();
			long stackSize = thr.getStacksize();

			StackFrame frame = new StackFrame(frameBP, frameIP);
			thr.addNativeFrame(frame);

			currentBP = frameBP;
			seekToMemoryAddress(currentBP);

			try {
				// The walk follows saved BPs while they climb and stay strictly inside the thread's
				// stack (frameStart, frameStart + stackSize). A read error ends it, keeping the
				// frames already added.
				while (currentBP < (frameStart + stackSize)
						&& currentBP > frameStart) { // while we in the stackrange
					/* each frame holds the previous BP followed by the return PC */
					long oldPtr = readPtr();
					long oldPCPtr = readPtr();
					frame = new StackFrame(oldPtr, oldPCPtr);
					thr.addNativeFrame(frame);
					if (oldPtr <= currentBP)
						break; // a corrupt BP or a cycle
					currentBP = oldPtr;
					seekToMemoryAddress(currentBP);
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * @param processorSubType
	 *            the processorSubType to set
	 */
	public void setProcessorSubType(String processorSubType) {
		this.processorSubType = processorSubType;
	}

	/**
	 * @param processorType
	 *            the processorType to set
	 */
	public void setProcessorType(String processorType) {
		this.processorType = processorType;
	}

	/**
	 * @param systemSubType
	 *            the systemSubType to set
	 */
	public void setSystemSubType(String systemSubType) {
		this.systemSubType = systemSubType;
	}

	/**
	 * @return the size
	 */
	public String getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(String size) {
		this.size = size;
	}

	public void close() throws IOException {
		delegate.close();
	}

	public byte readByte() throws IOException {
		return delegate.readByte();
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		delegate.readFully(b, off, len);
	}

	public void readFully(byte[] b) throws IOException {
		delegate.readFully(b);
	}

	public int readInt() throws IOException {
		return delegate.readInt();
	}

	public long readLong() throws IOException {
		return delegate.readLong();
	}

	public short readShort() throws IOException {
		return delegate.readShort();
	}

	public int readUnsignedByte() throws IOException {
		return delegate.readUnsignedByte();
	}

	public long length() throws IOException {
		return delegate.length();
	}

	public int read() throws IOException {
		return delegate.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return delegate.read(b, off, len);
	}

	public int read(byte[] b) throws IOException {
		return delegate.read(b);
	}

	public void seek(long newPos) throws IOException {
		delegate.seek(newPos);
	}

	public long getFilePointer() throws IOException {
		return delegate.getFilePointer();
	}
}
