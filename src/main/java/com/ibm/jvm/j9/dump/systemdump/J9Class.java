/*
 * Holds a class's identity plus the fields, statics and methods that the metadata reader appends
 * to its vectors after construction; toString lists them all on separate lines.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.util.Vector;

/**
 * A class of the VM. Its id is the address of its class structure, which every instance holds in
 * its first word. Fields are {name, type signature, offset}; statics {name, type, value}.
 */
public class J9Class {
	private final long address;
	private final String name;
	private final long instanceSize;
	private final String loaderId;
	private final Vector fields = new Vector();
	private final Vector statics = new Vector();
	private final Vector methods = new Vector();

	/**
	 * The vectors are handed out directly and filled in place: fields and statics as String[3],
	 * methods as J9Method, matching the casts in toString.
	 */
	public J9Class(long address, String name, long instanceSize, String loaderId) {
		this.address = address;
		this.name = name;
		this.instanceSize = instanceSize;
		this.loaderId = loaderId;
	}

	/**
	 * Address 0x7F00A0 gives "0x7f00a0": lower case with no leading zeros, the form the console's
	 * id maps use.
	 */
	public String getId() {
		return "0x" + Long.toHexString(address);
	}

	public long getClassAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public long getInstanceSize() {
		return instanceSize;
	}

	public Vector getFields() {
		return fields;
	}

	public Vector getStatics() {
		return statics;
	}

	public Vector getMethods() {
		return methods;
	}

	public String toString() {
		// The loader id is printed as stored, showing "null" when the metadata gave none.
		StringBuffer sb = new StringBuffer("\nClass " + name + " @ " + getId() + "  instance size="
				+ instanceSize + "  loader=" + loaderId + "\n Fields:");
		for (int i = 0; i < fields.size(); i++) {
			String[] f = (String[]) fields.get(i);
			// The offset is printed as the text it was stored as.
			sb.append("\n\t" + f[0] + "  " + f[1] + "  offset=" + f[2]);
		}
		sb.append("\n Statics:");
		for (int i = 0; i < statics.size(); i++) {
			String[] s = (String[]) statics.get(i);
			sb.append("\n\t" + s[0] + "  " + s[1] + "  = " + s[2]);
		}
		sb.append("\n Methods:");
		for (int i = 0; i < methods.size(); i++)
			sb.append("\n\t" + methods.get(i));
		return sb.toString();
	}
}
