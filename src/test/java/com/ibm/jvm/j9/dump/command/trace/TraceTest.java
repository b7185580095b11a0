/*
 * Runs the console's trace subcommands against one dump, built once for the class from the example
 * description in the 32-bit little-endian ELF format, and checks what they print and write. Each
 * test passes a list of commands to ConsoleRun.commands and asserts on the combined output text.
 * Extract and format also write files beside the dump, which the tests read back byte by byte or
 * line by line. The last test builds a second dump with no trace lines and checks that its summary
 * shows no entries.
 */
package com.ibm.jvm.j9.dump.command.trace;

import static com.ibm.jvm.j9.dump.ConsoleRun.commands;
import static com.ibm.jvm.j9.dump.ConsoleRun.dump;
import static com.ibm.jvm.j9.dump.ConsoleRun.example;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** The trace subcommands on the README's example: t1 wrote three entries, t2 one. */
public class TraceTest {
    /**
     * Shared by every test; extract and format with no file name write next to it as <dump>.trc
     * and <dump>.trc.fmt, as the assertions show.
     */
    private static Path dump;

    /**
     * Runs once before any test, so the dump file is built a single time and reused; "elf32le"
     * makes its buffers little-endian, which is why the extracted file is read that way below.
     */
    @BeforeClass
    public static void writeDump() throws Exception {
        dump = dump(example(), "elf32le");
    }

    /**
     * Expected display of all four entries sorted by time: t1 at 1000, t2 at 1002, then t1 at 1005
     * and 1010, so t2's single entry falls between t1's.
     */
    private static final String ENTRIES = "0x2000  j9vm  >0x9000 amount 50\n0x2100  j9vm  note: waiting\n"
            + "0x2000  j9vm  note: depositing\n0x2000  j9vm  <0x9000\n";

    @Test
    public void extractWritesHeaderAndBuffersInChainOrder() throws Exception {
        Path named = dump.resolveSibling("named.trc");
        // The first extract has no name, so its message names <dump>.trc; the second writes
        // named.trc, which is the file checked below.
        String out = commands(dump, "trace extract", "trace extract " + named);
        assertTrue(out, out.contains("Wrote 2 trace buffers, 552 bytes, to " + dump + ".trc"));
        byte[] trace = Files.readAllBytes(named);
        // 552 bytes is a 40-byte header plus two 256-byte buffers: 40 + 2 * 256 = 552, matching
        // the offsets read below.
        assertEquals(552, trace.length);
        assertEquals("UTTH", new String(trace, 0, 4));
        // Each buffer starts with its thread's address as an 8-byte little-endian value, so the
        // chain order shows as 0x2000 then 0x2100.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(trace).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals("t1's buffer first, after the 40-byte header", 0x2000, b.getLong(40));
        assertEquals("t2's buffer second", 0x2100, b.getLong(40 + 256));
    }

    @Test
    public void setReadsAnExistingTraceFile() throws Exception {
        Path copy = dump.resolveSibling("copy.trc");
        commands(dump, "trace extract " + copy);
        // The metadata file beside the dump is refused as a trace file, the copied extract is
        // taken, and summary then names that copy.
        String out = commands(dump, "trace set " + dump + ".xml", "trace set " + copy, "trace summary");
        assertTrue(out, out.contains("\"" + dump + ".xml\" is not a trace file"));
        assertTrue(out, out.contains("Trace file is " + copy));
        assertTrue(out, out.contains("Trace file " + copy + "\n"));
    }

    @Test
    public void displayShowsTheFormattedEntriesInTimeOrder() throws Exception {
        // "trace dis 2" shows only the two earliest entries yet still reports the total of 4; a
        // count that is not a number is refused.
        String out = commands(dump, "trace display", "trace dis 2", "trace display x");
        assertTrue(out, out.contains(ENTRIES + "4 of 4 trace entries shown"));
        assertTrue(out, out.contains("0x2000  j9vm  >0x9000 amount 50\n0x2100  j9vm  note: waiting\n2 of 4 trace entries shown"));
        assertTrue(out, out.contains("\"x\" is not a number of entries"));
    }

    @Test
    public void entriesSetsHowManyDisplayShows() throws Exception {
        // With no number, "trace entries" reports the current limit of 100; after setting it to 1
        // a plain display shows only the earliest entry.
        String out = commands(dump, "trace entries", "trace entries 1", "trace display");
        assertTrue(out, out.contains("trace display shows 100 entries"));
        assertTrue(out, out.contains("trace display shows 1 entries\n0x2000  j9vm  >0x9000 amount 50\n1 of 4 trace entries shown"));
    }

