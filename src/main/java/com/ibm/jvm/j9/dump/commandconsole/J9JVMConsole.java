package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.command.J9JVMBaseCmds;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.GenericThread;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9ClassLoader;
import com.ibm.jvm.j9.dump.systemdump.J9Gpf;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Method;
import com.ibm.jvm.j9.dump.systemdump.J9Monitor;
import com.ibm.jvm.j9.dump.systemdump.J9Object;
import com.ibm.jvm.j9.dump.systemdump.J9TraceBuffer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Command console for examining J9 dumps. It also holds the data gathered
 * from the dump (classes, monitors, threads, heaps, trace buffers).
 */

public class J9JVMConsole extends DumpConsole
{
    private static int majorVersion = 1;
    private static int minorVersion = 14;
    private static J9JVMConsole mySelf;


	/**
	 * All dump data is static, so it is shared by every console instance and kept until replaced.
	 */
	protected static J9Gpf gpfData = new J9Gpf();
	protected static HashMap knownClassesByName = new HashMap();
	protected static HashMap knownClassesById = new HashMap();
	protected static HashMap knownClassLoadersByID = new HashMap();
	protected static HashMap codeIds = new HashMap();
	protected static Vector knownHeaps = new Vector();   // vector of heap items
	protected static DvNamesIndexFile namesFile;         // reference to the names file data

	protected static Vector knownMonitors = new Vector();
	protected static HashMap knownMonitorsByName = new HashMap();
	protected static HashMap knownMonitorsById = new HashMap();

	protected static HashMap LockedObjectsByAddress = new HashMap();
	// Map associating known thread information with thread id.
	protected static HashMap knownThreadsById = new HashMap();

	private static Vector traceBuffers = new Vector(); // list of J9TraceBuffer objects

	private static long traceFileHeaderAddress = 0;
	private static int traceFileHeaderLength = 0;

	// values taken from the command line arguments
	private static String wParm = null; // workdir
	private static String iParm = null; // input
	private static String oParm = null; // output
	private static String dParm = null; // dump
	private static String mParm = null; // metadata

	private static String jitVersion;

	private static PropertyResourceBundle helpData;

    public J9JVMConsole(String baseMessage, boolean needsMainLoop)
    {
        // false keeps the superclass from starting its loop. The loop is started below only after
        // the commands, help and argument processor are registered.
        super(baseMessage, false );
        // The most recently constructed console becomes the observer of the command set.
        mySelf = this;
        J9JVMBaseCmds baseCmds = new J9JVMBaseCmds();
        registerCommandSet( baseCmds.getCommandSet() );
        baseCmds.addObserver( mySelf );

        try{
        	helpData = (PropertyResourceBundle)ResourceBundle.getBundle("com.ibm.jvm.j9.dump.command.J9JVMBaseCmdsHelp");
        } catch (MissingResourceException mrx){
        	// couldn't find help...
        }
        // Help is optional. Without the bundle, the console still runs with no help text.
        if (null != helpData) addHelp(helpData);


        baseCmds.addObserver( mySelf );
        Method postProcessor = null;
        try {
            // The post-processor is looked up by name, so processArgs must stay public, static and
            // without parameters. If it is renamed, the lookup quietly yields null and
            // command-line arguments are never applied.
            postProcessor = getClass().getMethod("processArgs");
        } catch (NoSuchMethodException nsme) {
            /* Ignore, postProcessor just won't get set... */
        }
        setArgsProcessorMethod(postProcessor);

        if (needsMainLoop) mainLoop();
    }

