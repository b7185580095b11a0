package com.ibm.jvm.j9.dump.systemdump;

/**
 * An address space of a dump (z/OS dumps hold several).
 */
public class J9AddressSpace {
	/**
	 * Held as given; no check on null or empty names.
	 */
	private final String name;

	public J9AddressSpace(String name) {
		this.name = name;
	}

	public String getAddressSpaceName() {
		return name;
	}
}
