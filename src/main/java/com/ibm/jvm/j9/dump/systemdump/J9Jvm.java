package com.ibm.jvm.j9.dump.systemdump;

import java.util.Vector;

/**
 * The Java VM of a dump, as its metadata describes it.
 */
public class J9Jvm {
	private final Vector threads = new Vector();

	/** The VM's threads, as GenericThread (J9Thread) objects. */
	public Vector getThreads() {
		// The live Vector; the metadata handler adds each thread element to it.
		return threads;
	}
}