    public static void main(String[]args)
    {

        //check for a single parm, not starting with "-", and if so test whether that parm points to a file(s)
        // this allows "jdmpview zipfilename" as well as "jdmpview -ddumpfilename"
        if (args.length >0){
            if ((args.length ==1) && (!args[0].startsWith("-"))){
                int stat = Dump.dumpStat(args[0]);
        // All three failure cases print the usage text and exit with status 0.
        if ((Dump.DUMP_SUPPORTED & stat)== 0){
                    //not recognised as a dump - report why
            if ((Dump.FILE_EXISTS & stat) == 0)
                doOutput("\n\"" +args[0] +"\" does not exist - invalid invocation\n");
            else if ((Dump.FILE_READABLE & stat) == 0)
            doOutput("\n\"" +args[0] +"\" exists but is not readable - invalid invocation\n");
            else doOutput("\n\"" +args[0] +"\" exists and is readable, but is not recognised as a valid dump - invalid invocation\n");
        doOutput(usageInfo());
        System.exit(0);
                }
            }
            // first process inbound arguments
            String temp = analyseArgs(args);
            if (null != temp){
                // didn't understand the inbound string parameters
                doOutput("\n" + temp + "\n");
                doOutput(usageInfo());
                System.exit(0);
            }
        }

        // With true, the constructor runs the main loop and returns only when that loop ends.
        new J9JVMConsole("(com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole) version " + Integer.toString(majorVersion)+"."+ Integer.toString(minorVersion),true);
    }

	public static void processArgs() {
		// process the arguments that we've been given...
		// acceptable parms are...
		//	-ddumpname	identifies the dump file
		//	-wworkname	identifies the work directory
		//	-ointfile	(optional) send all output to outfile instead of stdout
		//	-iintfile	(optional) read all input from infile instead of stdin
		//	-mmetaname	(optional) identifies the metadata file

		doOutput("\nProcessing inbound arguments, please wait...\n");

		Object obj = null;

		// The order is workdir, output, dump, metadata, then the input script. The script
		// therefore runs after the dump and output are set. Each command runs only if its
		// verb/noun pair matches exactly.
		if (null != wParm){
			// process -w parm
			String temp = "SET WORKDIR " + wParm;
			obj = null;
			doOutput("\n\t" + temp);
			int n = findVerbNounCombo(temp.toUpperCase());
			if (-1 != n) // if exact verb/noun combination found do command processing...
			{
				String result = doCommand(n,temp,obj);
				if (null != result)
					doOutput("\n\t\t" + result);
			}
		}
		if (null != oParm){
			String temp = "SET OUTPUT " + oParm;
			obj = null;
			doOutput("\n\t" + temp);
			int n = findVerbNounCombo(temp.toUpperCase());
			if (-1 != n) // if exact verb/noun combination found do command processing...
			{
				String result = doCommand(n,temp,obj);
				if (null != result)
					doOutput("\n\t\t" + result);
			}
		}
		if (null != dParm){
			String temp = "SET DUMP " + dParm;
			obj = null;
			doOutput("\n\t" + temp);
			int n = findVerbNounCombo(temp.toUpperCase());
			if (-1 != n) // if exact verb/noun combination found do command processing...
			{
				String result = doCommand(n,temp,obj);
				if (null != result)
					doOutput("\n\t\t" + result);
			}
		}
		if (null != mParm){
			String temp = "SET METADATA " + mParm;
			obj = null;
			doOutput("\n\t" + temp);
			int n = findVerbNounCombo(temp.toUpperCase());
			if (-1 != n) // if exact verb/noun combination found do command processing...
			{
				String result = doCommand(n,temp,obj);
				if (null != result)
					doOutput("\n\t\t" + result);
			}
		}
		if (null != iParm){
			String temp = "EX " + iParm;
			obj = null;
			doOutput("\n\t" + temp);
			int n = findVerbNounCombo(temp.toUpperCase());
			if (-1 != n) // if exact verb/noun combination found do command processing...
			{
				String result = doCommand(n,temp,obj);
				if (null != result)
					doOutput("\n\t\t" + result);
			}
			endSession(); // all input came from the file: standard input is not read
		}
	}

