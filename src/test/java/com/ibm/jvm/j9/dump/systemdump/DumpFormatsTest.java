/*
 * Builds the example dump in each of seven formats, opens each in a console session and checks the
 * word size, byte order and system that dis os reports. It also checks that an object in the heap
 * region and the trace data in the region above the heaps read back correctly.
 */
package com.ibm.jvm.j9.dump.systemdump;

import static com.ibm.jvm.j9.dump.ConsoleRun.session;
import static com.ibm.jvm.j9.dump.ConsoleRun.dump;
import static com.ibm.jvm.j9.dump.ConsoleRun.example;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** The README's example, written in each format, opens and its memory reads back right. */
@RunWith(Parameterized.class)
public class DumpFormatsTest {
    private final String format, bits, order, system;

    public DumpFormatsTest(String format, String bits, String order, String system) {
        this.format = format;
        this.bits = bits;
        this.order = order;
        this.system = system;
    }

    /**
     * The name "{0}" labels each run by its format string.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> formats() {
        // Each row gives the format argument, then the word size, byte order and system name that
        // dis os is expected to print for it.
        return Arrays.asList(new Object[][] {
            {"elf64le", "64bit", "Little Endian", "linux"},
            {"elf32be", "32bit", "Big Endian", "linux"},
            {"elf32le", "32bit", "Little Endian", "linux"},
            {"elf64be", "64bit", "Big Endian", "linux"},
            {"win", "64bit", "Little Endian", "windows"},
            {"aix", "32bit", "Big Endian", "AIX"},
            {"zos", "64bit", "Big Endian", "zOS"},
        });
    }

    @Test
    public void opensAndReadsTwoRegions() throws Exception {
        Path dump = dump(example(), format);
        // One session runs all three commands; dis object decodes the class word, lock word and
        // fields at 0x100060.
        String out = session(dump, "dis os", "dis object 0x100060", "trace summary");
        assertTrue(out, out.contains("\t" + bits + "\n\t" + order));
        assertTrue(out, out.contains("System         : " + system));
        // the heap region: an object with its class word, lock word and fields
        assertTrue(out, out.contains("demo/Account @ 0x100060  size=32  lock word=0x0\n\tbalance (I) = -5\n\towner (Ljava/lang/Object;) = 0x0"));
        // the region above the heaps: the trace header and the buffer chain
        assertTrue(out, out.contains("VM level: stand-in VM 20261201_01"));
        assertTrue(out, out.contains("buffers: 2"));
    }
}
