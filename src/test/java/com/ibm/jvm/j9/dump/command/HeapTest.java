/*
 * Runs the heap commands against a dump written from the README example in the elf64le format and
 * checks both their printed output and the files they leave beside the dump. The shared dump is
 * written once before the tests; the test that needs its own heap layout writes a second one.
 */
package com.ibm.jvm.j9.dump.command;

import static com.ibm.jvm.j9.dump.ConsoleRun.commands;
import static com.ibm.jvm.j9.dump.ConsoleRun.dump;
import static com.ibm.jvm.j9.dump.ConsoleRun.example;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** dis os, dis object, the names index file and the heap dump, on the README's example. */
public class HeapTest {
    private static Path dump;

    @BeforeClass
    public static void writeDump() throws Exception {
        dump = dump(example(), "elf64le");
    }

    /**
     * The three class instances total 64 + 16 = 80 bytes, and the two arrays add 48 + 40 = 88.
     */
    private static final String SUMMARY = "Object Summary\n"
            + "  [demo/Account  has 1 instances (total size= 48)\n"
            + "  [I  has 1 instances (total size= 40)\n"
            + "  demo/Account  has 2 instances (total size= 64)\n"
            + "  java/lang/Object  has 1 instances (total size= 16)\n\n\n"
            + "\tTotal number of class instances = 3\n\tTotal size of class instances   = 80 bytes\n\n"
            + "\tTotal number of objects = 2\n\tTotal size of objects   = 88 bytes\n\n\tTotal locked objects    = 2";

    @Test
    public void disOsSummarisesTheHeapAndReusesItsIndex() throws Exception {
        String out = commands(dump, "dis os", "dis os", "help");
        assertTrue(out, out.contains("Names index file in use is: " + dump + ".names"));
        // Splitting with limit -1 yields one more piece than there are matches, so 3 means the
        // summary printed for both dis os runs.
        assertEquals(out, 3, out.split(java.util.regex.Pattern.quote(SUMMARY), -1).length);
        assertEquals("5 objects and the key line", 6, Files.readAllLines(Path.of(dump + ".names")).size());
        // Counts occurrences of the heapdump entry: it is offered once over the whole session.
        assertEquals("offered once", 1, out.split("\n  heapdump ", -1).length - 1);
    }

    @Test
    public void disOsOfAClassListsItsInstances() throws Exception {
        // Seven 16-byte objects sit at 0x100000 through 0x100060; each int array takes a 24-byte
        // header plus 4 bytes per element, rounded up to 8, so 1, 7 and 3 elements give 32, 56 and
        // 40.
        Path seven = dump("class 0x8000 java/lang/Object size=16\nclass 0x8100 demo/Account size=32\n"
                + "heap default 0x100000 4096\n" + java.util.stream.IntStream.rangeClosed(1, 7)
                .mapToObj(i -> "object o" + i + " java/lang/Object\n").collect(java.util.stream.Collectors.joining())
                + "class 0x8200 [I size=0\nobject a1 [I 1\nobject a2 [I 1 2 3 4 5 6 7\nobject a3 [I 1 2 3\n", "elf64le");
        // The first lookup comes before any dis os and must be refused.
        String out = commands(seven, "dis os java/lang/Object", "dis os", "dis os java/lang/Object", "dis os demo/Account");
        assertTrue(out, out.contains("\"dis os\" needs to be run first"));
        // Addresses print five to a line, in heap order.
        assertTrue(out, out.contains("There are 7 instances of java/lang/Object ....\n\n"
                + "  0x100000  0x100010  0x100020  0x100030  0x100040\n  0x100050  0x100060\n"));
        assertTrue(out, out.contains("0 object instances for class \"demo/Account\""));
        assertTrue("the sum of 32, 56 and 40", out.contains("[I  has 3 instances (total size= 128)"));
    }

    @Test
    public void disObjectShowsObjectsByAddressOrClass() throws Exception {
        // Addresses are given with and without 0x, by class name, at an address that starts no
        // object, and as garbage.
        String out = commands(dump, "dis os", "dis object 0x100000", "dis object 100080", "dis object [demo/Account",
                "dis object 0x100030", "dis object nonsense!");
        // Lock word 0x2001 carries thread 0x2000 above the low byte, which holds 1.
        assertTrue(out, out.contains("demo/Account @ 0x100000  size=32  lock word=0x2001\n\tbalance (I) = 100\n"
                + "\towner (Ljava/lang/Object;) = 0x100020"));
        assertTrue(out, out.contains("[I @ 0x100080  size=40  lock word=0x0\n\tlength=3: 1 2 3"));
        // Three 8-byte references after the 24-byte header make 48 bytes; the null element prints
        // as 0x0.
        assertTrue(out, out.contains("[demo/Account @ 0x1000a8  size=48  lock word=0x0\n\tlength=3: 0x100000 0x100060 0x0\n"
                + "\n===================================================="));
        assertTrue(out, out.contains("0x100030 not recognized as a valid object"));
        assertTrue(out, out.contains(" nonsense! is invalid"));
    }

    @Test
    public void heapdumpWritesClassesObjectsAndReferences() throws Exception {
        // heapdump is unrecognised until dis os has run.
        String out = commands(dump, "heapdump", "dis os", "heapdump");
        Path file = Path.of(dump + ".heapdump.txt");
        assertTrue(out, out.contains("Unrecognised command: \"heapdump\""));
        assertTrue(out, out.contains("Heap dump written to " + file + ": 4 classes, 5 objects"));
        String heap = Files.readString(file);
        assertTrue(heap, heap.contains("CLS 0x8300 [demo/Account size=0\n"));
        assertTrue(heap, heap.contains("OBJ 0x100000 32 demo/Account\nREF 0x100020\nOBJ 0x100020 16 java/lang/Object\nOBJ 0x100060 32 demo/Account\n"));
        // The null element is left out of the REF line.
        assertTrue(heap, heap.contains("OBJ 0x1000a8 48 [demo/Account\nREF 0x100000 0x100060\n"));
    }
}
