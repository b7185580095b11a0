/*
 * Implements the trace subcommands for a plugin that calls these methods. traceExtract copies the
 * trace file header and each J9TraceBuffer from dump memory into a file. The display, format,
 * threads and summary commands re-read that file with readTrace on every call through current(),
 * which first extracts the trace when no file has been chosen and the metadata names a header.
 * readTrace merges all buffers' entries into one list in time-stamp order. format then looks up
 * each entry's trace point in the format file and fills its template from the entry's data,
 * applying the thread filter, indent, verbose and symbolic settings held in fields.
 */
package com.ibm.jvm.j9.dump.command.trace;

import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.systemdump.J9TraceBuffer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "trace" subcommands: they extract the VM's trace buffers from the dump into a trace file
 * and format its entries with the trace point templates of the format file.
 *
 * Layouts (the stand-in in stubs/ writes them so), all values in the dump's byte order:
 * Trace file header, at the metadata's header address, for its length:
 *   0  4  eye-catcher "UTTH" (ASCII)
 *   4  4  0x01020304, telling the byte order
 *   8  4  header length
 *   12 4  buffer size: the bytes of data of each trace buffer
 *   16 .. the VM's level, zero-terminated ASCII
 * Trace buffer data (a J9TraceBuffer):
 *   0  8  the id (address) of the thread that wrote it
 *   8  4  bytes used: its entries lie from 16 up to here
 *   16 .. entries, one after the other:
 *         0 2 entry length in bytes; 4 4 trace point id; 8 8 time stamp;
 *         16 .. a value for each %-placeholder of the trace point's template, in order: for %s a
 *         2-byte length and that many bytes of text, for any other an 8-byte number.
 * The trace file is the header followed by each buffer's data, in the order of the chain.
 * The format file, FORMAT_FILE in the data directory, has a line per trace point:
 *   <id> <component> <type> <template>     (type Entry or Exit nests the entries for indent)
 */
public class J9JVMBaseTraceCommands {
    public static final String FORMAT_FILE = "J9TraceFormat.dat";
    private static final String NO_TRACE = "No trace file: use \"trace extract\" or \"trace set\"";
    /**
     * Matches "%%" (group 1 null) or one printf-style placeholder with optional flags, width,
     * precision and an ll, l or h size. Group 1 is the conversion letter; for example, "%08lx"
     * gives 'x'.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%%|%[-+ #0-9.]*(?:ll|l|h)?([sdiuxXpc])");
    private final CommandPlugin plugin;
    /**
     * traceFile is set only by a successful extract or "trace set". While outFile and dataDir are
     * null, the code falls back to traceFile + ".fmt" and to the work directory.
     */
    private String traceFile, outFile, dataDir;
    /**
     * Null means no thread filter; each "trace threads" call given ids replaces the set.
     */
    private HashSet onlyThreads;
    /**
     * Count that trace display uses when given no number.
     */
    private int entriesShown = 100;
    private boolean indent, verbose, symbolic;

    public J9JVMBaseTraceCommands(CommandPlugin plugin) {
        this.plugin = plugin;
    }

