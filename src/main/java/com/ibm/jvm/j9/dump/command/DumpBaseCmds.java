/*
 * Runs the session's base commands. go parses the line with CommandDetails and dispatches on verb
 * and noun to set the work directory, redirect standard output, open the dump, run a command file
 * line by line through DumpConsole.runCommand, end the session, show help, or describe an address
 * via J9JVMBaseCmds.whatis. Opening the dump stores it in DumpConsole and in the "dump" property,
 * then runs "set metadata" on the dump's companion XML when that file exists. checkCommandValidity
 * blocks commands flagged setDumpRun until a dump is set; in this set, only whatis has that flag.
 */
package com.ibm.jvm.j9.dump.command;

import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.GenericThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The commands that every dump session has: set workdir, set output, set dump, ex, help, quit
 * and whatis.
 */
public class DumpBaseCmds extends CommandPlugin {

    private static GenericThread currentThread;
    private final Command[] myCommands;

    public DumpBaseCmds() {
        myCommands = new Command[] {
            new Command("set", "workdir", this, false, false, false, "Identifies a writeable work directory"),
            new Command("set", "output", this, false, false, false, "Sends all further output to a file"),
            new Command("set", "dump", this, false, false, false, "Identifies the dump file (or a zip holding it)"),
            new Command("ex", "*", this, false, false, false, "Runs each line of a file as a command"),
            new Command("help", "*", this, false, false, false, "Lists the commands, or explains one topic"),
            new Command("quit", "*", this, false, false, false, "Ends the session"),
            new Command("whatis", "*", this, true, false, false, "Says what is known of a hex address"),
        };
    }

    public static void setCurrentThread(GenericThread thread) {
        currentThread = thread;
    }

    public String go(String input, String extra) {
        CommandDetails cd = new CommandDetails(input);
        String verb = cd.getVerb();
        String noun = cd.getNoun();
        // arg is everything after the verb as typed, with case kept. For "help trace format" it is
        // "trace format", while cd.getRest() would give only "format".
        String arg = (null == noun) ? "" : input.trim().split("\\s+", 2)[1].trim();

        if (verb.equals("SET") && noun.equals("WORKDIR")) {
            // The path is the rest of the line after "set workdir", with case kept. getWorkDir
            // uses this property ahead of the dump's folder.
            if (!new File(cd.getRest()).isDirectory())
                return "\"" + cd.getRest() + "\" is not a directory";
            Console.setProperty("WORKDIR", cd.getRest());
            return "Work directory is " + cd.getRest();
        } else if (verb.equals("SET") && noun.equals("OUTPUT")) {
            try {
                // Autoflush is on, so each println reaches the file at once. doOutput prints
                // through System.out, so every later message goes to this file. Success returns
                // null, so nothing is printed.
                System.setOut(new PrintStream(new FileOutputStream(cd.getRest()), true));
            } catch (FileNotFoundException e) {
                return "Cannot write to \"" + cd.getRest() + "\"";
            }
            return null;
        } else if (verb.equals("SET") && noun.equals("DUMP")) {
            return doSetDump(cd.getRest());
        } else if (verb.equals("EX")) {
            // Each line runs as if typed, so the file may hold any command. After a "quit" in the
            // file, runCommand ignores the remaining lines, though the reader still reads to the
            // end.
            try (BufferedReader in = new BufferedReader(new FileReader(arg))) {
                for (String line = in.readLine(); null != line; line = in.readLine())
                    DumpConsole.runCommand(line);
            } catch (IOException e) {
                return "Cannot read command file \"" + arg + "\"";
            }
            return null;
        } else if (verb.equals("QUIT")) {
            DumpConsole.endSession();
            return null;
        } else if (verb.equals("HELP")) {
            return doHelp(arg);
        } else if (verb.equals("WHATIS")) {
            try {
                // A NumberFormatException from the hex text is reported as a bad address instead
                // of reaching the command loop.
                return J9JVMBaseCmds.whatis(arg, DumpUtils.parseLongHex(arg), this);
            } catch (NumberFormatException e) {
                return "\"" + arg + "\" is not a hex address";
            }
        }
        return null;
    }

    private String doSetDump(String fileName) {
        // Once metadata is loaded the dump can't be replaced; this is checked before the file is
        // examined at all.
        if (J9JVMBaseCmds.isSetMetaDataDone())
            return "\"set dump\" has already been done for this session";
        // dumpStat returns bit flags, and each test below reports the first flag missing. For
        // example, a file that exists but can't be read has FILE_EXISTS set and FILE_READABLE
        // clear, so it gets the second message.
        int stat = Dump.dumpStat(fileName);
        if ((stat & Dump.FILE_EXISTS) == 0)
            return "\"" + fileName + "\" does not exist";
        if ((stat & Dump.FILE_READABLE) == 0)
            return "\"" + fileName + "\" exists but is not readable";
        if ((stat & Dump.DUMP_SUPPORTED) == 0)
            return "\"" + fileName + "\" exists and is readable, but is not recognised as a valid dump";
        Dump dump;
        try {
            dump = Dump.getDump(fileName);
        } catch (FileNotFoundException e) {
            return "\"" + fileName + "\" could not be opened";
        }
        // The dump and its name are stored before "set metadata" runs, so getWorkDir and
        // checkCommandValidity already see this dump.
        DumpConsole.setTheDump(dump);
        Console.setProperty("dump", fileName);

        // The metadata comes beside the dump (or in its zip) as <dumpfilename>.xml; the dump's
        // details are shown after it, as it sets some of them
        String xml = dump.getDumpName() + ".xml";
        String result = null;
        if (!new File(xml).isFile())
            result = "No metadata file \"" + xml + "\" found: use \"set metadata <file>\"";
        else
            DumpConsole.runCommand("set metadata " + xml);
        // Sent through the observer, so the dump's details print after any output of "set
        // metadata" and before the message returned to the caller.
        notifyObservers("Dump file " + dump.getDumpName() + "\n" + dump);
        return result;
    }

    private String doHelp(String topic) {
        if (!topic.equals("")) {
            // The topic is upper-cased and its runs of whitespace collapsed to match the
            // upper-case keys Console.addHelp stores. For example, "trace   display" looks up
            // "TRACE DISPLAY".
            String text = Console.getHelp(topic.toUpperCase().replaceAll("\\s+", " "));
            return (null == text) ? "No help for \"" + topic + "\"" : text;
        }
        StringBuffer sb = new StringBuffer("Commands:");
        for (Command cmd : DumpConsole.getCommands()) {
            // A "*" noun is left out of the shown name, so "quit *" lists as "quit" and "set dump"
            // as "set dump". Each row pads the name to 16 columns.
            String name = cmd.getVerb() + (cmd.getNoun().equals("*") ? "" : " " + cmd.getNoun());
            sb.append(String.format("%n  %-16s %s", name.toLowerCase(), cmd.getHelp()));
        }
        return sb.toString();
    }

    public String cleanUp() {
        return null;
    }

    public Command[] getCommandSet() {
        return myCommands;
    }

    public String checkCommandValidity(Command cmd) {
        // This plugin checks only the setDumpRun flag.
        if (cmd.isSetDumpRun() && null == DumpConsole.getTheDump())
            return "\n \"Set dump\" needs to be run before this command! (no dump file established)";
        return null;
    }
}
