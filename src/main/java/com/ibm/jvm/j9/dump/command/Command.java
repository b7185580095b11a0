/*
 * Describes one console command for the dispatcher. The verb and noun are upper-cased when the
 * command is built, and the three flags are read by a plugin's checkCommandValidity to decide
 * whether the command may run yet.
 */
package com.ibm.jvm.j9.dump.command;

/**
 * One console command: its verb and noun ("*" matches any noun), the plugin that runs it, what
 * must have run before it, and its one-line description.
 */
public class Command {
    private final String verb;
    private final String noun;
    private final CommandPlugin plugin;
    private final boolean setDumpRun;
    private final boolean setMetadataRun;
    private final boolean disOsRun;
    private final String help;

    public Command(String verb, String noun, CommandPlugin plugin, boolean setDumpRun,
            boolean setMetadataRun, boolean disOsRun, String help) {
        // Upper-casing here lets matches compare with equals, because CommandDetails also
        // upper-cases the verb and noun it parses.
        this.verb = verb.toUpperCase();
        this.noun = noun.toUpperCase();
        this.plugin = plugin;
        this.setDumpRun = setDumpRun;
        this.setMetadataRun = setMetadataRun;
        this.disOsRun = disOsRun;
        this.help = help;
    }

    /**
     * True when the verbs are equal and this noun is "*" or equal to the line's noun. A "*"
     * command also matches a line with no noun, where getNoun is null, because the "*" test
     * short-circuits first.
     */
    public boolean matches(CommandDetails cd) {
        return verb.equals(cd.getVerb()) && (noun.equals("*") || noun.equals(cd.getNoun()));
    }

    public String getVerb() { return verb; }
    public String getNoun() { return noun; }
    public CommandPlugin getPlugin() { return plugin; }
    public String getHelp() { return help; }
    public boolean isSetDumpRun() { return setDumpRun; }
    public boolean isSetMetadataRun() { return setMetadataRun; }
    public boolean isDisOsRun() { return disOsRun; }
}
