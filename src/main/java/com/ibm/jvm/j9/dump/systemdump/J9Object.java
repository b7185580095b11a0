package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.command.J9JVMBaseCmds;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.io.IOException;
import java.util.Vector;

/**
 * An object on the heap, read from the dump.
 *
 * Object layout (the stand-in in stubs/ writes objects exactly so). W is the dump's word size
 * (4 or 8); every value is in the dump's byte order.
 *   0    W  class word: the id (address) of the object's class; 0 marks free space
 *   W    W  lock word: the owning thread's address, with count and flag bits in the low 8 bits
 *   2W   W  arrays only: the number of elements, then the elements, each of its type's size
 *           (Z B: 1, C S: 2, I F: 4, J D: 8, references: W)
 * An instance's fields lie at the offsets that the metadata gives, within its class's instance
 * size. Free space between objects: a class word of 0, then a word holding the size in bytes of
 * the free chunk. Objects and free chunks start on multiples of 8; an object's size is rounded
 * up to 8.
 */
public class J9Object {
	private final long address;
	private final int heapId;
	/**
	 * Taken once at construction and kept for this object's whole life.
	 */
	private final Dump dump = DumpConsole.getTheDump();
	/**
	 * The word size follows the dump: 4 bytes when it is 32-bit, else 8. Every header offset below
	 * scales with it.
	 */
	private final int word = dump.is32bit() ? 4 : 8;
	private long classWord;

	public J9Object(long address, int heapId) {
		this.address = address;
		this.heapId = heapId;
		try {
			// The class word is read once. An unreadable address leaves 0, the free-space mark.
			classWord = dump.readPtr(address);
		} catch (IOException e) {
			classWord = 0;
		}
	}

	public long getObjectAddress() {
		return address;
	}

	public int getHeapId() {
		return heapId;
	}

	public J9Class getClassForObject() {
		return J9JVMConsole.getClass(classWord);
	}

	public long getLockInfo() {
		// The lock word sits one word past the class word. For example, 0x2001 is owner 0x2000
		// with 1 in the low 8 bits.
		return read(address + word, word);
	}

	public boolean isInstanceOfClass() {
		J9Class jc = getClassForObject();
		// Array class names start with "[". An unknown class counts as no instance.
		return null != jc && !jc.getName().startsWith("[");
	}

	/** The element type letter of an array ('L' for references). */
	private char elementType() {
		char c = getClassForObject().getName().charAt(1);
		return (c == '[' || c == '0' || c == 'L') ? 'L' : c;
	}

	private int typeSize(char type) {
		switch (type) {
		case 'Z': case 'B': return 1;
		case 'C': case 'S': return 2;
		case 'I': case 'F': return 4;
		case 'J': case 'D': return 8;
		default: return word;
		}
	}

	private int length() {
		// The element count is the word at 2W, right after the lock word.
		return (int) read(address + 2 * word, word);
	}

	public int getInstanceSize() {
		J9Class jc = getClassForObject();
		if (null == jc)
			return 0;
		long size = isInstanceOfClass() ? jc.getInstanceSize() : 3 * word + (long) length() * typeSize(elementType());
		// Adding 7 and clearing the low 3 bits rounds up to a multiple of 8: 36 becomes 40, 32
		// stays 32.
		return (int) ((size + 7) & ~7);
	}

	/** A value of size bytes at the address, sign-extended (references and words unsigned). */
	private long read(long at, int size) {
		try {
			// When fewer than size bytes are reported there, the value reads as 0, as does a
			// failed read.
			if (dump.seekToMemoryAddress(at) < size)
				return 0;
			switch (size) {
			case 1: return dump.readByte();
			case 2: return dump.readShortEx();
			// A 4-byte word in a 32-bit dump is an address and is read unsigned. A 4-byte int or
			// float field keeps its sign.
			case 4: return size == word ? dump.readIntEx() & 0xffffffffL : dump.readIntEx();
			default: return dump.readLongEx();
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private String show(char type, long v) {
		switch (type) {
		case 'Z': return String.valueOf(v != 0);
		case 'C': return "'" + (char) v + "'";
		case 'F': return String.valueOf(Float.intBitsToFloat((int) v));
		case 'D': return String.valueOf(Double.longBitsToDouble(v));
		case 'B': case 'S': case 'J': return String.valueOf(v);
		case 'I': return String.valueOf((int) v);
		default: return "0x" + Long.toHexString(v);
		}
	}

	/** The addresses that the object's reference fields (or elements) hold, 0s left out. */
	public Vector getReferences() {
		Vector refs = new Vector();
		J9Class jc = getClassForObject();
		if (null == jc)
			return refs;
		if (isInstanceOfClass()) {
			for (int i = 0; i < jc.getFields().size(); i++) {
				// Field entries are name, type and offset. The offset is decimal and counts from
				// the object's start.
				String[] f = (String[]) jc.getFields().get(i);
				char type = f[1].charAt(0);
				long v = read(address + Long.parseLong(f[2]), typeSize(type));
				// Only L and [ fields hold references. Null ones are left out, so refs can be
				// fewer than fields.
				if ((type == 'L' || type == '[') && v != 0)
					refs.add(Long.valueOf(v));
			}
		} else if (elementType() == 'L') {
			for (int i = 0; i < length(); i++) {
				// Reference elements start at 3W, one word each.
				long v = read(address + 3 * word + (long) i * word, word);
				if (v != 0)
					refs.add(Long.valueOf(v));
			}
		}
		return refs;
	}

	public String toString() {
		J9Class jc = getClassForObject();
		if (null == jc)
			return "\n 0x" + Long.toHexString(address) + " has unknown class 0x" + Long.toHexString(classWord);
		StringBuffer sb = new StringBuffer("\n " + J9JVMBaseCmds.convertArrayName(jc.getName()) + " @ 0x" + Long.toHexString(address) + "  size="
				+ getInstanceSize() + "  lock word=0x" + Long.toHexString(getLockInfo()));
		if (isInstanceOfClass()) {
			for (int i = 0; i < jc.getFields().size(); i++) {
				String[] f = (String[]) jc.getFields().get(i);
				char type = f[1].charAt(0);
				sb.append("\n\t" + f[0] + " (" + f[1] + ") = "
						+ show(type, read(address + Long.parseLong(f[2]), typeSize(type))));
			}
		} else {
			char type = elementType();
			sb.append("\n\tlength=" + length() + ":");
			for (int i = 0; i < length(); i++)
				sb.append(" " + show(type, read(address + 3 * word + (long) i * typeSize(type), typeSize(type))));
		}
		return sb.toString();
	}
}