    private static String analyseArgs(String[] args)
    {
    	// analyse the inbound args...
    	// acceptable parms are...
    	//	-ddumpname	identifies the dump file
    	//	-wworkname	identifies the work directory
    	//	-ointfile	(optional) send all output to outfile instead of stdout
    	//	-iintfile	(optional) read all input from infile instead of stdin
    	//	-mmetaname	(optional) identifies the metadata file
    	// also accept a single parm that doesn't have a leading "-"
    	String buffer = null;
    	// Qualifier letters are accepted in either case and are uppercased before dispatch.
    	String validArgs = "dwiomDWIOM";

        if (args.length == 0){
        	// no parameters - that's ok...
        	return buffer;
        }
    	// A single argument without "-" is taken as the dump file name. "?" instead returns the
    	// usage text as the error message.
    	if ((args.length==1) && (!args[0].startsWith("-"))){
        	if (args[0].equals("?")){
        		buffer = usageInfo();
        	} else {
    		//single parm that is NOT start with "-", so set dmpfilename
    		dParm = args[0];
        	}
    		return buffer;
    	} else {
    		for (int i=0; i<args.length; i++){
    			if (args[i].startsWith("-")){
    				//get the qualifier (first letter after "-" and check that it's valid)
    				String temp = args[i].substring(1);// get value, excluding the "-"
    				String t = temp.substring(0, Math.min(1, temp.length())); // get first letter from the string
    				int k = t.isEmpty() ? -1 : validArgs.indexOf(t);
    				if (-1 == k){
    					buffer = "Invalid invocation -" + t + " parameter invalid ";
    					return buffer;
    				}
                    if (t == null) {
                        buffer = "Invalid invocation -" + t + "invalid ";
                        return buffer;
                    }
    				t = t.toUpperCase();
    				if (t.equals("D")){
    					dParm = temp.substring(1);
    				} else if (t.equals("I")){
    					iParm = temp.substring(1);
    				} else if (t.equals("O")){
    					oParm = temp.substring(1);
    				} else if (t.equals("W")){
    					wParm = temp.substring(1);
    				} else if (t.equals("M")){
    					mParm = temp.substring(1);
    				}
    			} else {
    				// this argument should start with a "-"
    				if (i != args.length -1){
    					// can only set dmpfilename by setting an arg that doesn't start with '-', and can only do that if it is the last parm
    					buffer = "Invalid invocation (embedded argument not starting with -)";
    					return buffer;
    				}
    				dParm = args[i];
    			}
    		}
    	}

    	return buffer;
    }

    private static String usageInfo()
    {
    	// print a usage string for the user...
    	StringBuffer buff = new StringBuffer();
    	buff.append("Usage info:");
    	buff.append("\n\n   jdmpview [-ddumpfilename] [-wworkdir] [-ooutput][-iinput][-mmetadata]");
    	buff.append("\n\n   where...");
    	buff.append("\n     dumpfilename identifies a dumpfile");
    	buff.append("\n     workdir identifies a writeable directory");
    	buff.append("\n     output identifies an output file (format x:\\myfile)");
    	buff.append("\n     input identifies an input command file (format x:\\myfile)");
    	buff.append("\n     metadata identifies the dump's xml metadata file");
    	buff.append("\n\n   Notes: \"jdmpview dumpfilename\" is also valid");
    	buff.append("\n          No spaces between the parameter identifier and their value.");
    	buff.append("\n\n          jdmpview can also open zip files output by jextract");
    	buff.append("\n          if <zipfilename> is the same as <dumpfilename>.zip");
    	buff.append("\n          In this case use \"jdmpview zipfilename\"");
    	return buff.toString();
    }

	// generic access to the dump data held by this class

    /**
     * Add the method to the the code ids map.
     * @param method J9Method to add to the code ids map.
     * @return int 0;
     */
    public static int addCodeId(J9Method method){
    	Long id = new Long(method.getId());
		// Interpreted ids and JIT ids share one map, so an equal id from either side replaces the
		// earlier method.
		codeIds.put(id,method);
		return 0;
    }

