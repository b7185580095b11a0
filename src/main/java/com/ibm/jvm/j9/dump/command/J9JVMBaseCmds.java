package com.ibm.jvm.j9.dump.command;

import com.ibm.jvm.j9.dump.command.heapdump.HeapDumpBaseCmds;
import com.ibm.jvm.j9.dump.command.trace.J9JVMBaseTraceCommands;
import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.DvNamesIndexFile;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9XMLHandler;
import com.ibm.jvm.j9.dump.saxhandler.GenericSaxHandler;
import com.ibm.jvm.j9.dump.systemdump.GenericThread;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Jvm;
import com.ibm.jvm.j9.dump.systemdump.J9Method;
import com.ibm.jvm.j9.dump.systemdump.J9Monitor;
import com.ibm.jvm.j9.dump.systemdump.J9Object;
import com.ibm.jvm.j9.dump.systemdump.J9ObjectIterator;
import com.ibm.jvm.j9.dump.systemdump.J9Thread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Command plugin for J9 system dumps. Only "set metadata" is offered at first. The other commands
 * are added to the console once metadata has loaded.
 */
public class J9JVMBaseCmds extends CommandPlugin {


    private boolean JUSTATEST = false;
    private Observer observer;
    private J9JVMBaseCmds mySelf = this;
    private Command[] myCommands = new Command[1];
    private Command[] commandsPostSetMetadata;
    /**
     * Static, so these flags are shared by every instance for the life of the process.
     */
    private static boolean allocBitsDone;
    private static boolean setMetaDataDone;
    private static J9JVMBaseTraceCommands traceProcessor = null;

    public J9JVMBaseCmds() {
        myCommands[0] = new Command("set", "metadata", mySelf, true, true, false, "Identifies xml metadata file - rarely needed)");

        // have to hold back on these commands until "set metadata" has run
        commandsPostSetMetadata = new Command[9];
        commandsPostSetMetadata[0] = new Command("dis", "class", mySelf, true, true, false, "Display details for a  class (fields,methods,statics)");
        commandsPostSetMetadata[1] = new Command("dis", "object", mySelf, true, true, true, "Display details of an object instance");
        commandsPostSetMetadata[2] = new Command("dis", "cls", mySelf, true, true, false, "Display class summary ");
        commandsPostSetMetadata[3] = new Command("dis", "os", mySelf, true, true, false, "Identify and record all objects in known heaps");
        commandsPostSetMetadata[4] = new Command("dis", "ls", mySelf, true, true, false, "Display a summary of all the locks");
        commandsPostSetMetadata[5] = new Command("dis", "lo", mySelf, true, true, true, "Display locked objects");
        commandsPostSetMetadata[6] = new Command("deadlock", "*", mySelf, true, true, true, "Analyse locks to detect deadlock");
        commandsPostSetMetadata[7] = new Command("trace", "*", mySelf, true, true, false, "Trace commands - use \"help trace\" for more info");
        commandsPostSetMetadata[8] = new Command("dis", "jitm", mySelf, true, true, true, "Display jitted methods");
    }

    /**
     * The verb and noun are compared in upper case. DEADLOCK and TRACE are matched on the verb
     * alone, since they register noun "*". A null return means no message.
     */
    public String go(String input, String extra) {

        String myReturnVal = null;
        CommandDetails cd = new CommandDetails(input);
        String verb = cd.getVerb();
        String noun = cd.getNoun();

        if (verb.equals("SET") && noun.equals("METADATA"))
            myReturnVal = doSetMetadata(cd.getRest());
        else if (verb.equals("DIS") && noun.equals("CLASS"))
            myReturnVal = doDisplayClass(cd.getRest());
        else if (verb.equals("DIS") && noun.equals("CLS"))
            myReturnVal = doDisplayClassSummary(cd.getRest());
        else if (verb.equals("DIS") && noun.equals("OBJECT"))
            myReturnVal = doDisplayObject(cd.getRest());
        else if (verb.equals("DIS") && noun.equals("OS")) {
            // A missing or empty argument gives the full heap summary. Otherwise only the named
            // class's instances are listed.
            if (null == cd.getRest() || cd.getRest().equals(""))
                myReturnVal = doDisplayObjectSummary();
            else
                myReturnVal = doDisplayObjectSummary(cd.getRest());
        } else if (verb.equals("DIS") && noun.equals("LS"))
            myReturnVal = doDisplayMonitorSummary();
        else if (verb.equals("DIS") && noun.equals("JITM"))
            myReturnVal = doDisplayJittedMethods();
        else if (verb.equals("DEADLOCK"))
            myReturnVal = doDeadlock();
        else if (verb.equals("DIS") && noun.equals("LO"))
            myReturnVal = doDisplayObjectMonitors();
        else if (verb.equals("TRACE"))
            myReturnVal = doTrace(cd);

        return myReturnVal;
    }

    /**
     * Closes the names index file shared through DvNamesIndexFile.
     */
    public String cleanUp() {
        // Close up the names index file
        DvNamesIndexFile.closeDataFile();
        return null;
    }

    /**
     * Returns only the initial command. The rest are added after metadata loads.
     */
    public Command[] getCommandSet() {
        return myCommands;
    }


