package com.ibm.jvm.j9.dump.systemdump;

/**
 * A class loader of the VM, known by its id ("0x" + lowercase hex).
 */
public class J9ClassLoader {
	private final String id;

	public J9ClassLoader(String id) {
		this.id = id;
	}

	/**
	 * The id as given. The metadata handler passes its normalised form, or null when the element
	 * had none.
	 */
	public String getId() {
		return id;
	}
}