    /**
     * Returns null when the hex address matches no known code id. A method with no known class is
     * shown with a placeholder class name.
     */
    public static String findMethod(String code){
    	String temp = null;
    	long l = DumpUtils.parseLongHex(code);
			Long codeId = new Long(l);

			J9Method method = (J9Method)codeIds.get(codeId);
			if (method != null){
				J9Class jc = method.getMyClass();
				if (jc != null){
					temp = jc.getName() + "::" + method.getMethodName() + method.getSignature();
		} else {
					temp = "?????????::" + method.getMethodName() + method.getSignature();
		}
	}
    	return temp;
    }
    /**
     * Add the JIT method to the code ids map.
     * @param method J9Method (JIT) to add to the code ids map.
     * @return int 0;
     */
    public static int addJitCodeId(J9Method method){
    	Long id = new Long(method.getJitId());
		codeIds.put(id,method);
		return 0;
    }

	public static void addClass(J9Class jc){

		knownClassesById.put(jc.getId(), jc);
	}

	public static void reIndexClasses(){

		Iterator classes = knownClassesById.values().iterator();
    while (classes.hasNext()){
    	J9Class jc = (J9Class)classes.next();
    	// getClass(String) only sees classes indexed here, so this must be rerun after classes are
    	// added. With duplicate names, the entry iterated last wins.
    	knownClassesByName.put(jc.getName(), jc);
    }
	}

	public static void addClassLoader(J9ClassLoader jcl){

		knownClassLoadersByID.put(jcl.getId(), jcl);
	}

	public static void addHeap(J9Heap heap){
		knownHeaps.add(heap);
	}


	public static J9ClassLoader getClassLoader(String id){

		return (J9ClassLoader) knownClassLoadersByID.get(id);
	}

	public static J9Class getClass(String name){

		return (J9Class) knownClassesByName.get(name);
	}

	public static J9Class getClass(long id){

		String temp = Long.toHexString(id);
		// Class ids are keyed as "0x" plus lowercase hex with no leading zeros, so 255 looks up
		// "0xff". Ids stored in any other form are not found here.
		return (J9Class) knownClassesById.get("0x" + temp);
	}

	public static Vector getKnownHeaps(){

		return knownHeaps;
	}

	public static DvNamesIndexFile getNamesFile(){

		return namesFile;
	}

	public static void setNamesFile(DvNamesIndexFile nFile){

		namesFile = nFile;
	}

	public static J9Monitor getMonitor(String name){
		return (J9Monitor) knownMonitorsByName.get(name);
	}

	public static J9Monitor getMonitor(long id){
		String temp = Long.toHexString(id);
		// This lookup only hits if getIdAsString produced the same "0x" plus lowercase hex form
		// used when the monitor was added.
		return (J9Monitor) knownMonitorsById.get("0x" + temp);
	}

	public static Vector getKnownMonitors(){

		return knownMonitors;
	}

	public static void addMonitor(J9Monitor mon){

		knownMonitors.add(mon);
		knownMonitorsByName.put(mon.getName(), mon);
		knownMonitorsById.put(mon.getIdAsString(), mon);
	}

	public static Object isThisAMonitor(long address){
		Object l_return = knownMonitorsById.get("0x" + Long.toHexString(address));

		if (null == l_return){
			Collection mons = knownMonitorsById.values();
			Iterator i = mons.iterator();

			while (i.hasNext()){
				J9Monitor m2 = (J9Monitor)i.next();
				long l = m2.getId();
				// A near-match is an address 1 to 32 bytes above a monitor id. For example, a
				// monitor at 0x1000 and address 0x1010 differ by 16. In that case a description
				// String is returned instead of a J9Monitor, so callers must check the type of the
				// result.
				if (((address - l) <= 32)&&((address - l) >0)){
					return "This is close to a monitor (" + m2.getName() + " @"+ m2.getIdAsString();
				}
			}
		}

		return l_return;
	}

	public static HashMap getKnownClassesByName(){
		return knownClassesByName;
	}

	/**
	 * Locked objects are keyed by address, so a second object at the same address replaces the
	 * first.
	 */
	public static void addLockedObject(J9Object obj){
		LockedObjectsByAddress.put(new Long(obj.getObjectAddress()),obj);
	}

