/*
 * Drives the console through ConsoleRun.console, whose first argument is the typed input and whose
 * rest are command-line arguments, and checks the printed text. The tests cover the banner and
 * prompt, help and help for the trace command, unknown commands, a missing or unreadable dump, and
 * bad options. They also cover the -i command file, -o output file and -w work directory,
 * including a nested ex file and how quit ends a session.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import static com.ibm.jvm.j9.dump.ConsoleRun.console;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ConsoleTest {

    @Test
    public void startsWithBannerAndPrompt() throws Exception {
        String out = console("");
        // The banner comes before anything else, and a "> " prompt follows on a line of its own.
        assertTrue(out, out.startsWith("(com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole) version 1.14"));
        assertTrue(out, out.contains("\n> "));
    }

    @Test
    public void helpListsTheCommands() throws Exception {
        String out = console("help\n");
        // Each command's help line starts on a new line indented by two spaces.
        for (String cmd : new String[] {"set workdir", "set output", "set dump", "set metadata", "ex ", "quit", "whatis"})
            assertTrue(cmd, out.contains("\n  " + cmd));
        assertFalse("held back until set metadata", out.contains("dis os"));
    }

    @Test
    public void helpTraceShowsEveryTraceSubcommand() throws Exception {
        // Upper-case HELP is accepted, so command words are matched regardless of case.
        String out = console("HELP trace\n");
        for (String sub : new String[] {"extract", "set", "datadir", "outfilename", "format", "display", "entries",
                "threads", "summary", "indent", "verbose", "symbolic"})
            assertTrue(sub, out.contains("trace " + sub));
    }

    @Test
    public void unknownCommandGetsItsMessage() throws Exception {
        // The whole unknown line is quoted back in the message.
        assertTrue(console("frobnicate now\n").contains("Unrecognised command: \"frobnicate now\""));
        assertTrue("a verb with a noun it doesn't know", console("set colour red\n").contains("Unrecognised command"));
    }

    @Test
    public void missingDumpIsReported() throws Exception {
        // A bare argument is taken as the dump file; when it is missing the console prints usage
        // and stops before the banner.
        String single = console("", "nosuchfile");
        assertTrue(single, single.contains("\"nosuchfile\" does not exist - invalid invocation"));
        assertTrue(single, single.contains("Usage info:"));
        assertFalse("exits without a session", single.contains("version 1.14"));
        // With -d the name is echoed as a SET DUMP command, followed by the same missing-file
        // message.
        String dashD = console("", "-dnosuchfile");
        assertTrue(dashD, dashD.contains("SET DUMP nosuchfile"));
        assertTrue(dashD, dashD.contains("\"nosuchfile\" does not exist"));
    }

    @Test
    public void badArgumentsShowTheUsage() throws Exception {
        String out = console("", "-xfoo");
        assertTrue(out, out.contains("Invalid invocation -x parameter invalid"));
        assertTrue(out, out.contains("Usage info:"));
        // A file that exists but holds plain text gets the unrecognised-dump message.
        String text = console("", Files.writeString(Files.createTempFile("text", ".txt"), "not a dump").toString());
        assertTrue(text, text.contains("exists and is readable, but is not recognised as a valid dump"));
    }

    @Test
    public void commandFileRunsWithOutputFileAndWorkDir() throws Exception {
        Path dir = Files.createTempDirectory("work");
        // in.txt runs "help set dump" and then ex on more.txt, whose whatis needs a dump that is
        // never set.
        Path in = Files.writeString(dir.resolve("in.txt"), "help set dump\nex " + dir.resolve("more.txt") + "\n");
        Files.writeString(dir.resolve("more.txt"), "whatis 0x10\n");
        Path out = dir.resolve("out.txt");
        // -i, -o and -w take their values joined to the flag, with no space.
        String screen = console("", "-i" + in, "-o" + out, "-w" + dir);
        String file = Files.readString(out);
        assertTrue(file, file.contains("Opens a system dump"));
        assertTrue("nested ex needs a dump for whatis", file.contains("\"Set dump\" needs to be run before this command!"));
        // Command output goes to out.txt only; the screen still gets the work directory message.
        assertFalse("output goes to the file", screen.contains("Opens a system dump"));
        assertTrue(screen, screen.contains("Work directory is " + dir));
    }

    @Test
    public void commandFileEndsTheSessionAtItsEndOrAtQuit() throws Exception {
        Path dir = Files.createTempDirectory("work");
        // The session stops at quit inside the nested file: "help quit" runs, but neither the
        // nested "help set dump" nor the outer "help ex" does. The piped "help" is never read
        // because a command file was given.
        Path in = Files.writeString(dir.resolve("in.txt"), "ex " + dir.resolve("more.txt") + "\nhelp ex\n");
        Files.writeString(dir.resolve("more.txt"), "help quit\nquit\nhelp set dump\n");
        Path out = dir.resolve("out.txt");
        console("help\n", "-i" + in, "-o" + out);
        String file = Files.readString(out);
        assertTrue(file, file.contains("Ends the session."));
        assertFalse("after quit", file.contains("Opens a system dump") || file.contains("Runs each line"));
        assertFalse("standard input is not read", file.contains("\n> ") || file.contains("Commands:"));
    }

    @Test
    public void quitEndsTheSession() throws Exception {
        String out = console("quit\nhelp\n");
        assertFalse(out.contains("Commands:"));
        // Splitting on the prompt with limit -1 gives one more part than prompts, so exactly one
        // prompt is printed and the "help" after quit is never read.
        assertEquals(1, out.split("\n> ", -1).length - 1);
    }
}