    private String doSetMetadata(String XMLFileName) {

        String myReturnVal = null;

        // setMetaDataDone is static, so metadata can be loaded once per process, not once per
        // plugin instance.
        if (true == setMetaDataDone) {
            myReturnVal = "\"set metadata\" has already been done for this session";
            return myReturnVal;
        }

        try {
            File xmlFile = new File(XMLFileName);
            if (!xmlFile.exists()) throw new FileNotFoundException(XMLFileName); // before checkXML, which hides it

            if (true == checkXML(xmlFile)) {
                new GenericSaxHandler(xmlFile, new J9XMLHandler(), this);
                Console.setProperty("metadata", XMLFileName);
                setMetaDataDone = true;
            } else {
                myReturnVal = " File not valid xml - needs to exist and start \"<?xml version=\"";
            }
        } catch (SAXException saxe) {
            // The flag is still set after a parse failure, so the held-back commands are offered
            // even though their data may be incomplete.
            myReturnVal = "*** Fatal SAXException detected\n    This may affect the viability of commands that depend on xml (such as \"dis os\").";
            setMetaDataDone = true;
        } catch (FileNotFoundException fnfe) {
            String theWorkDir = Console.getProperty("WORKDIR");

            // Retries once with WORKDIR prepended. For example, "x.xml" becomes WORKDIR +
            // separator + "x.xml". The new name starts with WORKDIR, so a second miss reports "not
            // found" instead of recursing again.
            if (null != theWorkDir && !XMLFileName.startsWith(theWorkDir)) {
                // Try again, with the path prepended to the filename; that call shows what follows
                return doSetMetadata(theWorkDir + File.separator + XMLFileName);
            } else
                myReturnVal = "File \"" + XMLFileName + "\" not found";
        }


        // Now that metadata is set up, can establish the current thread (if dump is multi-threaded)
        // The current thread is the failing thread for a GPF dump, otherwise thread #0 in known list
        if (true == setMetaDataDone) {
            J9Jvm myJvm = DumpConsole.getTheDump().getCurrentJvm();

            if (null != myJvm) {
                Vector threads = myJvm.getThreads();

                if (threads.size() > 0) {
                    // See if dump came from a GPF
                    String failingThreadId = J9JVMConsole.getFailingThreadId();
                    GenericThread currentThread = null;

                    if (null != failingThreadId) {
                        for (Iterator i = threads.iterator(); i.hasNext(); ) {
                            GenericThread t = (GenericThread) i.next();

                            // Thread ids are upper-cased before comparing, so a match needs the
                            // failing id in upper case. With no failing id, the first thread in
                            // the list becomes current.
                            if (t.getThreadId().toUpperCase().equals(failingThreadId)) {
                                currentThread = t;
                                break;
                            }
                        }
                    } else
                        currentThread = (GenericThread) threads.get(0);

                    DumpBaseCmds.setCurrentThread(currentThread);
                }
            }

            // If there's any harvested GPF text, show it and and issue warning
            if (null != GenericSaxHandler.getGpfSb()) {
                notifyObservers("\n\nGPF details\n=====================\n\n");
                notifyObservers(GenericSaxHandler.getGpfSb());
                notifyObservers("\n\n!!!! WARNING - WARNING - WARNING !!!!\n");
                notifyObservers("As this dump was produced due to a General Protection Fault (gpf)");
                notifyObservers("it is possible that there will have been errors found when analysing");
                notifyObservers("the dump with jextract. Jdmpview may also encounter errors in its analysis.");
                notifyObservers("You may observe other error messages being issued within this session");
                notifyObservers("\n!!!! WARNING - WARNING - WARNING !!!!\n");
            }

            // the jextract-based commands are being held back until set metadata has been done
            DumpConsole.addInAdditionalCommands(commandsPostSetMetadata, this);
        }

        return myReturnVal;

    }

    private String doDisplayClass(String className) {
        String myReturnVal = null;
        J9Class theClass = J9JVMConsole.getClass(className);

        // A null return means success; the class details go out through the observers.
        if (null == theClass)
            myReturnVal = " Cannot find a class called \"" + className + "\"";
        else
            notifyObservers(theClass.toString());

        return myReturnVal;
    }

    private String doDisplayObject(String args) {
        String theReturnVal = null; // default for return value (optimism)
        long[] theInstances = null;
        String upperArgs = args.trim().toUpperCase();
        boolean gotAddress = false;
        long objectAddress = 0;

        //
        // Be prepared for the possibility that we have a hex number (with or without the  "0x")
        //    or, we may have a class name for which the user may want all instances
        //===========================================================================================

        if (upperArgs.startsWith("0X")) { // if user has prefixed with "0x"
            // Only the "0x" prefix forces hex. Without it, the text is first looked up as a class
            // name, so a class name that is also valid hex shows that class's instances.
            String theNum = DumpUtils.stripOff0x(upperArgs);

            try {
                objectAddress = DumpUtils.parseLongHex(theNum);
                gotAddress = true;
            } catch (NumberFormatException nfe) {
                notifyObservers(" " + args + " is invalid");
                return theReturnVal;
            }
        } else {
            // ..      not prefixed with "0x" - try it as a class name first, then as a number


            String theClassName = reConvertArrayName(args.trim());

            // Instances come from the names index file that "dis os" builds.
            theInstances = J9JVMConsole.getNamesFile().getInstancesForClass(theClassName);

            if (null == theInstances)
                try {
                    objectAddress = DumpUtils.parseLongHex(theClassName);
                    gotAddress = true;
                } catch (NumberFormatException nfe) {
                    notifyObservers(" " + args + " is invalid");
                    return theReturnVal;
                }
        }

        if (true == gotAddress) {
            J9Object theObject = J9Heap.checkForObject(objectAddress);
            if (null != theObject)
                notifyObservers(theObject.toString());
            else
                notifyObservers("\n 0x" + Long.toHexString(objectAddress) +
                        " not recognized as a valid object");
        } else {
            // must be an object class (in which case theInstances is non-null)
            for (int i = 0; i < theInstances.length; i++) {
                J9Object theObject = J9Heap.checkForObject(theInstances[i]);
                if (null != theObject)
                    notifyObservers(theObject.toString());
                else
                    notifyObservers("\n 0x" + Long.toHexString(theInstances[i]) +
                            " not recognized as a valid object");

                notifyObservers("\n====================================================");
            }
        }
        return theReturnVal;
    }


