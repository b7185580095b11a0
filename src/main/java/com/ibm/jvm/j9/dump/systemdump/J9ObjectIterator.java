/*
 * Walks the objects of every heap from J9Heap.getTheHeaps: hasNext moves to the next heap's first
 * non-free address whenever the current address is -1, and next wraps the current address in a
 * J9Object before stepping to the following one.
 */
package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.command.CommandPlugin;

/**
 * Every object of every known heap, heap by heap in address order, free space skipped.
 */
public class J9ObjectIterator {
	private final J9Heap[] heaps;
	private int heapId = -1;
	private long address = -1;

	private J9ObjectIterator() {
		J9Heap[] known = J9Heap.getTheHeaps();
		heaps = (null == known) ? new J9Heap[0] : known;
	}

	public static J9ObjectIterator getObjectIterator(CommandPlugin plugin) {
		return new J9ObjectIterator();
	}

	public boolean hasNext() {
		while (-1 == address && heapId + 1 < heaps.length) {
			heapId++;
			address = heaps[heapId].skipFree(heaps[heapId].getStart());
		}
		return -1 != address;
	}

	public Object next() {
		// Settles the position first, so next works without a prior hasNext.
		hasNext();
		J9Object obj = new J9Object(address, heapId);
		address = heaps[heapId].following(address, heapId);
		return obj;
	}
}
