/*
 * A SAX handler that builds the console's model from a metadata file as each start tag is met.
 * Attributes of the system element go to the current dump. Class loaders, classes, methods, heaps,
 * threads, monitors and trace data are handed to J9JVMConsole, and threads are also gathered in a
 * fresh J9Jvm. Field, static and method elements attach to the class element started most
 * recently, and enter and notify elements attach to the latest monitor, so each must come after
 * its parent. Only the closing j9dump tag has an effect: it re-indexes the classes and installs
 * the J9Jvm as the dump's current VM.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.GenericThread;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9ClassLoader;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Jvm;
import com.ibm.jvm.j9.dump.systemdump.J9Method;
import com.ibm.jvm.j9.dump.systemdump.J9Monitor;
import com.ibm.jvm.j9.dump.systemdump.J9Thread;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills the console's model and the dump's facts from the elements of a metadata file (the
 * README describes them). Ids and addresses are hex; sizes, counts and offsets decimal.
 */
public class J9XMLHandler extends DefaultHandler {
    /**
     * The dump is fetched once, when the handler is built, so DumpConsole must already hold it by
     * then.
     */
    private final Dump dump = DumpConsole.getTheDump();
    private final J9Jvm jvm = new J9Jvm();
    /**
     * These hold the class and monitor started most recently and are not cleared at their end
     * tags; before the first one they are null.
     */
    private J9Class currentClass;
    private J9Monitor currentMonitor;

    /**
     * An absent attribute reads as 0, so a missing range or JIT address becomes 0; "0x1F" and "1f"
     * both give 31.
     */
    private static long hex(Attributes a, String name) {
        String v = a.getValue(name);
        return (null == v) ? 0 : DumpUtils.parseLongHex(v);
    }

    /** A hex id as "0x" + lowercase hex, the form the console's maps are keyed by; null if absent. */
    private static String id(Attributes a, String name) {
        // This normalizes an id: "0X00AB" is parsed to 171 and becomes "0xab", whatever case or
        // leading zeros the file used.
        return (null == a.getValue(name)) ? null : "0x" + Long.toHexString(hex(a, name));
    }

    public void startElement(String uri, String localName, String qName, Attributes a) {
        // Version, shortVersion and processorCount are set only when present, so earlier values
        // survive; the other setters receive null when their attribute is absent.
        if (qName.equals("system")) {
            if (null != a.getValue("version")) dump.setVersion(a.getValue("version"));
            if (null != a.getValue("shortVersion")) dump.setShortVersion(a.getValue("shortVersion"));
            if (null != a.getValue("processorCount")) dump.setProcessorCount(Integer.parseInt(a.getValue("processorCount")));
            dump.setStamp(a.getValue("stamp"));
            dump.setUuid(a.getValue("uuid"));
            dump.setArch(a.getValue("arch"));
            dump.setSize(a.getValue("size"));
            dump.setMemory(a.getValue("memory"));
            dump.setEnviron(a.getValue("environ"));
            dump.setProcessorType(a.getValue("processorType"));
            dump.setProcessorSubType(a.getValue("processorSubType"));
            dump.setSystemSubType(a.getValue("systemSubType"));
        } else if (qName.equals("jit")) {
            J9JVMConsole.setJitVersion(a.getValue("version"));
        } else if (qName.equals("classloader")) {
            J9JVMConsole.addClassLoader(new J9ClassLoader(id(a, "id")));
        } else if (qName.equals("class")) {
            // The size is decimal, and an absent size makes Long.parseLong throw
            // NumberFormatException; the loader is kept as a normalized id string.
            currentClass = new J9Class(hex(a, "id"), a.getValue("name"), Long.parseLong(a.getValue("size")), id(a, "loader"));
            J9JVMConsole.addClass(currentClass);
        } else if (qName.equals("field")) {
            // The offset is stored as text and is not parsed here.
            currentClass.getFields().add(new String[] {a.getValue("name"), a.getValue("type"), a.getValue("offset")});
        } else if (qName.equals("static")) {
            currentClass.getStatics().add(new String[] {a.getValue("name"), a.getValue("type"), a.getValue("value")});
        } else if (qName.equals("method")) {
            // Every address is hex; a method with no JIT attributes gets 0 for jitId, jitStart and
            // jitEnd.
            J9Method method = new J9Method(currentClass, a.getValue("name"), a.getValue("signature"), hex(a, "id"),
                    hex(a, "bcStart"), hex(a, "bcEnd"), hex(a, "jitId"), hex(a, "jitStart"), hex(a, "jitEnd"));
            currentClass.getMethods().add(method);
            J9JVMConsole.addCodeId(method);
            // Methods are registered by JIT code id only when they have compiled code, marked by a
            // non-zero jitStart.
            if (0 != method.getJitStart()) J9JVMConsole.addJitCodeId(method);
        } else if (qName.equals("heap")) {
            J9JVMConsole.addHeap(new J9Heap(hex(a, "start"), hex(a, "end")));
        } else if (qName.equals("thread")) {
            // The native side has no monitor, is not marked Java, and has a zero stack and no
            // context; only its id, name and state come from the file.
            GenericThread nativeThread = new GenericThread(hex(a, "nativeId"), a.getValue("nativeName"),
                    a.getValue("state"), null, false, 0, 0, null);
            // Any java value other than exactly "false", including an absent one, marks a Java
            // thread.
            J9Thread thread = new J9Thread(hex(a, "id"), a.getValue("name"), a.getValue("state"), id(a, "monitor"),
                    !"false".equals(a.getValue("java")), nativeThread);
            J9JVMConsole.addThread(thread);
            // Each thread goes both to the console's index and to this VM's thread list.
            jvm.getThreads().add(thread);
        } else if (qName.equals("monitor")) {
            // An absent owner or object reads as 0, which J9Monitor treats as unowned or as having
            // no object.
            currentMonitor = new J9Monitor(hex(a, "id"), a.getValue("name"), hex(a, "owner"), hex(a, "object"));
            J9JVMConsole.addMonitor(currentMonitor);
        } else if (qName.equals("enter")) {
            currentMonitor.getEnterWaiterIds().add(id(a, "thread"));
        } else if (qName.equals("notify")) {
            currentMonitor.getNotifyWaiterIds().add(id(a, "thread"));
        } else if (qName.equals("gpf")) {
            // The Java thread id is upper-cased ("0xab" becomes "0XAB") while the native id stays
            // lower case; the thread attribute must be present.
            J9JVMConsole.setFailingThread(id(a, "thread").toUpperCase(), id(a, "nativeThread"));
        } else if (qName.equals("traceheader")) {
            J9JVMConsole.setTraceFileHeaderAddress(hex(a, "address"));
            J9JVMConsole.setTraceFileHeaderLength(Integer.parseInt(a.getValue("length")));
        } else if (qName.equals("tracebuffers")) {
            // Trace buffer values are passed on as raw strings, unparsed.
            J9JVMConsole.addTraceBuffer(a.getValue("head"), a.getValue("size"), a.getValue("next"),
                    a.getValue("offset"), a.getValue("first"));
        }
    }

    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("j9dump")) {
            // Re-indexing happens here, after every class element has been added.
            J9JVMConsole.reIndexClasses();
            dump.setCurrentJvm(jvm);
        }
    }
}
