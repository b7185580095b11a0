package com.ibm.jvm.j9.dump.systemdump;

import java.util.Vector;

/**
 * A thread of the dumped process. Its id is its address as "0x" + lowercase hex; its monitor id,
 * in the same form, names the monitor it waits for (null when none).
 */
public class GenericThread {
	private final long id;
	private final String name;
	private final String state;
	private final String monitorId;
	private final boolean javaThread;
	private final long stackStart;
	private final long stackSize;
	/**
	 * May be null: the metadata handler creates native threads with no context.
	 */
	public ThreadContext context;
	private final Vector nativeFrames = new Vector();

	public GenericThread(long id, String name, String state, String monitorId, boolean javaThread,
			long stackStart, long stackSize, ThreadContext context) {
		this.id = id;
		this.name = name;
		this.state = state;
		this.monitorId = monitorId;
		this.javaThread = javaThread;
		this.stackStart = stackStart;
		this.stackSize = stackSize;
		this.context = context;
	}

	public String getThreadId() {
		// For example an id of 0xAB gives "0xab".
		return "0x" + Long.toHexString(id);
	}

	public String getThreadName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public String getMonitorId() {
		return monitorId;
	}

	public boolean isJavaThread() {
		return javaThread;
	}

	public long getStackstart() {
		return stackStart;
	}

	public long getStacksize() {
		return stackSize;
	}

	public void addNativeFrame(StackFrame frame) {
		nativeFrames.add(frame);
	}

	public boolean matchIdOrName(String idOrName) {
		// idOrName must not be null. The id matches in any case ("0XAB" matches); the name must
		// match exactly.
		return getThreadId().equalsIgnoreCase(idOrName) || idOrName.equals(name);
	}

	public String toString() {
		return "  " + getThreadId() + " " + name + " (state " + state
				+ (null == monitorId ? "" : ", waiting for monitor " + monitorId) + ")";
	}
}
