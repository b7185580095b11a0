package com.ibm.jvm.j9.dump.systemdump;

/**
 * One native stack frame: its base pointer and program counter.
 */
public class StackFrame {
	private final long bp;
	private final long pc;

	/**
	 * Both values are kept as given; nothing is read or checked here.
	 */
	public StackFrame(long bp, long pc) {
		this.bp = bp;
		this.pc = pc;
	}

}
