package com.ibm.jvm.j9.dump.systemdump;

/**
 * A thread of the Java VM, with the native thread that runs it.
 */
public class J9Thread extends GenericThread {
	private final GenericThread nativeThread;

	public J9Thread(long id, String name, String state, String monitorId, boolean javaThread,
			GenericThread nativeThread) {
		// Id, name, state and monitor go to the base class. Its other three values are zeros and
		// null.
		super(id, name, state, monitorId, javaThread, 0, 0, null);
		this.nativeThread = nativeThread;
	}

	public GenericThread getNativeThread() {
		return nativeThread;
	}
}