	public static HashMap getLockedObjectsByAddress(){
		return LockedObjectsByAddress;
	}

	public static Vector getLockedObjectsByThread(GenericThread thr){
		Vector ret = new Vector();
		Collection found = LockedObjectsByAddress.values();
		Iterator iterator = found.iterator();
		while (iterator.hasNext()){
			J9Object thisOne = (J9Object)iterator.next();
			// need to take the thread lock info and strip the bottom four bits
			long l = thisOne.getLockInfo();
			// Clearing the low four bits leaves the owning thread's address. For example, 0x2000A5
			// becomes 0x2000A0, which is then compared with the thread id parsed from hex.
			l = l >>> 4;
			l = l <<4;
			if (l == DumpUtils.parseLongHex(thr.getThreadId())) ret.add(thisOne);
		}
		return ret;
	}

	public static GenericThread getKnownThread(long id) {
		// Thread ids must have been stored in the same "0x" plus lowercase hex form for this
		// overload to find them.
		return getKnownThread("0x" + Long.toHexString(id));
	}

	public static GenericThread getKnownThread(String id) {
		return (GenericThread) knownThreadsById.get(id);
	}

	public static Vector getTraceBuffers() {
		return traceBuffers;
	}

	/**
	 * Retain references to each trace buffer in the trace buffer list,
	 * following the chain of buffers in the dump.
	 */
	public static void addTraceBuffer(String record_buffer, String sizeString, String nextoffsetString, String bufferoffsetString, String firstRecordString) {
		J9TraceBuffer traceBuffer = null;
		int bufferSize = 0;
		int bufferOffset = 0;

		int nextOffset = 0;

		// first record is relative to buffer start address, so just grab it for now...
		long firstRecord = DumpUtils.parseLongHex(DumpUtils.stripOff0x(firstRecordString));
		long buffer = DumpUtils.parseLongHex(DumpUtils.stripOff0x(record_buffer));

		// These three values are parsed as decimal, unlike the addresses above which are parsed as
		// hex.
		bufferSize = Integer.parseInt(sizeString);
		nextOffset = Integer.parseInt(nextoffsetString);
		bufferOffset = Integer.parseInt(bufferoffsetString);

		boolean finished = false;
		// A zero head pointer means there are no trace buffers, and nothing is added.
		if (0 == buffer) {
			finished = true;
		}
		while (!finished) {
			// The buffer data starts bufferOffset bytes into each buffer. The link to the next
			// buffer is read at nextOffset, and the chain ends at a zero pointer or on the first
			// read error.
			traceBuffer = new J9TraceBuffer(buffer + bufferOffset, bufferSize);
			traceBuffers.add(traceBuffer);

			try {
				buffer = theDump.readPtr(buffer + nextOffset);
				if (buffer == 0)
					finished = true;
			} catch (IOException e) {
				reportError("Error encountered analysing trace buffers chain", e);
				finished = true;
			}
		} // while not finished.

	}

	public static long getTraceFileHeaderAddress() {
		return traceFileHeaderAddress;
	}

	public static void setTraceFileHeaderAddress(long l) {
		traceFileHeaderAddress = l;
	}

	public static int getTraceFileHeaderLength() {
		return traceFileHeaderLength;
	}

	public static void setTraceFileHeaderLength(int i) {
		traceFileHeaderLength = i;
	}

	public static String getJitVersion() {
		return jitVersion;
	}

	public static void setJitVersion(String string) {
		jitVersion = string;
	}

	public static void addThread(GenericThread thr){
		knownThreadsById.put(thr.getThreadId(), thr);
	}

	public static void setFailingThread(String id, String nativeId){
		gpfData.setFailingThread(id);
		gpfData.setFailingNativeThread(nativeId);
	}

	public static String getFailingThreadId(){
		return gpfData.getFailingThread();
	}

	public static String getFailingNativeThreadId(){
		return gpfData.getFailingNativeThread();
	}

}
