package com.ibm.jvm.j9.dump.systemdump;

/**
 * The registers of a thread that a native stack walk starts from.
 */
public class ThreadContext {
	private final long sp, bp, pc, lr;

	/**
	 * Registers are stored as given. The constructor neither reads the dump nor checks the values.
	 */
	public ThreadContext(long sp, long bp, long pc, long lr) {
		this.sp = sp;
		this.bp = bp;
		this.pc = pc;
		this.lr = lr;
	}

	public long getSp() {
		return sp;
	}

	public long getBp() {
		return bp;
	}

	public long getPc() {
		return pc;
	}

	public long getLr() {
		return lr;
	}
}