    // Display a summary of all known monitors, with their waiting threads and owners
    private String doDisplayMonitorSummary() {
        String theReturnVal = null;  // default for return value (optimism)
        String theObjectClassName;

        J9Jvm theJvm = J9JVMConsole.getTheDump().getCurrentJvm();
        Iterator allMonitors = J9JVMConsole.getKnownMonitors().iterator();

        notifyObservers("\nSystem Monitors....");

        while (true == allMonitors.hasNext()) {
            J9Monitor aMonitor = (J9Monitor) allMonitors.next();

            // look up the class of the object associated with this monitor (if any)
            theObjectClassName = null;
            long theObjectAddr = aMonitor.getObjectAddr();

            // An address of 0 means the monitor has no associated object, so no class name is
            // shown.
            if (theObjectAddr != 0) {
                J9Object theObject = J9Heap.checkForObject(theObjectAddr);
                if (null != theObject) {
                    J9Class theObjectsClass = theObject.getClassForObject();
                    if (null != theObjectsClass) {
                        theObjectClassName = convertArrayName(theObjectsClass.getName());
                    }
                }
            }

            // Show this monitor, then the "enter" waiters on it
            if (null != theObjectClassName)
                notifyObservers(aMonitor.toString() + " (" + theObjectClassName + ")");
            else
                notifyObservers(aMonitor.toString());

            Vector entrants = aMonitor.getEnterWaiters();
            if (entrants.size() > 0)
                notifyObservers("Threads waiting to enter:");
            for (int j = 0; j < entrants.size(); j++) {
                GenericThread enteringThread = (GenericThread) entrants.get(j);

                // A waiter that is not a Java thread is cast to J9Thread and reported under its
                // native thread's id and name.
                if (enteringThread.isJavaThread())
                    notifyObservers("  " + enteringThread.getThreadId() +
                            " " + enteringThread.getThreadName());
                else {
                    enteringThread = ((J9Thread) enteringThread).getNativeThread();
                    notifyObservers("  " + enteringThread.getThreadId() +
                            " " + enteringThread.getThreadName());
                }
            }

            // Show the "notified" waiters on this monitor
            Vector notifiers = aMonitor.getNotifyWaiters();
            if (notifiers.size() > 0)
                notifyObservers("Threads waiting to be notified:");
            for (int j = 0; j < notifiers.size(); j++) {
                GenericThread aNotifyWaiter = (GenericThread) notifiers.get(j);

                if (aNotifyWaiter.isJavaThread())
                    notifyObservers("  " + aNotifyWaiter.getThreadId() +
                            " " + aNotifyWaiter.getThreadName());
                else {
                    aNotifyWaiter = ((J9Thread) aNotifyWaiter).getNativeThread();
                    notifyObservers("  " + aNotifyWaiter.getThreadId() +
                            " " + aNotifyWaiter.getThreadName());
                }
            }

            // Show the owner of this monitor
            String ownerId = aMonitor.getOwnerAsString();
            // The owner is matched by id or name against every thread of the current JVM. Every
            // match is printed, and nothing is printed when there is no JVM or no owner.
            if (null != theJvm)
                if (null != ownerId) {
                    Vector allThreads = theJvm.getThreads();

                    for (int j = 0; j < allThreads.size(); j++) {
                        GenericThread oThread = (GenericThread) allThreads.get(j);

                        if (null != oThread)
                            if (oThread.matchIdOrName(ownerId))
                                notifyObservers("Owned by thread:\n" + oThread.toString());
                    }
                }
        }

        return theReturnVal;
    }


    // Display our summary of locked objects complete with their owning threads
    private String doDisplayObjectMonitors() {
        String theReturnVal = null; // default for return value (optimism)

        notifyObservers("\nLocked Objects.....\n");

        J9Jvm theJvm = J9JVMConsole.getTheDump().getCurrentJvm();

        Set myKeys = J9JVMConsole.getLockedObjectsByAddress().keySet();

        Iterator allMonitors = myKeys.iterator();

        while (true == allMonitors.hasNext()) {
            long theObjectAddr = ((Long) allMonitors.next()).longValue();

            J9Object obj = new J9Object(theObjectAddr, -1);

            notifyObservers(obj.getClassForObject().getName() + " @ " + "0x" + Long.toHexString(obj.getObjectAddress()));

            // Clears the low 4 bits of the lock word before the thread match. For example,
            // 0x1234567F becomes "0x12345670". Every thread whose id or name matches is printed.
            String ownerId = "0x" + Long.toHexString((obj.getLockInfo() >>> 4) << 4);

            if (null != theJvm) {
                for (int i = 0; i < theJvm.getThreads().size(); i++) {
                    GenericThread aThread = (GenericThread) theJvm.getThreads().get(i);

                    if (aThread.matchIdOrName(ownerId)) {
                        notifyObservers("Locked by thread:\n" + aThread.toString());
                    }
                }
            }
        }

        return theReturnVal;
    }


