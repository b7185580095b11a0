/*
 * Checks set metadata and the commands that read its class, method and monitor model, on dumps
 * written from the README example. Most tests share one dump whose .xml sits beside it, so
 * metadata is there from the start; the first test moves the .xml away to begin a session without
 * it.
 */
package com.ibm.jvm.j9.dump.command;

import static com.ibm.jvm.j9.dump.ConsoleRun.commands;
import static com.ibm.jvm.j9.dump.ConsoleRun.dump;
import static com.ibm.jvm.j9.dump.ConsoleRun.example;
import static com.ibm.jvm.j9.dump.ConsoleRun.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** "set metadata" and the jobs that read the class, method and monitor model it fills. */
public class MetadataTest {
    private static Path dump;

    @BeforeClass
    public static void writeDump() throws Exception {
        dump = dump(example(), "elf64le");
    }

    @Test
    public void setMetadataOffersTheHeldBackCommandsOnce() throws Exception {
        // A second dump, so moving its metadata leaves the shared one intact.
        Path other = dump(example(), "elf64le");
        Path meta = Files.move(Path.of(other + ".xml"), other.resolveSibling("meta.xml"));
        // Steps in order: help without metadata, a file that is not XML, a missing file, the moved
        // file by bare name, help again, and a repeat.
        String out = commands(other, "help", "set metadata " + other.resolveSibling("description.txt"),
                "set metadata nosuch.xml", "set metadata meta.xml", "help", "set metadata " + meta);
        // The second help's header splits the output into before and after the metadata load.
        int second = out.indexOf("Commands:", out.indexOf("Commands:") + 1);
        assertFalse(out.substring(0, second).contains("dis class"));
        assertTrue(out, out.contains("File not valid xml - needs to exist and start \"<?xml version=\""));
        // A bare name resolves against the dump's folder, which the session passes with -w.
        assertTrue(out, out.contains("File \"" + other.getParent() + "/nosuch.xml\" not found"));
        assertTrue("found in the work directory", out.contains("Metadata read from " + meta));
        // Two pieces mean one occurrence.
        assertEquals("GPF details once", 2, out.split("GPF details").length);
        assertTrue(out.substring(second).contains("dis class"));
        assertTrue(out.substring(second).contains("dis jitm"));
        assertTrue(out, out.contains("\"set metadata\" has already been done for this session"));
    }

    @Test
    public void gpfDumpShowsTheFaultAndTheWarning() throws Exception {
        // A session of just quit shows what opening the dump prints.
        String out = session(dump, "quit");
        assertTrue(out, out.contains("GPF details\n=====================\n\n\nUnhandled exception: SIGSEGV in demo/Account.deposit at 0xa010"));
        assertTrue(out, out.contains("!!!! WARNING - WARNING - WARNING !!!!"));
        // Dropping the gpf lines from the description removes the section.
        String noGpf = session(dump(example().replaceAll("\ngpf [^\n]*", ""), "elf64le"), "quit");
        assertFalse(noGpf, noGpf.contains("GPF details"));
    }

    @Test
    public void disClassShowsFieldsStaticsAndMethods() throws Exception {
        String out = commands(dump, "dis class demo/Account", "dis class no/Such");
        assertTrue(out, out.contains("Class demo/Account @ 0x8100  instance size=32  loader=0x7000\n Fields:\n"
                + "\tbalance  I  offset=16\n\towner  Ljava/lang/Object;  offset=24\n Statics:\n\topened  I  = 2\n Methods:\n"
                + "\tdeposit(I)V  byte code 0x9000-0x903f  jitted 0xa000-0xa0ff\n\tclose()V  byte code 0x9040-0x905f"));
        assertTrue(out, out.contains("Cannot find a class called \"no/Such\""));
    }

    @Test
    public void disClsListsClassesSortedAndOneWithItsInstances() throws Exception {
        // dis cls runs before and after dis os; only the later listings carry object counts.
        String out = commands(dump, "dis cls", "dis os", "dis cls *", "dis cls demo/Account");
        assertTrue(out, out.contains("[0x8100    instance size=0\n[I    instance size=0\ndemo/Account    instance size=32\n"
                + "java/lang/Object    instance size=16\n"));
        assertTrue(out, out.contains("demo/Account    instance size=32    object count=2\njava/lang/Object    instance size=16    object count=1"));
        assertTrue(out, out.contains("demo/Account    instance size=32    object count=2\n  \n    0x100000  0x100060"));
    }

    @Test
    public void disJitmListsJittedMethods() throws Exception {
        // dis jitm waits on dis os, and close, which has no jitted range, is not listed.
        String out = commands(dump, "dis jitm", "dis os", "dis jitm");
        assertTrue(out, out.contains("\"Dis os\" needs to be run before this command!"));
        assertTrue(out, out.contains("\tdemo/Account::deposit(I)V  start=0xa000  end=0xa0ff\nfinished \"dis jitm\""));
        assertFalse("not jitted", out.contains("close()V  start"));
    }

    @Test
    public void whatisTellsWhatAnAddressIs() throws Exception {
        // Addresses cover a class, a monitor and 0x10 past it, byte code, jitted code given
        // without 0x, outside every heap, an object start, inside an object, and a non-hex string.
        String out = commands(dump, "whatis 0x8100", "whatis 0x4100", "whatis 0x4110", "whatis 0x903f",
                "whatis a010", "whatis 0x50", "whatis 0x100000", "whatis 0x100028", "whatis zz");
        assertTrue(out, out.contains("\"0x8100 is the address of the java/lang/Class object ....\n\t\t .... for: demo/Account"));
        assertTrue(out, out.contains("\"0x4100\" is a monitor: objectLock"));
        assertTrue(out, out.contains("\"0x4110\": This is close to a monitor (objectLock @0x4100"));
        // 0x903f is the last byte of deposit's byte code range, so the range end is inclusive.
        assertTrue(out, out.contains("\"0x903f\" is within the byte code range (0x9000 thru 0x903f)...\n\t\tfor method \"deposit\""));
        assertTrue(out, out.contains("\"a010\" is within the jitted code range (0xa000 thru 0xa0ff) for method \"deposit\""));
        assertTrue(out, out.contains("\"0x50 is NOT within any known heap segment (heapId = -1)\n\t"));
        assertTrue(out, out.contains("\"0x100000 is start of an object - an instance of demo/Account"));
        // 0x100028 is 8 bytes past the object at 0x100020.
        assertTrue(out, out.contains("\"0x100028 is within an object on the heap.  Offset 8 within java/lang/Objectinstance @ 0x100020"));
        assertTrue(out, out.contains("\"zz\" is not a hex address"));
    }
}
