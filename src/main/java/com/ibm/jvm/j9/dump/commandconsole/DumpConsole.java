/*
 * Runs the console's read-and-dispatch loop. The constructor records itself as the observer,
 * registers the base commands and optionally enters mainLoop. mainLoop runs an args processor,
 * reads lines from standard input until quit or end of input, then calls cleanUp on each plugin.
 * Each line goes through runCommand, which finds the first registered command whose verb and noun
 * match, asks its plugin whether it may run yet, then calls go and prints any message. The
 * commands, plugins, dump and ended flag are static, shared with callers such as DumpBaseCmds' ex
 * and set dump.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandDetails;
import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.command.DumpBaseCmds;
import com.ibm.jvm.j9.dump.systemdump.Dump;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * The command loop of a dump console. It holds the registered commands and the current dump, and
 * observes every command plugin: what a plugin notifies is printed.
 */
public class DumpConsole extends Console implements Observer {
    protected static Dump theDump;
    private static final Vector commands = new Vector();
    private static final Vector plugins = new Vector();
    /**
     * A console must be constructed before registerCommandSet runs, as this observer is handed to
     * each new plugin.
     */
    private static Observer observer;
    private static Method argsProcessor;
    private static boolean sessionEnded;

    public DumpConsole(String baseMessage, boolean needsMainLoop) {
        observer = this;
        doOutput(baseMessage);
        registerCommandSet(new DumpBaseCmds().getCommandSet());
        if (needsMainLoop) mainLoop();
    }

    public void update(Observable plugin, Object line) {
        doOutput(String.valueOf(line));
    }

    public static void registerCommandSet(Command[] set) {
        for (int i = 0; i < set.length; i++) {
            // A command whose verb and noun an earlier command already matches is skipped, so the
            // first registration wins. For example, a later "quit" with noun "*" is ignored once
            // the base set is in.
            if (-1 != findVerbNounCombo(set[i].getVerb() + " " + set[i].getNoun())) continue;
            commands.add(set[i]);
            CommandPlugin plugin = set[i].getPlugin();
            // Each plugin is observed once however many commands it owns, so each of its lines
            // prints once.
            if (!plugins.contains(plugin)) {
                plugins.add(plugin);
                plugin.addObserver(observer);
            }
        }
    }

    public static void addInAdditionalCommands(Command[] set, CommandPlugin plugin) {
        registerCommandSet(set);
    }

    public static Command[] getCommands() {
        // A copy in registration order, which is the order that both matching and help use.
        return (Command[]) commands.toArray(new Command[0]);
    }

    public static void setArgsProcessorMethod(Method method) {
        argsProcessor = method;
    }

    /** After this, no further command line is read or run. */
    public static void endSession() {
        sessionEnded = true;
    }

    public static Dump getTheDump() {
        return theDump;
    }

    /** Where the session writes its files: the work directory, else the folder of the dump (or of its zip). */
    public static String getWorkDir() {
        String dir = getProperty("WORKDIR");
        // Needs WORKDIR or the dump property to be set; for example, a dump of /data/core.zip
        // gives /data.
        return (null != dir) ? dir : new java.io.File(getProperty("dump")).getAbsoluteFile().getParent();
    }

    public static void setTheDump(Dump dump) {
        theDump = dump;
    }

    public static void doOutput(String text) {
        System.out.println(text);
    }

    /** The index of the command that the (upper-case) line names, or -1. */
    public static int findVerbNounCombo(String line) {
        CommandDetails cd = new CommandDetails(line);
        for (int i = 0; i < commands.size(); i++)
            if (((Command) commands.get(i)).matches(cd)) return i;
        return -1;
    }

    public static String doCommand(int n, String line, Object extra) {
        Command cmd = (Command) commands.get(n);
        // Validity is asked first; a non-null answer is printed instead of running go.
        String notYet = cmd.getPlugin().checkCommandValidity(cmd);
        if (null != notYet) return notYet;
        return cmd.getPlugin().go(line, (String) extra);
    }

    /** Runs one typed line, printing its message. */
    public static void runCommand(String line) {
        if (sessionEnded || line.trim().equals("")) return;
        // The line is upper-cased only for lookup; go gets it as typed, so file names keep their
        // case.
        int n = findVerbNounCombo(line.toUpperCase());
        String result = (-1 == n) ? "Unrecognised command: \"" + line.trim() + "\" (try \"help\")" : doCommand(n, line, null);
        if (null != result) doOutput(result);
    }

    public static void mainLoop() {
        if (null != argsProcessor) {
            try {
                // Invoked as a static method with no arguments, before the first prompt. A failure
                // is reported and the loop still starts.
                argsProcessor.invoke(null);
            } catch (Exception e) {
                reportError("Processing the arguments failed", e);
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            while (!sessionEnded) {
                System.out.print("\n> ");
                System.out.flush();
                String line = in.readLine();
                // End of input ends the loop the same way quit does.
                if (null == line) break;
                runCommand(line);
            }
        } catch (IOException e) {
            reportError("Reading commands failed", e);
        }
        // Cleanup runs once per plugin after the loop ends, whether by quit, end of input or a
        // read error.
        for (int i = 0; i < plugins.size(); i++) {
            String result = ((CommandPlugin) plugins.get(i)).cleanUp();
            if (null != result) doOutput(result);
        }
    }
}