    private String doDisplayJittedMethods() {
        Set myKeys = J9JVMConsole.getKnownClassesByName().keySet();

        //
        // get all the class names into an array, so that we can sort them .....
        // =====================================================================
        String[] sortedClassNames = new String[myKeys.size()];
        Iterator names = myKeys.iterator();
        int ssn = 0;

        while (names.hasNext()) {
            sortedClassNames[ssn++] = (String) names.next();
        }

        // HashMap key order is not defined, so the names are sorted to give a stable alphabetical
        // listing.
        Arrays.sort(sortedClassNames);

        //
        // we've got a class names array (sorted into name order) that we can now iterate through ...
        //==========================================================================================
        for (int i = 0; i < sortedClassNames.length; i++) {
            J9Class tmpClass = (J9Class) J9JVMConsole.getKnownClassesByName().get(sortedClassNames[i]);

            Vector syms = tmpClass.getMethods();

            if (syms != null) {
                Iterator iter = syms.iterator();

                while (iter.hasNext()) {
                    J9Method sym = (J9Method) iter.next();
                    // Only methods with a non-zero jit start are listed.
                    if (sym.getJitStart() != 0) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("\t" + sortedClassNames[i] + "::" + sym.getMethodName()
                                + sym.getSignature()
                                + "  " + "start=0x");
                        sb.append(Long.toHexString(sym.getJitStart()) + "  end=0x");
                        sb.append(Long.toHexString(sym.getJitEnd()));
                        notifyObservers(sb.toString());
                    }
                }
            }
        }
        return "finished \"dis jitm\"";
    }

    private String doTrace(CommandDetails cd) {

        // Each entry's position is the case number in the switch below. A new subcommand must be
        // appended to the end, or the cases must be renumbered. Display and dis share one handler.
        final String[] traceLevelArgs = {"FORMAT", "EXTRACT", "SUMMARY", "HELP", "DISPLAY", "THREADS", "ENTRIES", "INDENT", "VERBOSE", "SYMBOLIC", "DATADIR", "SET", "OUTFILENAME", "DIS"};
        String traceArg = null;
        String info = null;
        int whichTrace = -1;

        // Have a read of the next bit of input
        traceArg = cd.getNoun();

        // need to have *some* value, even if only to display help desk info
        if (null == traceArg)
            traceArg = "HELP";

        //
        // spin through the various levels .... but when we get a match, remember it and stop looking
        //==================================================================================================================================
        for (int i = 0; i < traceLevelArgs.length && -1 == whichTrace; i++) {
            if (traceArg.equals(traceLevelArgs[i]))
                whichTrace = i;
        }

        //
        // need to make sure we've got an instance of the trace commands.....
        //=====================================================================
        if (-1 != whichTrace) {
            // The trace processor is static and created lazily. It is created only for a
            // recognised subcommand, so the default branch and HELP never need it.
            if (null == traceProcessor) {
                traceProcessor = new J9JVMBaseTraceCommands(this);
            }
        }

        //
        // now we can dispatch.....
        //============================================================================
        switch (whichTrace) {
            case 0:
                info = traceProcessor.traceFormat(cd.getRest());
                break;

            case 1:
                info = traceProcessor.traceExtract(cd.getRest());
                break;

            case 2:
                info = traceProcessor.traceSummary(cd.getRest());
                break;

            case 3:
                info = "\n\n" + Console.getHelp("TRACE");
                break;

            case 4: // display
            case 13:       // dis
                info = traceProcessor.traceDisplay(cd.getRest());
                break;

            case 5:
                info = traceProcessor.traceThreads(cd.getRest());
                break;

            case 6:
                info = traceProcessor.traceEntries(cd.getRest());
                break;

            case 7: // indent
            case 8: // verbose
            case 9: // symbolic
                // These three share one handler, which is passed traceArg to tell them apart.
                info = traceProcessor.traceIVS(traceArg, cd.getRest());
                break;

            case 10:
                info = traceProcessor.traceDatadir(cd.getRest()); // data directory
                break;

            case 11:
                info = traceProcessor.traceSet(cd.getRest()); // set
                break;

            case 12:       // outfilename
                info = traceProcessor.traceOutfilename(cd.getRest());
                break;

            default:
                // unrecognised subcommand - show the trace help
                //=================================================================
                String invalidTraceForNoun = " Unrecognised TRACE subcommand \"" + traceArg + "\"\n\n";
                info = invalidTraceForNoun + Console.getHelp("TRACE");
                break;

        }

        return info;
    }

    /**
     * Only threads in the "Blocked" state that wait on a monitor with a non-zero owner are
     * candidates. Each candidate is walked on its own, so each thread of a cycle produces its own
     * report. The message "No deadlocks detected" is printed both when there are no candidates and
     * when no walk finds a cycle.
     */
    private String doDeadlock() {
        String theReturnVal = null;

        Vector deadlockCandidates = new Vector();
        Vector allThreads = DumpConsole.getTheDump().getCurrentJvm().getThreads();

        for (int i = 0; i < allThreads.size(); i++) {
            GenericThread aThread = (GenericThread) allThreads.get(i);

            // Is this thread blocked?
            if (aThread.getState().equals("Blocked")) {
                String threadsMonitor = aThread.getMonitorId();

                // Determine who owns the monitor being waited on. If zero, then monitor is unowned and
                // there is no deadlock
                if (null != aThread.getMonitorId()
                        && 0 != J9JVMConsole.getMonitor(DumpUtils.parseLongHex(threadsMonitor)).getOwner()) {
                    deadlockCandidates.add(aThread);
                }
            }
        }

        if (deadlockCandidates.size() == 0)
            notifyObservers("\n\tNo deadlocks detected\n");
        else {
            boolean deadlockFound = false;

            // Do the deeper anaylsis for to determine deadlocks
            for (int j = 0; j < deadlockCandidates.size(); j++) {
                String thisAnswer = checkDeadlockCandidate((GenericThread) deadlockCandidates.get(j));
                if (null != thisAnswer) {
                    notifyObservers(thisAnswer);
                    deadlockFound = true;
                }

            }
            if (false == deadlockFound) {
                notifyObservers("\n\tNo deadlocks detected\n");
            }
        }

        return theReturnVal;
    }


    /**
     * Follows the chain from the first thread's awaited monitor, to that monitor's owner, to the
     * monitor that owner awaits, and so on. The walk stops at an unowned monitor, at an owner that
     * is not waiting, or when an owner is already in the suspect list, which means a cycle.
     * Suspects are compared by identity (==), not by id. For example, if A waits on B and B waits
     * on A, the suspects are [A, B] and the loop closes at index 0. If A waits on B, B waits on C
     * and C waits on B, the suspects are [A, B, C] and the loop closes at index 1.
     */
    private String checkDeadlockCandidate(GenericThread initialThread) {
        String theReturnVal = null;
        boolean persisting = true;
        boolean deadlockDetected = false;
        int whichThreadIndex = -1;
        Vector suspectList = new Vector();
        Vector candidateList = new Vector();

        J9Monitor myMonitor = J9JVMConsole.getMonitor(DumpUtils.parseLongHex(initialThread.getMonitorId()));

        suspectList.add(initialThread);

        while (false == deadlockDetected && true == persisting) {
            // Which thread has ownership of the monitor deemed to be "suspect" (via its "trying" monitor lookup)?
            long candidateOwner = myMonitor.getOwner();

            // An owner of 0 means the monitor is unowned, so the chain cannot be a deadlock.
            if (0 == candidateOwner) // We're dead in the water - monitor owner does not exist
                persisting = false;
            else {
                // We've got a decent candidate!
                GenericThread victim = J9JVMConsole.getKnownThread(candidateOwner);

                // Is this guy (the owner) also trying for a monitor?
                if (null == victim.getMonitorId()) {  // No - not a deadlock !
                    persisting = false;
                    continue;
                }

                // Check - is he in the list of suspects ?
                for (int j = 0; j < suspectList.size(); j++)
                    if (victim == suspectList.get(j)) {
                        deadlockDetected = true;
                        whichThreadIndex = j;
                        // try and acquire index of start of loop - so that we can deal with case where
                        // we've detected a deadlocked thread and it is other participants we'll need to list
                        j = Integer.MAX_VALUE - 1;
                    }

                if (true == deadlockDetected)
                    theReturnVal = formulateDeadlockOutput(suspectList, whichThreadIndex);
                else if (false == deadlockDetected) {
                    suspectList.add(victim); // add victim to list of suspects

                    // Set up "myMonitor" to next monitor in chain we'll be reviewing
                    myMonitor = J9JVMConsole.getMonitor(DumpUtils.parseLongHex(victim.getMonitorId()));
                }
            }
        }

        return theReturnVal;
    }


    private String formulateDeadlockOutput(Vector suspects, int hungOnDeadlock) {
        StringBuffer sb = new StringBuffer();

        GenericThread myThread = (GenericThread) suspects.get(0);

        String theLockId = myThread.getMonitorId();
        J9Monitor myMonitor = J9JVMConsole.getMonitor(DumpUtils.parseLongHex(theLockId));

        String theObjectId = myMonitor.getObjectAddrAsString();

        String displayName = myThread.getThreadName();
        if (null == displayName)
            displayName = "";
        else
            displayName = " (" + displayName + ")";

        Vector theLocks;

        // A non-zero index means the first suspect only waits on a cycle that starts further
        // along, so it is reported as hung. An index of 0 means the first suspect is itself in the
        // cycle, and every other suspect is listed as a participant.
        if (hungOnDeadlock != 0) {
            sb.append("\nThread " + myThread.getThreadId() + displayName + " " +
                    "\n\t has become hung on a deadlock between two (or more) other threads.");
            sb.append("\n It is trying to obtain a lock on object " + theObjectId
                    + " using monitor " +
                    theLockId);

            // This thread will have locks to display...

            theLocks = J9JVMConsole.getLockedObjectsByThread(myThread);

            if (theLocks != null) {
                sb.append("\n\nThread " + myThread.getThreadId() +
                        " has locks on the following objects:");
                for (int counter = 0; counter < theLocks.size(); counter++) {
                    J9Object nextObject = (J9Object) theLocks.get(counter);
                    sb.append("\n\t" + nextObject.getClassForObject().getName() + "@" + "0x" + Long.toHexString(nextObject.getObjectAddress()));
                }
            }
        } else {
            // Show show the first suspect's details
            sb.append("\nThread " + myThread.getThreadId() + displayName + " " +
                    "is participating in a deadlock with " + (suspects.size() - 1) +
                    " other thread(s).");

            sb.append("\n It is trying to obtain a lock on object " + theObjectId
                    + " using monitor " +
                    theLockId);

            sb.append("\n\nThe other participating thread(s): ");

            // What about the other suspects - they're deadlocked too
            // We're only giving their thread-ids away - they're going to have to be found in the dump to enable drill-down
            for (int i = 1; i < suspects.size(); i++) {
                GenericThread aSuspect = (GenericThread) suspects.get(i);

                String displayName2 = aSuspect.getThreadName();
                if (null == displayName2)
                    displayName2 = "";
                else
                    displayName2 = " (" + displayName2 + ")";

                sb.append("\n\t\t" + aSuspect.getThreadId() + "  " + displayName2);
            }
            theLocks = J9JVMConsole.getLockedObjectsByThread(myThread);

            if (theLocks != null) {
                sb.append("\n\nThread " + myThread.getThreadId() + " has locks on the following objects:");
                for (int counter = 0; counter < theLocks.size(); counter++) {
                    J9Object nextObject = (J9Object) theLocks.get(counter);
                    sb.append("\n\t" + nextObject.getClassForObject().getName() + "@" + "0x" + Long.toHexString(nextObject.getObjectAddress()));
                }
            }
            sb.append("\n======================================================");

        }
        return sb.toString();
    }

    //
    // Given a classname, use the namesIndexFile to summarise the object instance size and number of object instances
    //          of that class
    //==============================================================================================
    private String doDisplayObjectSummary(String className) {
        String retString = null;
        int limitSize;

        // our 32/64 threshold
        limitSize = 10;  //default to 32 bit
        // Addresses per output line: 10 for 32-bit dumps, 5 otherwise.
        if (false == J9JVMConsole.getTheDump().is32bit())
            limitSize = 5; // 64 bit

        DvNamesIndexFile namesFile = J9JVMConsole.getNamesFile();
        className = reConvertArrayName(className);

        //
        // the instance details are only available once "dis os" has been run this session
        //============================================================================
        if (null != namesFile && true == namesFile.isComplete) {
            int countOfObjects = namesFile.getInstanceCountForClass(className);

            if (0 == countOfObjects)
                retString = "0 object instances for class \"" + className + "\"";
            else {
                notifyObservers("\nThere are " + countOfObjects + " instances of " + className + " ....\n");
                long[] instances = namesFile.getInstancesForClass(className);
                int numInLine = 0;
                StringBuffer sb = null;

                for (int i = 0; i < instances.length; i++) {
                    if (null == sb)
                        sb = new StringBuffer();

                    sb.append("  0x" + Long.toHexString(instances[i]));
                    // The buffer is flushed and reused every limitSize addresses. For example, 12
                    // instances on a 32-bit dump print a line of 10 and then a line of 2.
                    if (limitSize == ++numInLine) {
                        notifyObservers(sb.toString());
                        sb.setLength(0);
                        numInLine = 0;
                    }
                }

                // anything left over ?
                if (numInLine > 0)
                    notifyObservers(sb.toString());
            }

        } else
            retString = "\"dis os\" needs to be run first ";


        return retString;
    }


    private String doDisplayObjectSummary() {
        String theReturnVal = null;
        long totalObjectCount = 0, totalObjectSize = 0;
        long totalInstances = 0, totalInstanceSize = 0;
        int totalLocks = 0;


        J9Heap[] theHeapSegments = J9Heap.getTheHeaps();

        if (null == theHeapSegments) {
            return "\n!!! Error !!! \n   No heaps available to scan. This suggests a problem with the xml file\n   generated by jextract (i.e. no <objects> elements within the xml).\n!!! Error !!! \n";

        } else {

            // Determine name of dump file in use
            String dumpName = J9JVMConsole.getTheDump().getDumpName();

            DvNamesIndexFile namesFile = J9JVMConsole.getNamesFile();

            //
            // only generate an index file if our "dis os" was not run this session
            //============================================================================
            if (null == namesFile || true != namesFile.isComplete)
                try {
                    namesFile = new DvNamesIndexFile(dumpName, 123456L);
                } catch (IOException ioe) {
                    Console.reportError("Unable to create names index file", null);
                    return null; // no file to index the heap into
                }

            // remember our file reference
            J9JVMConsole.setNamesFile(namesFile);

            notifyObservers("\n Names index file in use is: " + J9JVMConsole.getNamesFile().getName() + "\n\n");

            StringBuffer sb = new StringBuffer();

            sb.append(" Heap Summary\n ============");
            sb.append("\n\n  It can take a long time to traverse the heaps, please wait...");

            notifyObservers(sb.toString());


            // For the purposes of this function this has become an iterator of all objects in all heaps
            J9ObjectIterator dumpObjects = J9ObjectIterator.getObjectIterator(this);

            //
            // process each of the objects in the iterator ...
            //===============================================
            while (dumpObjects.hasNext()) {
                J9Object theObject = (J9Object) dumpObjects.next();
                // Is it an instance of an object class ?
                if (theObject.isInstanceOfClass()) {
                    totalInstances += 1;
                    totalInstanceSize += theObject.getInstanceSize();
                } else {
                    totalObjectCount += 1;
                    totalObjectSize += theObject.getInstanceSize();
                }

                // A names file reused from an earlier complete run is not written again. Only a
                // freshly created file receives the objects.
                if (false == namesFile.isComplete)
                    namesFile.write(theObject);

                // Also, record the object's position in its heap (but only if we haven't already done them for this dump)
                if (false == allocBitsDone && theObject.getHeapId() != -1) {
                    theHeapSegments[theObject.getHeapId()].recordObjectPosition(theObject.getObjectAddress());
                }

                // does the object have a lock - revealed by its lock word
                if ((theObject.getLockInfo() >>> 8) << 8 != 0) {
                    J9JVMConsole.addLockedObject(theObject);
                    totalLocks += 1;
                }
            }
            allocBitsDone = true;
            // The file is committed before the class names and counts are read back from it.
            // isComplete is set only after the summary is printed.
            namesFile.commit();

            //
            // that completes gathering of info for all objects - we can now iterate across the various classes
            //
            Vector myKnownClassNames = namesFile.getAllClassNames();

            notifyObservers("\n\nObject Summary");

            for (int i = 0; i < myKnownClassNames.size(); i++) {
                String className = (String) myKnownClassNames.get(i);
                int instances = namesFile.getInstanceCountForClass(className);
                long sizeOfInstances = namesFile.getInstanceSizeForClass(className);

                // for arrays, show the element type rather than its id
                String refinedClassName = convertArrayName(className);

                // Total size is the sum of the class's instance sizes, from the names file.
                notifyObservers("  " + refinedClassName + "  has " + instances + " instances (total size= " + sizeOfInstances + ")");

            }

            notifyObservers("\n\n\tTotal number of class instances = " + totalInstances);
            notifyObservers("\tTotal size of class instances   = " + totalInstanceSize + " bytes");
            notifyObservers("\n\tTotal number of objects = " + totalObjectCount);
            notifyObservers("\tTotal size of objects   = " + totalObjectSize + " bytes");
            notifyObservers("\n\tTotal locked objects    = " + totalLocks);

            // The names index file has now been fully built
            namesFile.isComplete = true;

            // Offer the heap related commands to the user
            HeapDumpBaseCmds hc = new HeapDumpBaseCmds();
            DumpConsole.addInAdditionalCommands(hc.getCommandSet(), hc);

            return theReturnVal;
        }
    }

    /*====================================================================================

    method name:  doDisplayClassSummary 

    functional outline:  List all the classes detected in this dump, detailing their name
                         and the size of an instance of that class (derived in meta-data).
                         If (and only if) a names-index-file has been established ("dis os" has been 
                         run), then show how many instances of this class were found.
                         Should a class name be passed, then the above details are restricted
                         to that specific class.

    note 1: if a name index file exists then we can also offer info on instances of this class
    ====================================================================================*/

    private String doDisplayClassSummary(String className) {
        String retString = null;
        J9Class theClass = null;
        String objectName;

        Set myKeys = J9JVMConsole.getKnownClassesByName().keySet();

        //
        // get all the class names into an array, so that we can sort them .....
        // =====================================================================
        String[] sortedClassNames = new String[myKeys.size()];
        Iterator names = myKeys.iterator();
        int ssn = 0;

        while (names.hasNext()) {
            sortedClassNames[ssn++] = (String) names.next();
        }

        Arrays.sort(sortedClassNames);

        boolean nameIndexPresent = false;

        DvNamesIndexFile namesFile = J9JVMConsole.getNamesFile();

        if (namesFile != null && namesFile.isComplete == true)
            nameIndexPresent = true;


        //
        // we've got a class names array (sorted into name order) that we can now iterate through ...
        //==========================================================================================
        if (null != className && false == className.equals("*") && false == className.equals(""))
            if (null != (theClass = J9JVMConsole.getClass(className))) {
                long iSize = theClass.getInstanceSize();

                String classDetails = className + "    instance size=" + iSize;

                if (true == nameIndexPresent) {
                    int countObj = namesFile.getInstanceCountForClass(className);
                    classDetails = classDetails + "    object count=" + countObj;
                }

                notifyObservers(classDetails);  // detail including instance size and instance count
                String instancesDetails = "  ";

                if (nameIndexPresent) {
                    long[] objectIds = J9JVMConsole.getNamesFile().getInstancesForClass(className);

                    if (null != objectIds) {
                        for (int j = 0; j < objectIds.length; j++) {
                            // A line is emitted before every sixth address, so addresses print six
                            // per line after an initial line holding only the prefix. For example,
                            // 8 addresses give the prefix line, a line of 6 and a final line of 2.
                            if (j % 6 == 0) {
                                notifyObservers(instancesDetails);
                                instancesDetails = "  ";
                            }

                            instancesDetails = instancesDetails + "  0x" + Long.toHexString(objectIds[j]);
                        }
                    } else
                        instancesDetails = "\n No objects instances for this class";

                    notifyObservers(instancesDetails);
                }
            } else
                retString = "Cannot find specified class (\"" + className + "\")";
        else {
            for (int i = 0; i < sortedClassNames.length; i++) {
                theClass = (J9Class) J9JVMConsole.getKnownClassesByName().get(sortedClassNames[i]);

                objectName = theClass.getName();
                long instanceSize = theClass.getInstanceSize();

                String classDetails = objectName + "    instance size=" + instanceSize;

                if (true == nameIndexPresent) {
                    int instances = namesFile.getInstanceCountForClass(theClass.getName());
                    classDetails = classDetails + "    object count=" + instances;
                }

                notifyObservers(classDetails);
            }
        }

        return retString;
    }


    /**
     * Messages are accumulated so that all unmet prerequisites are shown together. A null result
     * means the command may run.
     */
    public String checkCommandValidity(Command cmd) {
        StringBuffer sb = new StringBuffer();

        if (true == cmd.isSetDumpRun() && null == DumpConsole.getTheDump()) {
            sb.append("\n \"Set dump\" needs to be run before this command! (no dump file established)");
        }

        if (true == cmd.isSetMetadataRun() && null == J9JVMConsole.getKnownHeaps()) {
            sb.append("\n \"Set metadata\" needs to be run before this command! (no known heaps)");
        }

        if (true == cmd.isDisOsRun() && null == J9JVMConsole.getNamesFile()) {
            sb.append("\n \"Dis os\" needs to be run before this command! (no names index file)");
        }

        String result = sb.toString();
        if (result.equals("")) result = null;

        return result;
    }


    //////////////////////////////////////////////////////////////////////
    /* Public method: whatis
     *
     * @parm String name - arbitrary name of the value being checked
     * @parm long   address - an arbitrary address that is to be tested.
     * @parm CommandPlugin - who we can notify
     *
     * Description: For a given address, establish what (if anything) can
     *    be said of its location - what heap it is in (if inside one), what object it is
     *    (either as start of an object, or within the context of an object), whether it is
     *    a monitor and what method's byte code or jit'ted code range might contain the address.
     */

    public static String whatis(String name, long address, CommandPlugin protocol) {
        String retString = null;

        //
        // Check against our regions ....
        //==============================
        int whatHeapId = J9Heap.whatHeap(address);

        if (-1 == whatHeapId) {
            // Try and see if its a java/lang/Class - and we know it
            protocol.notifyObservers("\t\"" + name + " is NOT within any known heap segment (heapId = " + whatHeapId + ")");

            // The window is 12 for 32-bit dumps and 24 otherwise.
            int buffer;
            if (DumpConsole.getTheDump().is32bit()) {
                buffer = 12;
            } else {
                buffer = 24;
            }

            HashMap knownClasses = J9JVMConsole.getKnownClassesByName();
            Iterator iter = knownClasses.keySet().iterator();

            while (iter.hasNext()) {
                Object tmpobj = iter.next();
                J9Class myClass = (J9Class) knownClasses.get(tmpobj);

                long classAddress = myClass.getClassAddress();

                // The address matches a class when it lies from classAddress minus buffer up to
                // classAddress itself, with both ends included. For example, with a 32-bit dump
                // and a class at 0x1000, the addresses 0xFF4 through 0x1000 match.
                if (classAddress - address <= buffer && classAddress - address >= 0) {
                    // we have an intersection - is it the address of the class ?
                    if (classAddress == address) {
                        protocol.notifyObservers("\t\"" + name + " is the address of the java/lang/Class object ....");
                    } else {
                        protocol.notifyObservers("\t\"" + name + " is within the java/lang/Class object ....");
                    }

                    protocol.notifyObservers("\t\t .... for: " + myClass.getName());
                }
            }
        } else {
            // Heap ID was OK ... fetch and use it.
            J9Heap theFoundHeap = J9Heap.getAHeap(whatHeapId);
            protocol.notifyObservers("\t\"" + name + " is within a heap segment (heapId=" + whatHeapId + " which starts at 0x" + Long.toHexString(theFoundHeap.getStart()) + ")");


            // Can we declare if it's the start of an actual object or not
            J9Object firstAddrObject = J9Heap.checkForObject(address);
            if (null != firstAddrObject) {
                String foObjectsClassName = convertArrayName(firstAddrObject.getClassForObject().getName());
                protocol.notifyObservers("\t\"" + name + " is start of an object - an instance of " + foObjectsClassName);
            } else {
                // ... not the start of an object - could be within one ?
                firstAddrObject = J9Heap.checkForObjectBeforeAddress(address);
                if (null != firstAddrObject) {
                    // Describe the possible object - but caution is needed as might not even be within it
                    long objectStart = firstAddrObject.getObjectAddress();
                    int iSize = firstAddrObject.getInstanceSize();

                    String foObjectsClassName = convertArrayName(firstAddrObject.getClassForObject().getName());

                    // The end is inclusive. For an object at 0x100 with size 0x10, the address
                    // 0x110 is reported as within the object and 0x111 as orphaned. The offset is
                    // always measured from the object start.
                    if ((objectStart + iSize) >= address)
                        protocol.notifyObservers("\t\"" + name + " is within an object on the heap.  " + "Offset " + (address - objectStart) + " within " + foObjectsClassName + "instance @ 0x" + Long.toHexString(objectStart));
                    else
                        protocol.notifyObservers("\t\"" + name + " is ORPHANED on the heap.  " + "Offset " + (address - objectStart) + " from " + foObjectsClassName + "instance @ 0x" + Long.toHexString(objectStart));
                }
            }
        }

        // null return means no details added
        Object isMonitor = J9JVMConsole.isThisAMonitor(address);

        if (null != isMonitor) {
            if (isMonitor instanceof String) {
                protocol.notifyObservers("\t\"" + name + "\": " + isMonitor);
            } else {
                protocol.notifyObservers("\t\"" + name + "\" is a monitor: " + ((J9Monitor) isMonitor).getName());
            }
        }

        // finally, run the test to see if the address is in an apparent range for a method
        HashMap knownClasses = J9JVMConsole.getKnownClassesByName();
        Iterator iter = knownClasses.keySet().iterator();

        while (iter.hasNext()) {
            Object tmpobj = iter.next();
            J9Class myClass = (J9Class) knownClasses.get(tmpobj);

            if (myClass.getMethods() != null)
                for (Iterator methodIter = myClass.getMethods().iterator(); methodIter.hasNext(); ) {
                    J9Method myM = (J9Method) methodIter.next();
                    long bcStart = myM.getBcStart();
                    long jitStart = myM.getJitStart();

                    // A start of 0 means the method has no such range. Both range ends are
                    // inclusive, and one address can match several methods.
                    if (bcStart != 0 && address >= bcStart && address <= myM.getBcEnd())
                        protocol.notifyObservers("\t\"" + name + "\" is within the byte code range (0x" +
                                Long.toHexString(bcStart) +
                                " thru 0x" +
                                Long.toHexString(myM.getBcEnd()) +
                                ")...\n\t\t" +
                                "for method " + "\"" + myM.getMethodName() + "\"...\n\t\t" +
                                "with signature \"" + myM.getSignature() + "\"... \n\t\t" +
                                "in class \"" + myClass.getName() + "\"");

                    if (jitStart != 0 && address >= jitStart && address <= myM.getJitEnd())
                        protocol.notifyObservers("\t\"" + name + "\" is within the jitted code range (0x" +
                                Long.toHexString(jitStart) +
                                " thru 0x" +
                                Long.toHexString(myM.getJitEnd()) +
                                ") for method " + "\"" + myM.getMethodName() + "\" with signature \"" + myM.getSignature() + "\" in class \"" + myClass.getName() + "\"");
                }
        }


        // Always returns null. All results go out through protocol.notifyObservers.
        return retString;
    }

    /**
     * Lets other commands check whether metadata has been loaded in this process.
     */
    public static boolean isSetMetaDataDone() {
        return setMetaDataDone;
    }

    // Converts unmanipulated array names to include the actual type, rather than just the id
    // this call normally encountered when displaying arrays
    public static String convertArrayName(String charVersion) {
        String newName = charVersion;
        // array names carry the element class id (e.g. "[0x12345678") after the last "["
        if (charVersion.startsWith("[")) // this is the bit we need to amend
        {
            int indexOfLast = charVersion.lastIndexOf("[");
            String theSnip = charVersion.substring(indexOfLast + 1);
            if (theSnip.startsWith("0x")) {
                J9Class theClass = J9JVMConsole.getClass(DumpUtils.parseLongHex(theSnip));
                newName = charVersion.substring(0, indexOfLast + 1) + theClass.getName();
            }
        }
        return newName;
    }

    // Intended as reversal of convertArrayName()
    // Returning it to state where the last delimiter is followed immediately by the class id
    private static String reConvertArrayName(String charVersion) {
        String newName = charVersion;

        if (charVersion.startsWith("[")) {
            int indexOfLast = charVersion.lastIndexOf("[");

            J9Class theClass = J9JVMConsole.getClass(charVersion.substring(indexOfLast + 1));
            if (theClass != null) {
                newName = charVersion.substring(0, indexOfLast + 1) + theClass.getId();
            }
        }

        return newName;
    }

    private static boolean checkXML(File theFile) {
        boolean validXMLFileFormat = false;  // pessimism
        char[] xmlFormat1 = {'<', '?', 'x', 'm', 'l'};
        char[] xmlFormat2 = {0x14, 0x1A, 0xCC, '_', '%'};

        FileReader reader = null;
        char[] contents;

        try {
            reader = new FileReader(theFile);

            try {
                contents = new char[100]; // big enough?
                reader.read(contents); // read the contents

                boolean formatMatches = true;

                for (int i = 0; i < xmlFormat1.length; i++) {
                    if (contents[i] != xmlFormat1[i])
                        formatMatches = false;
                }

                // The second header pattern is tried only when the first does not match. Either
                // pattern makes the file acceptable.
                if (false == formatMatches) {
                    formatMatches = true;

                    for (int i = 0; i < xmlFormat2.length; i++) {
                        if (contents[i] != xmlFormat2[i])
                            formatMatches = false;
                    }
                }

                if (true == formatMatches)
                    validXMLFileFormat = true;
            } catch (IOException ioe) {/* stays false */
            } finally {
                try { reader.close(); } catch (IOException ioe) {/* nothing to do */}
            }
        } catch (FileNotFoundException fnfe) {/* stays false */}

        return validXMLFileFormat;
    }
}
