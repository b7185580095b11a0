/*
 * An immutable record of one method, tied to its owning class: its name and signature, its
 * byte-code range, and its JIT id and compiled range. toString renders these in hex.
 */
package com.ibm.jvm.j9.dump.systemdump;

/**
 * A method of a class: its byte-code range and, once compiled, its JIT code range (0 = none).
 */
public class J9Method {
	private final J9Class myClass;
	private final String name;
	private final String signature;
	private final long id;
	private final long bcStart, bcEnd;
	/**
	 * A jitStart of 0 means the method has no compiled code; the metadata reader registers a JIT
	 * code id only when it is non-zero.
	 */
	private final long jitId, jitStart, jitEnd;

	public J9Method(J9Class myClass, String name, String signature, long id, long bcStart,
			long bcEnd, long jitId, long jitStart, long jitEnd) {
		this.myClass = myClass;
		this.name = name;
		this.signature = signature;
		this.id = id;
		this.bcStart = bcStart;
		this.bcEnd = bcEnd;
		this.jitId = jitId;
		this.jitStart = jitStart;
		this.jitEnd = jitEnd;
	}

	public J9Class getMyClass() {
		return myClass;
	}

	public String getMethodName() {
		return name;
	}

	public String getSignature() {
		return signature;
	}

	public long getId() {
		return id;
	}

	public long getJitId() {
		return jitId;
	}

	public long getBcStart() {
		return bcStart;
	}

	public long getBcEnd() {
		return bcEnd;
	}

	public long getJitStart() {
		return jitStart;
	}

	public long getJitEnd() {
		return jitEnd;
	}

	public String toString() {
		// This gives, for example, "run()V  byte code 0x1000-0x1040"; the jitted range is added
		// only when jitStart is non-zero, and jitEnd is otherwise ignored.
		return name + signature + "  byte code 0x" + Long.toHexString(bcStart) + "-0x" + Long.toHexString(bcEnd)
				+ (jitStart == 0 ? "" : "  jitted 0x" + Long.toHexString(jitStart) + "-0x" + Long.toHexString(jitEnd));
	}
}
