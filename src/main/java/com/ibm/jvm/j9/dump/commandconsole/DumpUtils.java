package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.MemoryRange;

import java.util.Vector;

/**
 * Number and memory helpers shared by the console and the dump readers.
 */
public class DumpUtils {
    /**
     * Memory is read and scanned one MiB at a time rather than a whole range at once.
     */
    private static final int CHUNK = 1024 * 1024;

    /** Parses hex, with or without a leading 0x or 0X; a full 64-bit value may have its top bit set. */
    public static long parseLongHex(String hex) {
        // Parsed as unsigned so that, for example, "ffffffffffffffff" gives -1 instead of
        // overflowing.
        return Long.parseUnsignedLong(stripOff0x(hex.trim()), 16);
    }

    public static String stripOff0x(String s) {
        return (s.startsWith("0x") || s.startsWith("0X")) ? s.substring(2) : s;
    }

    public static long convertEndian(long l) {
        return Long.reverseBytes(l);
    }

    public static int convertEndian(int i) {
        return Integer.reverseBytes(i);
    }

    public static short convertEndian(short s) {
        return Short.reverseBytes(s);
    }

    /**
     * The addresses where the pattern stands in the dump's memory, from startAddr up to endAddr
     * (-1: no end), at addresses that are multiples of alignment, at most maxMatches of them
     * (0 or less: all). With verbose, each match is printed as it is found.
     */
    public static Vector findInMemory(Dump dump, byte[] pattern, long startAddr, long endAddr,
            int maxMatches, int alignment, boolean verbose) {
        Vector matches = new Vector();
        MemoryRange[] ranges = dump.getMemoryRanges();
        for (int r = 0; r < ranges.length; r++) {
            long from = ranges[r].getVaddr();
            long to = from + ranges[r].getSize();
            // Compared unsigned because addresses at or above 2^63 are negative as a long.
            if (Long.compareUnsigned(from, startAddr) < 0) from = startAddr;
            if (endAddr != -1 && Long.compareUnsigned(to, endAddr) > 0) to = endAddr;
            for (long chunk = from; Long.compareUnsigned(chunk, to) < 0; chunk += CHUNK) {
                // Reads pattern.length - 1 bytes past the chunk so that a match crossing into the
                // next chunk is still found. For a 4-byte pattern that is 1048579 bytes.
                int want = (int) Math.min(CHUNK + pattern.length - 1, to - chunk);
                byte[] bytes = dump.getMemoryBytes(chunk, want);
                // Memory that can't be read ends this range; the search goes on with the next one.
                if (null == bytes) break;
                // Only starts inside this chunk are tested, so a match in the overlap is reported
                // once, by the next chunk.
                for (int i = 0; i + pattern.length <= bytes.length && i < CHUNK; i++) {
                    // alignment must not be 0, since remainderUnsigned throws ArithmeticException
                    // for it.
                    if (Long.remainderUnsigned(chunk + i, alignment) != 0) continue;
                    int j = 0;
                    while (j < pattern.length && bytes[i + j] == pattern[j]) j++;
                    if (j < pattern.length) continue;
                    matches.add(Long.valueOf(chunk + i));
                    if (verbose) System.out.println("  match at 0x" + Long.toHexString(chunk + i));
                    if (maxMatches > 0 && matches.size() >= maxMatches) return matches;
                }
            }
        }
        return matches;
    }
}
