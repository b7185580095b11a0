/*
 * Opens the example dump directly through Dump and checks how memory reads behave. It compares a
 * page-cached read with a raw read, checks that reads are trimmed at a range's end, and checks the
 * null or IOException for an unmapped address. It also covers range lookup, pointer decoding in a
 * 32-bit big-endian dump and PageCache's least-recently-used eviction.
 */
package com.ibm.jvm.j9.dump.systemdump;

import static com.ibm.jvm.j9.dump.ConsoleRun.dump;
import static com.ibm.jvm.j9.dump.ConsoleRun.example;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** How Dump finds and reads memory: ranges and the page cache. */
public class DumpMemoryTest {

    @Test
    public void readsThroughThePageCacheAndStopsAtRangeEnds() throws Exception {
        // a minidump: its reads go through the page cache; the heap ends at 0x101000
        Dump dump = Dump.getDump(dump(example(), "win").toString());
        // 64 raw bytes from the heap start; bytes 16 to 24 of them must equal the 8 cached bytes
        // at 0x100010.
        byte[] direct = dump.getRawMemoryBytes(0x100000, 64);
        assertArrayEquals("cached read equals direct read", Arrays.copyOfRange(direct, 16, 24), dump.getMemoryBytes(0x100010, 8));
        assertEquals("class word of the object at 0x100060", 0x8100, dump.readPtr(0x100060));
        // A 64-byte request at 0x100ff8 gets 8 bytes because the range ends at 0x101000: 0x101000
        // - 0x100ff8 = 8.
        assertEquals("trimmed at the end of its range", 8, dump.getMemoryBytes(0x100ff8, 64).length);
        assertNull("no range holds it", dump.getMemoryBytes(0x50, 4));
        try {
            dump.readPtr(0x50);
            fail("unmapped address read");
        } catch (IOException expected) {
        }
        // 0x101000 is the first address past the heap, so no range holds it, and 0x110000 lies in
        // a range found at a higher index.
        assertEquals(-1, dump.findWhichMemoryRange(0x101000));
        assertTrue(dump.findWhichMemoryRange(0x110000) > dump.findWhichMemoryRange(0x100000));
    }

    @Test
    public void decodesAFourBytePointerOfABigEndianDump() throws Exception {
        Dump dump = Dump.getDump(dump(example(), "elf32be").toString());
        // A 4-byte pointer is read from index 1, most significant byte first: 12 34 56 78 gives
        // 0x12345678, and byte 0 is skipped.
        assertEquals(0x12345678L, dump.readPtr(new byte[] {0, 0x12, 0x34, 0x56, 0x78}, 1));
    }

    @Test
    public void pageCacheEvictsTheLeastRecentlyUsed() {
        // Two pages of 16 bytes each; with these arguments a 9-byte read, more than half a page,
        // is refused, while 4- and 8-byte reads are served.
        PageCache cache = new PageCache(2, 16, 0.5, 0.5);
        assertNull("longer than half a page: not cached", cache.find(0, 0x1000, 9));
        PageCache.Page a = cache.find(0, 0x1000, 4);
        a.push(0, 0x1000, new byte[16]);
        PageCache.Page b = cache.find(0, 0x2000, 4);
        b.push(0, 0x2000, new byte[16]);
        // Finding a again makes it the most recently used, which leaves b as the eviction
        // candidate.
        assertSame(a, cache.find(0, 0x1008, 8));
        // pull gives null when the range index differs from the one pushed, or when the read runs
        // past the page's end (0x100c + 8 > 0x1010).
        assertNull("another range's bytes", a.pull(1, 0x1008, 4));
        assertNull("past the page's end", a.pull(0, 0x100c, 8));
        // With both pages in use, a third address reuses b's page object, now emptied.
        PageCache.Page c = cache.find(0, 0x3000, 4);
        assertSame("b was used longest ago", b, c);
        assertTrue(c.isEmpty());
    }
}
