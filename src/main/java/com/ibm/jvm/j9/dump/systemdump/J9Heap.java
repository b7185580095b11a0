package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.io.IOException;
import java.util.TreeSet;

/**
 * A heap segment that the metadata names: [start, end) in the dump's memory, walked object by
 * object as J9Object's layout describes. Its id is its index among the known heaps. Once "dis os"
 * has recorded the positions of its objects, lookups use them instead of walking.
 */
public class J9Heap {
	private final long start;
	private final long end;
	/**
	 * Sorted, so floor finds the nearest recorded object at or below an address.
	 */
	private final TreeSet positions = new TreeSet();

	public J9Heap(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public void recordObjectPosition(long address) {
		positions.add(Long.valueOf(address));
	}

	/** The first object at or after address, free space skipped; -1 at the end of the heap. */
	long skipFree(long address) {
		Dump dump = DumpConsole.getTheDump();
		try {
			while (address < end) {
				// A first word of 0, where an object holds its class pointer, marks free space.
				// The next word is that chunk's size.
				if (dump.readPtr(address) != 0)
					return address;
				long size = dump.readPtr(address + (dump.is32bit() ? 4 : 8));
				// A size of 0 or less would never move on, so it ends the walk.
				if (size <= 0)
					return -1;
				address += size;
			}
		} catch (IOException e) {
			/* the heap can't be read past here */
		}
		return -1;
	}

	/** The object after the one at address; -1 at the end of the heap. */
	long following(long address, int heapId) {
		int size = new J9Object(address, heapId).getInstanceSize();
		// An instance size of 0 or less ends the walk.
		return size <= 0 ? -1 : skipFree(address + size);
	}

	public static J9Heap[] getTheHeaps() {
		// Null, not an empty array, when no heap is known.
		if (J9JVMConsole.getKnownHeaps().isEmpty())
			return null;
		return (J9Heap[]) J9JVMConsole.getKnownHeaps().toArray(new J9Heap[0]);
	}

	public static J9Heap getAHeap(int heapId) {
		// heapId must be a valid index.
		return (J9Heap) J9JVMConsole.getKnownHeaps().get(heapId);
	}

	public static int whatHeap(long address) {
		for (int i = 0; i < J9JVMConsole.getKnownHeaps().size(); i++)
			if (address >= getAHeap(i).start && address < getAHeap(i).end)
				return i;
		return -1;
	}

	/** The last object that starts at or below address, in the heap holding address. */
	private static J9Object objectAtOrBefore(long address) {
		int heapId = whatHeap(address);
		if (-1 == heapId)
			return null;
		J9Heap heap = getAHeap(heapId);
		long found = -1;
		// Once any position is recorded, only the recorded set is used; the heap is walked only
		// when none is.
		if (!heap.positions.isEmpty()) {
			Long floor = (Long) heap.positions.floor(Long.valueOf(address));
			found = (null == floor) ? -1 : floor.longValue();
		} else {
			// A walk from the start of the heap, so the cost grows with the number of objects
			// below address.
			for (long at = heap.skipFree(heap.start); at != -1 && at <= address; at = heap.following(at, heapId))
				found = at;
		}
		return -1 == found ? null : new J9Object(found, heapId);
	}

	public static J9Object checkForObject(long address) {
		J9Object obj = objectAtOrBefore(address);
		// Only an object starting exactly at address counts.
		return (null != obj && obj.getObjectAddress() == address) ? obj : null;
	}

	public static J9Object checkForObjectBeforeAddress(long address) {
		// Searching from address - 1 excludes an object starting at address: for 0x1000 it finds
		// the object at or below 0xfff.
		return objectAtOrBefore(address - 1);
	}
}
