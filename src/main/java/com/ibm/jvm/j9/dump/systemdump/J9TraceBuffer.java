package com.ibm.jvm.j9.dump.systemdump;

/**
 * The data of one trace buffer in the dump: its address and size.
 */
public class J9TraceBuffer {
	private final long address;
	private final int size;

	/**
	 * Both values are stored as given; nothing is read from the dump here.
	 */
	public J9TraceBuffer(long address, int size) {
		this.address = address;
		this.size = size;
	}

	public long getAddress() {
		return address;
	}

	public int getSize() {
		return size;
	}
}
