package com.ibm.jvm.j9.dump.systemdump;

/**
 * A region of the dumped process's memory: its address, where its bytes sit in the dump file,
 * its size, its address space and its flags (Dump.IS_EXECUTEABLE_FLAG, IS_READONLY_FLAG,
 * IS_SHARED_FLAG). Ranges order by address, compared unsigned.
 */
public class MemoryRange implements Comparable {
	private final long vaddr;
	private final long fileOffset;
	private final long size;
	private final int asid;
	private final int flags;

	/**
	 * fileOffset is where the range's bytes start in the dump file. flags combine Dump's flag
	 * bits.
	 */
	public MemoryRange(long vaddr, long fileOffset, long size, int asid, int flags) {
		this.vaddr = vaddr;
		this.fileOffset = fileOffset;
		this.size = size;
		this.asid = asid;
		this.flags = flags;
	}

	public long getVaddr() {
		return vaddr;
	}

	public long getFileoffset() {
		return fileOffset;
	}

	public long getSize() {
		return size;
	}

	public int getAsid() {
		return asid;
	}

	public boolean isExecutable() {
		return (flags & Dump.IS_EXECUTEABLE_FLAG) != 0;
	}

	public boolean isReadOnly() {
		return (flags & Dump.IS_READONLY_FLAG) != 0;
	}

	public boolean isShared() {
		return (flags & Dump.IS_SHARED_FLAG) != 0;
	}

	public int compareTo(Object other) {
		// Only the address is compared, unsigned, so 0xffff800000000000 sorts after 0x1000. Ranges
		// of different address spaces at one address compare equal.
		return Long.compareUnsigned(vaddr, ((MemoryRange) other).vaddr);
	}
}