    @Test
    public void threadsListsThemOrLimitsDisplayAndFormat() throws Exception {
        // The thread filter is given in hex without 0x: "2100" keeps only t2's entry, and the
        // limit also holds for format, which writes just 1 entry.
        String out = commands(dump, "trace threads", "trace threads 2100", "trace display", "trace format");
        assertTrue(out, out.contains("  0x2000  3 entries\n  0x2100  1 entries\n2 threads in the trace"));
        assertTrue(out, out.contains("limited to threads 2100\n0x2100  j9vm  note: waiting\n1 of 1 trace entries shown"));
        assertTrue(out, out.contains("Formatted 1 trace entries"));
    }

    @Test
    public void formatWritesEveryEntryWithTimeAndTracePoint() throws Exception {
        Path out = dump.resolveSibling("fmt.txt");
        // The first format writes to <dump>.trc.fmt; after outfilename the second writes to
        // fmt.txt, whose lines are compared.
        String said = commands(dump, "trace format", "trace outfilename " + out, "trace format");
        assertTrue(said, said.contains("Formatted 4 trace entries into " + dump + ".trc.fmt"));
        assertTrue(said, said.contains("Trace output file is " + out + "\nFormatted 4 trace entries into " + out));
        // Each line holds thread, time, component.tracepoint id and the filled-in template, in
        // time order.
        assertArrayEquals(new String[] {"0x2000  1000  j9vm.1  >0x9000 amount 50", "0x2100  1002  j9vm.3  note: waiting",
                "0x2000  1005  j9vm.3  note: depositing", "0x2000  1010  j9vm.2  <0x9000"},
                Files.readAllLines(out).toArray());
    }

    @Test
    public void outfilenameIsTheFormatOutputOnly() throws Exception {
        Path out = dump.resolveSibling("only.fmt");
        // outfilename moves only format's output: extract still writes <dump>.trc, and summary
        // still counts all 4 entries.
        String said = commands(dump, "trace outfilename " + out, "trace extract", "trace format", "trace summary");
        assertTrue(said, said.contains("to " + dump + ".trc\nFormatted 4 trace entries into " + out));
        assertTrue(said, said.contains("  entries: 4"));
    }

    @Test
    public void indentVerboseAndSymbolicChangeTheDisplay() throws Exception {
        // Verbose adds time and trace point id, symbolic turns 0x9000 into the method name, and
        // indent shifts t1's note by two spaces because it lies between t1's entry and exit; t2's
        // note has no open entry and stays unindented. An unknown value gets the usage hint.
        String out = commands(dump, "trace indent on", "trace verbose on", "trace symbolic on", "trace display",
                "trace indent maybe");
        assertTrue(out, out.contains("INDENT is on\nVERBOSE is on\nSYMBOLIC is on\n"
                + "0x2000  1000  j9vm.1  >demo/Account::deposit(I)V amount 50\n0x2100  1002  j9vm.3  note: waiting\n"
                + "0x2000  1005  j9vm.3    note: depositing\n0x2000  1010  j9vm.2  <demo/Account::deposit(I)V\n"));
        assertTrue(out, out.contains("Use \"trace indent on\" or \"off\""));
    }

    @Test
    public void datadirNamesWhereTheTemplatesAre() throws Exception {
        // The new empty directory has no J9TraceFormat.dat, so entries show "?" and the raw trace
        // point number; pointing back at the dump's folder brings back the formatted text.
        Path empty = Files.createTempDirectory("nodata");
        String out = commands(dump, "trace datadir " + empty, "trace display 1", "trace datadir " + dump.getParent(),
                "trace display 1", "trace datadir /no/such/dir");
        assertTrue(out, out.contains("No trace format file " + empty + "/J9TraceFormat.dat: use \"trace datadir\"\n"
                + "0x2000  ?  trace point 1 (no template)"));
        assertTrue(out, out.contains("Trace format files are read from " + dump.getParent() + "\n0x2000  j9vm  >0x9000 amount 50"));
        assertTrue(out, out.contains("\"/no/such/dir\" is not a directory"));
    }

    @Test
    public void unknownSubcommandShowsTheTraceHelp() throws Exception {
        String out = commands(dump, "trace nonsense");
        assertTrue(out, out.contains(" Unrecognised TRACE subcommand \"NONSENSE\"\n\ntrace <subcommand>\n\ttrace extract"));
        // Removing every line that starts with "trace", including tracepoint and tracebuffer
        // lines, leaves a dump with no trace data, written here as 64-bit ELF.
        assertFalse(commands(dump(example().replaceAll("\ntrace[^\n]*", ""), "elf64le"), "trace summary")
                .contains("entries:"));
    }
}