    /** length bytes of dump memory; null where the dump doesn't hold them all. */
    private static byte[] memory(long address, int length) {
        // getMemoryBytes may return fewer bytes than asked, so the loop asks again from where it
        // stopped until length bytes are gathered. For example, 100 bytes returned as 60 then 40
        // take two calls. A null or empty answer means the dump lacks that memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < length) {
            byte[] b = DumpConsole.getTheDump().getMemoryBytes(address + out.size(), length - out.size());
            if (null == b || 0 == b.length) return null;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    public String traceExtract(String name) {
        long header = J9JVMConsole.getTraceFileHeaderAddress();
        // An address of 0 means the metadata gave no header.
        if (0 == header) return "The metadata names no trace file header: there is no trace to extract";
        // The default target is the dump's base name plus .trc in the work directory.
        String target = !name.equals("") ? name
                : new File(DumpConsole.getWorkDir(), new File(DumpConsole.getTheDump().getDumpName()).getName() + ".trc").getPath();
        Vector buffers = J9JVMConsole.getTraceBuffers();
        long bytes = 0;
        try (FileOutputStream out = new FileOutputStream(target)) {
            // The header is written first, then each buffer in the chain's order, which is the
            // layout readTrace parses.
            byte[] b = memory(header, J9JVMConsole.getTraceFileHeaderLength());
            if (null == b) return "The trace file header at 0x" + Long.toHexString(header) + " is not in the dump";
            out.write(b);
            bytes += b.length;
            for (int i = 0; i < buffers.size(); i++) {
                J9TraceBuffer buffer = (J9TraceBuffer) buffers.get(i);
                b = memory(buffer.getAddress(), buffer.getSize());
                // Returning here leaves traceFile as it was, so the partial file is not taken into
                // use.
                if (null == b) return "Trace buffer at 0x" + Long.toHexString(buffer.getAddress()) + " is not in the dump";
                out.write(b);
                bytes += b.length;
            }
        } catch (IOException e) {
            return "Unable to write trace file " + target;
        }
        // Set only after every block is written; after any failure above, the previous trace file
        // stays in use.
        traceFile = target;
        return "Wrote " + buffers.size() + " trace buffers, " + bytes + " bytes, to " + target;
    }

    public String traceSet(String name) {
        // The file is fully parsed as a check. readTrace gives null for a wrong eye-catcher or for
        // any read or bounds error.
        if (null == readTrace(name)) return "\"" + name + "\" is not a trace file";
        traceFile = name;
        return "Trace file is " + name;
    }

    public String traceDatadir(String dir) {
        if (!new File(dir).isDirectory()) return "\"" + dir + "\" is not a directory";
        dataDir = dir;
        return "Trace format files are read from " + dir;
    }

    public String traceOutfilename(String name) {
        outFile = name;
        return "Trace output file is " + name;
    }

    public String traceEntries(String n) {
        // Only digits are accepted, so negative counts are refused. An empty argument keeps the
        // current count and just reports it.
        if (!n.matches("\\d*")) return "\"" + n + "\" is not a number of entries";
        if (!n.equals("")) entriesShown = Integer.parseInt(n);
        return "trace display shows " + entriesShown + " entries";
    }

    public String traceIVS(String which, String onOff) {
        boolean on = onOff.equalsIgnoreCase("on");
        // Any word other than on or off, in any case, is refused.
        if (!on && !onOff.equalsIgnoreCase("off")) return "Use \"trace " + which.toLowerCase() + " on\" or \"off\"";
        // which is compared upper-case; any value other than INDENT or VERBOSE sets symbolic.
        if (which.equals("INDENT")) indent = on;
        else if (which.equals("VERBOSE")) verbose = on;
        else symbolic = on;
        return which + " is " + (on ? "on" : "off");
    }

    public String traceThreads(String ids) {
        Trace trace = current();
        if (null == trace) return NO_TRACE;
        // With no ids, lists each thread's entry count in ascending thread-id order, taken from
        // the TreeMap. The count is over all entries, whatever the current filter.
        if (ids.equals("")) {
            TreeMap counts = new TreeMap();
            for (int i = 0; i < trace.entries.size(); i++) {
                Long thread = Long.valueOf(((Entry) trace.entries.get(i)).thread);
                counts.put(thread, Integer.valueOf(counts.containsKey(thread) ? ((Integer) counts.get(thread)).intValue() + 1 : 1));
            }
            for (java.util.Iterator i = counts.keySet().iterator(); i.hasNext(); ) {
                Long thread = (Long) i.next();
                plugin.notifyObservers("  0x" + Long.toHexString(thread.longValue()) + "  " + counts.get(thread) + " entries");
            }
            return counts.size() + " threads in the trace";
        }
        onlyThreads = new HashSet();
        // Ids are hex, separated by spaces or commas, e.g. "1a2b, 3c4d".
        for (String id : ids.split("[\\s,]+")) onlyThreads.add(Long.valueOf(DumpUtils.parseLongHex(id)));
        return "Trace display and format limited to threads " + ids;
    }

    public String traceSummary(String unused) {
        Trace trace = current();
        if (null == trace) return NO_TRACE;
        HashSet threads = new HashSet();
        // Counted over all entries, ignoring the thread filter. The first and last time stamps are
        // the two ends of the time-sorted list.
        for (int i = 0; i < trace.entries.size(); i++) threads.add(Long.valueOf(((Entry) trace.entries.get(i)).thread));
        StringBuffer sb = new StringBuffer("Trace file " + traceFile + "\n  VM level: " + trace.level
                + "\n  byte order: " + trace.order + "\n  buffer size: " + trace.bufferSize
                + "\n  buffers: " + trace.buffers + "\n  threads: " + threads.size() + "\n  entries: " + trace.entries.size());
        if (!trace.entries.isEmpty())
            sb.append("\n  first time stamp: " + ((Entry) trace.entries.get(0)).time + "\n  last time stamp: "
                    + ((Entry) trace.entries.get(trace.entries.size() - 1)).time);
        return sb.toString();
    }

    public String traceDisplay(String n) {
        Trace trace = current();
        if (null == trace) return NO_TRACE;
        if (!n.matches("\\d*")) return "\"" + n + "\" is not a number of entries";
        // An explicit count applies to this call only; entriesShown is not changed.
        int limit = n.equals("") ? entriesShown : Integer.parseInt(n);
        // Every entry is formatted, then output stops at limit. Verbose adds each entry's time
        // stamp and trace point id.
        Vector lines = format(trace, verbose);
        for (int i = 0; i < lines.size() && i < limit; i++) plugin.notifyObservers(lines.get(i));
        return Math.min(limit, lines.size()) + " of " + lines.size() + " trace entries shown";
    }

    public String traceFormat(String name) {
        Trace trace = current();
        if (null == trace) return NO_TRACE;
        // The target is chosen in this order: the given name, then the "trace outfilename"
        // setting, then the trace file's name plus .fmt.
        String target = !name.equals("") ? name : null != outFile ? outFile : traceFile + ".fmt";
        // Written in full form, with time stamps and ids, whatever verbose is set to.
        Vector lines = format(trace, true);
        try (PrintWriter out = new PrintWriter(target)) {
            for (int i = 0; i < lines.size(); i++) out.println(lines.get(i));
        } catch (IOException e) {
            return "Unable to write " + target;
        }
        return "Formatted " + lines.size() + " trace entries into " + target;
    }

    /** The trace file in use, extracted from the dump first when none is. */
    private Trace current() {
        // Extraction is tried only while no file is chosen. A failed extract leaves traceFile
        // null, so this returns null, which callers report as NO_TRACE.
        if (null == traceFile && 0 != J9JVMConsole.getTraceFileHeaderAddress()) traceExtract("");
        return null == traceFile ? null : readTrace(traceFile);
    }

    /**
     * One trace point hit: the writing thread, the trace point id, the time stamp and a view of
     * its argument bytes.
     */
    private static class Entry {
        long thread, time;
        int tracepoint;
        ByteBuffer data;
    }

    /**
     * A parsed trace file: its byte order, VM level, buffer size and buffer count, and the entries
     * of every buffer merged together.
     */
    private static class Trace {
        ByteOrder order;
        String level;
        int bufferSize, buffers;
        Vector entries = new Vector(); // in time order
    }

    private static Trace readTrace(String name) {
        try {
            // The whole file is read into one array, and each entry's data is a view into that
            // array rather than a copy.
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(name).toPath()));
            if (b.getInt(0) != 0x55545448) return null; // "UTTH"
            Trace t = new Trace();
            // The value 0x01020304 reads back unchanged only when written big-endian, so any other
            // value is taken as little-endian.
            t.order = (b.getInt(4) == 0x01020304) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
            b.order(t.order);
            int headerLength = b.getInt(8);
            t.bufferSize = b.getInt(12);
            int end = 16;
            while (end < headerLength && b.get(end) != 0) end++;
            t.level = new String(b.array(), 16, end - 16, "ISO-8859-1");
            // Buffers follow the header, each bufferSize long, and buffers counts them. A trailing
            // part shorter than a whole buffer is not read.
            for (int at = headerLength; at + t.bufferSize <= b.limit(); at += t.bufferSize, t.buffers++) {
                long thread = b.getLong(at);
                int used = b.getInt(at + 8);
                // Entries run from offset 16 up to the used count, each step advancing by the
                // entry's own 16-bit length. For example, used 56 with entries of 24 and 16 bytes
                // gives two entries, starting at 16 and 40.
                for (int e = at + 16; e + 16 <= at + used; e += b.getShort(e) & 0xffff) {
                    Entry entry = new Entry();
                    entry.thread = thread;
                    entry.tracepoint = b.getInt(e + 4);
                    entry.time = b.getLong(e + 8);
                    // data covers the bytes after the 16-byte entry header, up to the entry's
                    // length. slice starts it at position 0 for fill. A length under 16 makes wrap
                    // throw, so readTrace returns null for the whole file.
                    entry.data = ByteBuffer.wrap(b.array(), e + 16, (b.getShort(e) & 0xffff) - 16).slice().order(t.order);
                    int i = t.entries.size();
                    while (i > 0 && ((Entry) t.entries.get(i - 1)).time > entry.time) i--;
                    t.entries.add(i, entry);
                    if ((b.getShort(e) & 0xffff) < 16) break;
                }
            }
            return t;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Trace point id -> {component, type, template}, from the format file. */
    private HashMap templates() {
        HashMap map = new HashMap();
        // The format file is read from the "trace datadir" directory, else from the work
        // directory.
        String dir = null != dataDir ? dataDir : DumpConsole.getWorkDir();
        try (BufferedReader in = new BufferedReader(new FileReader(new File(dir, FORMAT_FILE)))) {
            for (String line = in.readLine(); null != line; line = in.readLine()) {
                String[] f = line.trim().split("\\s+", 4);
                // A line needs four fields; the template keeps its inner spaces because split
                // stops at four. Lines starting with # are skipped, and a later line with the same
                // id replaces an earlier one.
                if (f.length == 4 && !f[0].startsWith("#")) map.put(Integer.valueOf(f[0]), f);
            }
        } catch (IOException e) {
            // A missing format file only warns; with an empty map, every entry prints as having no
            // template.
            plugin.notifyObservers("No trace format file " + new File(dir, FORMAT_FILE) + ": use \"trace datadir\"");
        }
        return map;
    }

    private Vector format(Trace trace, boolean full) {
        HashMap templates = templates();
        // Nesting depth is kept per thread, so one thread's Entry and Exit pairs don't change
        // another thread's indent.
        HashMap depths = new HashMap();
        Vector lines = new Vector();
        for (int i = 0; i < trace.entries.size(); i++) {
            Entry e = (Entry) trace.entries.get(i);
            if (null != onlyThreads && !onlyThreads.contains(Long.valueOf(e.thread))) continue;
            String[] t = (String[]) templates.get(Integer.valueOf(e.tracepoint));
            String component = null == t ? "?" : t[1], type = null == t ? "?" : t[2];
            Long thread = Long.valueOf(e.thread);
            int depth = depths.containsKey(thread) ? ((Integer) depths.get(thread)).intValue() : 0;
            // An Exit prints at its Entry's depth, and an Entry raises the depth only after its
            // own line. For example, Entry, inner, Exit print at depths 0, 1, 0.
            if (type.equals("Exit") && depth > 0) depth--;
            // fill gets a duplicate, so reading values doesn't move the entry's own position and
            // the entry can be formatted again later.
            String text = null == t ? "trace point " + e.tracepoint + " (no template)" : fill(t[3], e.data.duplicate().order(e.data.order()));
            // The short form is thread, component and text; the full form adds the time stamp and
            // ".tracepoint" after the component. Indent adds two spaces per depth level.
            lines.add("0x" + Long.toHexString(e.thread) + (full ? "  " + e.time : "") + "  " + component
                    + (full ? "." + e.tracepoint : "") + "  " + (indent ? "  ".repeat(depth) : "") + text);
            if (type.equals("Entry")) depth++;
            depths.put(thread, Integer.valueOf(depth));
        }
        return lines;
    }

    private String fill(String template, ByteBuffer data) {
        StringBuffer sb = new StringBuffer();
        Matcher m = PLACEHOLDER.matcher(template);
        try {
            while (m.find()) {
                String value;
                // Group 1 is null only for "%%", which prints a single % and reads no data.
                char c = null == m.group(1) ? '%' : m.group(1).charAt(0);
                if (c == '%') value = "%";
                else if (c == 's') {
                    // %s reads a 2-byte unsigned length, then that many bytes; every other
                    // conversion reads 8 bytes. The template's placeholders must therefore match
                    // the recorded values in order.
                    byte[] text = new byte[data.getShort() & 0xffff];
                    data.get(text);
                    value = new String(text, "ISO-8859-1");
                } else {
                    long v = data.getLong();
                    // With symbolic on, a %p value is looked up as a method address and printed by
                    // name when found, else as 0x hex.
                    String method = (c == 'p' && symbolic) ? J9JVMConsole.findMethod(Long.toHexString(v)) : null;
                    // %d and %i print signed, and %u prints unsigned, e.g. -1 as
                    // 18446744073709551615; %c keeps the low 16 bits as a char.
                    value = c == 'x' ? Long.toHexString(v) : c == 'X' ? Long.toHexString(v).toUpperCase()
                            : c == 'p' ? (null != method ? method : "0x" + Long.toHexString(v))
                            : c == 'c' ? String.valueOf((char) v) : c == 'u' ? Long.toUnsignedString(v) : String.valueOf(v);
                }
                // quoteReplacement stops a $ or \ in a value from being read as a group reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
        } catch (RuntimeException | IOException e) {
            // When the data runs short, the text so far is kept and marked. appendTail then adds
            // the rest of the template, including the placeholder that failed, as is.
            sb.append(" <data missing>");
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
