package com.ibm.jvm.j9.dump.command;

import java.util.Observable;

/**
 * Base of every set of console commands. The console observes each plugin: every call of
 * notifyObservers sends one line of output to it.
 */
public abstract class CommandPlugin extends Observable {

    /** Runs one command line; a non-null result is printed as its message. */
    public abstract String go(String input, String extra);

    /** Called once when the console ends. */
    public abstract String cleanUp();

    public abstract Command[] getCommandSet();

    /** A message saying why the command can't run yet, or null when it may run. */
    public abstract String checkCommandValidity(Command cmd);

    /**
     * Observable only notifies after setChanged, so setting it here makes every call deliver its
     * line without the plugin calling setChanged itself.
     */
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
