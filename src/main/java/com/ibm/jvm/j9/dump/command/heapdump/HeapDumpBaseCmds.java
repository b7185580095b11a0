/*
 * Writes a text heap dump for the heapdump command. go opens a file named after the dump in
 * DumpConsole.getWorkDir and writes a CLS line for each class in J9JVMConsole's by-name class map.
 * It then walks the objects from J9ObjectIterator, writing each one's OBJ line and, when the
 * object holds references, a REF line right after it. The numbers of classes and objects written
 * are returned in the message.
 */
package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.command.J9JVMBaseCmds;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9Object;
import com.ibm.jvm.j9.dump.systemdump.J9ObjectIterator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

/**
 * The heap commands offered once "dis os" has run: HEAPDUMP writes the heap's objects to a text
 * heap dump file in the work directory (else beside the dump). Its lines:
 *   CLS <class id> <class name> size=<instance size>
 *   OBJ <address> <size> <class name>
 *   REF <address> ...      (the references that the object above holds, when it holds any)
 */
public class HeapDumpBaseCmds extends CommandPlugin {
    private final Command[] myCommands = {
        new Command("heapdump", "*", this, true, true, true, "Writes the objects that \"dis os\" found to a text heap dump file"),
    };

    public String go(String input, String extra) {
        String dumpName = DumpConsole.getTheDump().getDumpName();
        // Only the dump's base name is used; for example, /dumps/core.dmp gives
        // core.dmp.heapdump.txt in the work directory.
        File file = new File(DumpConsole.getWorkDir(), new File(dumpName).getName() + ".heapdump.txt");
        int classes = 0, objects = 0;
        try (PrintWriter out = new PrintWriter(file)) {
            out.println("// Heap dump of " + dumpName);
            // classes is incremented in the loop's update, so it ends equal to the number of CLS
            // lines written; the object loop below counts the same way.
            for (Iterator i = J9JVMConsole.getKnownClassesByName().values().iterator(); i.hasNext(); classes++) {
                J9Class jc = (J9Class) i.next();
                out.println("CLS " + jc.getId() + " " + J9JVMBaseCmds.convertArrayName(jc.getName()) + " size=" + jc.getInstanceSize());
            }
            for (J9ObjectIterator objs = J9ObjectIterator.getObjectIterator(this); objs.hasNext(); objects++) {
                J9Object obj = (J9Object) objs.next();
                J9Class jc = obj.getClassForObject();
                // An object whose class isn't resolved is written as <unknown>, so the line still
                // has its three fields.
                out.println("OBJ 0x" + Long.toHexString(obj.getObjectAddress()) + " " + obj.getInstanceSize() + " "
                        + (null == jc ? "<unknown>" : J9JVMBaseCmds.convertArrayName(jc.getName())));
                Vector refs = obj.getReferences();
                if (!refs.isEmpty()) {
                    StringBuffer sb = new StringBuffer("REF");
                    for (int r = 0; r < refs.size(); r++)
                        sb.append(" 0x" + Long.toHexString(((Long) refs.get(r)).longValue()));
                    out.println(sb);
                }
            }
        } catch (IOException e) {
            // Reached when the PrintWriter can't create the file, since its constructor throws
            // FileNotFoundException.
            return "Unable to write heap dump file " + file.getPath();
        }
        return "Heap dump written to " + file.getPath() + ": " + classes + " classes, " + objects + " objects";
    }

    public String cleanUp() {
        return null;
    }

    public Command[] getCommandSet() {
        return myCommands;
    }

    public String checkCommandValidity(Command cmd) {
        return null;
    }
}
