package com.ibm.jvm.j9.dump.systemdump;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A few pages of dump memory, each read at once from the address first asked for. A request
 * longer than bypassShare of a page skips the cache; when every page is full, evictShare of
 * them (at least one), the least recently used, are emptied together.
 */
public class PageCache {
	public int pageSize;
	private final Page[] pages;
	private final double bypassShare;
	private final double evictShare;
	private long clock;

	public PageCache() {
		this(4, 1024 * 1024, 0.5, 0.25);
	}

	public PageCache(int pageCount, int pageSize, double bypassShare, double evictShare) {
		this.pageSize = pageSize;
		this.bypassShare = bypassShare;
		this.evictShare = evictShare;
		pages = new Page[pageCount];
		for (int i = 0; i < pageCount; i++)
			pages[i] = new Page();
	}

	/** The page holding the bytes, else an empty page to fill from address, else null. */
	public Page find(int range, long address, int length) {
		// With the defaults, requests longer than 524288 bytes (half of 1 MiB) get null and bypass
		// the cache.
		if (length > pageSize * bypassShare)
			return null;
		for (int i = 0; i < pages.length; i++)
			if (pages[i].holds(range, address, length)) {
				// A hit stamps the page from the clock shared by all pages, so it is evicted last.
				pages[i].used = ++clock;
				return pages[i];
			}
		// An empty page is returned unstamped; push stamps it when it is filled.
		for (int i = 0; i < pages.length; i++)
			if (pages[i].isEmpty())
				return pages[i];
		Page[] byAge = (Page[]) pages.clone();
		Arrays.sort(byAge, Comparator.comparingLong(p -> p.used));
		// Oldest stamps come first. With 4 pages and 0.25, max(1, 1) = 1 page is emptied; with 8
		// pages, 2. The oldest is returned for refilling, and the rest stay empty for later finds.
		for (int i = 0; i < Math.max(1, (int) (pages.length * evictShare)); i++)
			byAge[i].bytes = null;
		return byAge[0];
	}

	public class Page {
		private int range;
		private long start;
		private byte[] bytes;
		private long used;

		public boolean isEmpty() {
			return null == bytes;
		}

		public void push(int range, long start, byte[] bytes) {
			this.range = range;
			this.start = start;
			this.bytes = bytes;
			used = ++clock;
		}

		private boolean holds(int range, long address, int length) {
			// The whole request must lie in the page, in the same range; a partial overlap is a
			// miss.
			return null != bytes && range == this.range && address >= start
					&& address + length <= start + bytes.length;
		}

		/** The bytes asked for, or null when this page doesn't hold them all. */
		public byte[] pull(int range, long address, int length) {
			if (!holds(range, address, length))
				return null;
			int from = (int) (address - start);
			// A copy is returned, so callers can't change the cached bytes.
			return Arrays.copyOfRange(bytes, from, from + length);
		}
	}
}
