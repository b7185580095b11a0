package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

/**
 * The names index file that "dis os" writes: a line per heap object (its address, class name and
 * size, after a first line holding the file's key), in the work directory, else beside the dump.
 * Once committed it is read back, and answers by class name.
 */
public class DvNamesIndexFile {
    public boolean isComplete = false;
    /**
     * Static, so only one names file is open for writing at a time. Each new instance closes the
     * one before.
     */
    private static BufferedWriter writer;
    private final File file;
    private final HashMap instances = new HashMap(); // class name -> Vector of Long addresses
    private final HashMap sizes = new HashMap();     // class name -> Long total size

    public DvNamesIndexFile(String dumpName, long key) throws IOException {
        // Only the dump's base name is kept, so any directory in dumpName is dropped.
        file = new File(DumpConsole.getWorkDir(), new File(dumpName).getName() + ".names");
        closeDataFile();
        writer = new BufferedWriter(new FileWriter(file));
        // The key line is lowercase hex. commit skips it.
        writer.write(Long.toHexString(key));
        writer.newLine();
    }

    public String getName() {
        return file.getPath();
    }

    public void write(J9Object obj) {
        J9Class jc = obj.getClassForObject();
        try {
            // Each line is "address class size". commit splits lines on spaces and takes the class
            // from field 1, so the class name must hold no space.
            writer.write(Long.toHexString(obj.getObjectAddress()) + " " + (null == jc ? "<unknown>" : jc.getName())
                    + " " + obj.getInstanceSize());
            writer.newLine();
        } catch (IOException e) {
            Console.reportError("Unable to write names index file " + getName(), e);
        }
    }

    /** Closes the file and reads it back. */
    public void commit() {
        // Closing flushes the buffered lines before they are read back. Clearing keeps a second
        // commit from counting objects twice.
        closeDataFile();
        instances.clear();
        sizes.clear();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            in.readLine();
            for (String line = in.readLine(); null != line; line = in.readLine()) {
                String[] f = line.split(" ");
                if (!instances.containsKey(f[1])) {
                    instances.put(f[1], new Vector());
                    sizes.put(f[1], Long.valueOf(0));
                }
                ((Vector) instances.get(f[1])).add(Long.valueOf(Long.parseUnsignedLong(f[0], 16)));
                sizes.put(f[1], Long.valueOf(((Long) sizes.get(f[1])).longValue() + Long.parseLong(f[2])));
            }
        } catch (IOException e) {
            Console.reportError("Unable to read names index file " + getName(), e);
        }
    }

    public static void closeDataFile() {
        try {
            if (null != writer) writer.close();
        } catch (IOException e) {
            Console.reportError("Unable to close names index file", e);
        }
        // Nulling lets a second close do nothing.
        writer = null;
    }

    public Vector getAllClassNames() {
        Vector names = new Vector(instances.keySet());
        // A fresh sorted copy on each call. Callers may change it without touching the index.
        Collections.sort(names);
        return names;
    }

    public int getInstanceCountForClass(String name) {
        Vector v = (Vector) instances.get(name);
        return null == v ? 0 : v.size();
    }

    /** The total size of the class's objects. */
    public long getInstanceSizeForClass(String name) {
        Long total = (Long) sizes.get(name);
        return null == total ? 0 : total.longValue();
    }

    public long[] getInstancesForClass(String name) {
        Vector v = (Vector) instances.get(name);
        // An unknown class gives null here, whereas the count and size methods give 0.
        if (null == v) return null;
        long[] ret = new long[v.size()];
        for (int i = 0; i < ret.length; i++) ret[i] = ((Long) v.get(i)).longValue();
        return ret;
    }
}
