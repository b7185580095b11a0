package com.ibm.jvm.j9.dump.systemdump;

/**
 * The failing thread of a dump taken on a general protection fault (upper-case ids).
 */
public class J9Gpf {
	private String failingThread;
	private String failingNativeThread;

	/**
	 * Ids are stored as given, with no case change, so callers supply the upper-case form.
	 */
	public void setFailingThread(String id) {
		failingThread = id;
	}

	public void setFailingNativeThread(String id) {
		failingNativeThread = id;
	}

	public String getFailingThread() {
		return failingThread;
	}

	public String getFailingNativeThread() {
		return failingNativeThread;
	}
}
