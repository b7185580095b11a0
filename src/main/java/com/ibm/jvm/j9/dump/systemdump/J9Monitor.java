/*
 * A monitor as the metadata describes it. The lists of waiting thread ids are filled through their
 * getters after construction. getEnterWaiters and getNotifyWaiters resolve those ids to thread
 * objects through J9JVMConsole each time they are called, so they reflect the threads known at
 * that moment.
 */
package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.util.Vector;

/**
 * A monitor of the VM: its id (address), name, owning thread (0 when unowned), its object (0 when
 * none), and the ids of the threads waiting to enter it and to be notified.
 */
public class J9Monitor {
	private final long id;
	private final String name;
	private final long owner;
	private final long objectAddr;
	private final Vector enterWaiterIds = new Vector();
	private final Vector notifyWaiterIds = new Vector();

	public J9Monitor(long id, String name, long owner, long objectAddr) {
		this.id = id;
		this.name = name;
		this.owner = owner;
		this.objectAddr = objectAddr;
	}

	public long getId() {
		return id;
	}

	public String getIdAsString() {
		return "0x" + Long.toHexString(id);
	}

	public String getName() {
		return name;
	}

	public long getOwner() {
		return owner;
	}

	public String getOwnerAsString() {
		// This returns null for an unowned monitor so callers can test for absence; an owner of 42
		// gives "0x2a".
		return 0 == owner ? null : "0x" + Long.toHexString(owner);
	}

	public long getObjectAddr() {
		return objectAddr;
	}

	public String getObjectAddrAsString() {
		// Unlike the owner, this is always formatted, giving "0x0" when there is no object.
		return "0x" + Long.toHexString(objectAddr);
	}

	public Vector getEnterWaiterIds() {
		return enterWaiterIds;
	}

	public Vector getNotifyWaiterIds() {
		return notifyWaiterIds;
	}

	public Vector getEnterWaiters() {
		return threads(enterWaiterIds);
	}

	public Vector getNotifyWaiters() {
		return threads(notifyWaiterIds);
	}

	/**
	 * Ids that J9JVMConsole does not know are dropped, so the result can be shorter than the id
	 * list; order is kept.
	 */
	private static Vector threads(Vector ids) {
		Vector ret = new Vector();
		for (int i = 0; i < ids.size(); i++) {
			GenericThread t = J9JVMConsole.getKnownThread((String) ids.get(i));
			if (null != t)
				ret.add(t);
		}
		return ret;
	}

	public String toString() {
		// The object part appears only when the object address is non-zero.
		return "\n" + name + " @ " + getIdAsString() + (0 == objectAddr ? "" : "  object " + getObjectAddrAsString());
	}
}
