/*
 * STAND-IN for the Java VM and its dump extractor, which can't be had here. It does not run any
 * Java program: from a short plain-text description it lays out, in the memory of a made-up
 * process, what the VM would have left there (heap objects and free space with their lock words,
 * environment strings, the trace file header and a chain of trace buffers), and writes
 *   <dump file>                a system dump of that memory, in the format asked for
 *   <dump file>.xml            the metadata that the VM's extractor would write for it
 *   J9TraceFormat.dat          the trace point templates, beside the dump
 * Everything written comes from the description; the README gives an example and the syntax.
 *
 *   java stubs/JvmStandIn.java <description> <dump file> [format]
 *   format: elf64le (default), elf64be, elf32le, elf32be, win, aix, zos
 *
 * The object layout is the one at the top of J9Object; the trace layout the one at the top of
 * J9JVMBaseTraceCommands; the z/OS record prefix the one at the top of ZOSdump.
 */

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JvmStandIn {
    int word;
    ByteOrder order;
    final List<Region> regions = new ArrayList<>();
    final List<String[]> lines = new ArrayList<>();
    final Map<String, String[]> classes = new LinkedHashMap<>();    // name -> class line
    final Map<String, Long> objects = new LinkedHashMap<>();        // label -> address
    final Map<String, String[]> threads = new LinkedHashMap<>();    // label -> thread line
    final Map<String, String[]> monitors = new LinkedHashMap<>();   // label -> monitor line

    static class Region {
        final long address;
        final ByteBuffer bytes;
        Region(long address, int size, ByteOrder order) {
            this.address = address;
            bytes = ByteBuffer.allocate(size).order(order);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/JvmStandIn.java <description> <dump file> [elf64le|elf64be|elf32le|elf32be|win|aix|zos]");
            System.exit(1);
        }
        String format = args.length > 2 ? args[2] : "elf64le";
        JvmStandIn vm = new JvmStandIn();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) vm.lines.add(line.split("\\s+"));
        }
        vm.layOut(format);
        Path dump = Path.of(args[1]).toAbsolutePath();
        vm.writeMetadata(dump);
        try (FileOutputStream out = new FileOutputStream(dump.toFile())) {
            if (format.startsWith("elf")) vm.writeElf(out);
            else if (format.equals("win")) vm.writeMinidump(out);
            else if (format.equals("aix")) vm.writeAix(out);
            else if (format.equals("zos")) vm.writeZos(out);
            else throw new IllegalArgumentException("unknown format " + format);
        }
    }

    // ---------------------------------------------------------------- description

    static long hex(String s) {
        return Long.parseUnsignedLong(s.replaceFirst("^0[xX]", ""), 16);
    }

    /** The value of key=value among the words of a line, or null. */
    static String opt(String[] line, String key) {
        for (String w : line) if (w.startsWith(key + "=")) return w.substring(key.length() + 1);
        return null;
    }

    static String rest(String[] line, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(line, Math.min(from, line.length), line.length));
    }

    /** A class name as the metadata holds it: "[<element>" becomes "[0x<element class id>". */
    String metaName(String name) {
        int dims = name.lastIndexOf('[') + 1;
        String element = name.substring(dims);
        if (dims == 0 || element.length() == 1) return name;
        return name.substring(0, dims) + "0x" + Long.toHexString(hex(classes.get(element)[1]));
    }

    int typeSize(char type) {
        switch (type) {
            case 'Z': case 'B': return 1;
            case 'C': case 'S': return 2;
            case 'I': case 'F': return 4;
            case 'J': case 'D': return 8;
            default: return word;
        }
    }

    char elementType(String className) {
        char c = metaName(className).charAt(1);
        return (c == '[' || c == '0' || c == 'L') ? 'L' : c;
    }

    int objectSize(String[] obj) {
        String cls = obj[2];
        long size = cls.startsWith("[") ? 3L * word + (long) (obj.length - 3) * typeSize(elementType(cls))
                : Long.parseLong(opt(classes.get(cls), "size"));
        return (int) ((size + 7) & ~7);
    }

    long threadAddress(String label) {
        return hex(threads.get(label)[2]);
    }

    /** A value written into memory: an object label, "null", a thread label, 0x hex or a number. */
    long value(String v) {
        if (objects.containsKey(v)) return objects.get(v);
        if (threads.containsKey(v)) return threadAddress(v);
        if (v.equals("null")) return 0;
        if (v.equals("true")) return 1;
        if (v.equals("false")) return 0;
        if (v.startsWith("0x")) return hex(v);
        if (v.startsWith("'")) return v.charAt(1);
        if (v.contains(".")) return Double.doubleToLongBits(Double.parseDouble(v));
        return Long.parseLong(v);
    }

    // ---------------------------------------------------------------- memory

    Region region(long address) {
        for (Region r : regions)
            if (address >= r.address && address < r.address + r.bytes.capacity()) return r;
        throw new IllegalArgumentException("0x" + Long.toHexString(address) + " is in no region");
    }

    void put(long address, long value, int size) {
        Region r = region(address);
        int at = (int) (address - r.address);
        switch (size) {
            case 1: r.bytes.put(at, (byte) value); break;
            case 2: r.bytes.putShort(at, (short) value); break;
            case 4: r.bytes.putInt(at, (int) value); break;
            default: r.bytes.putLong(at, value);
        }
    }

    void putBytes(long address, byte[] b) {
        Region r = region(address);
        r.bytes.put((int) (address - r.address), b);
    }

    void layOut(String format) {
        word = format.equals("elf32le") || format.equals("elf32be") ? 4 : 8;
        order = format.equals("elf64le") || format.equals("elf32le") || format.equals("win")
                ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        for (String[] l : lines) {
            if (l[0].equals("class")) classes.put(l[2], l);
            else if (l[0].equals("thread")) threads.put(l[1], l);
            else if (l[0].equals("monitor")) monitors.put(l[1], l);
        }
        long top = 0;
        for (String[] l : lines)
            if (l[0].equals("heap")) top = Math.max(top, hex(l[2]) + Long.parseLong(l[3]));
        if (format.equals("aix")) word = top + 0x20000 > 0xFFFFFFFFL ? 8 : 4; // as the AIX reader tells
        // first pass: where each object goes
        long next = 0, end = 0;
        for (String[] l : lines) {
            if (l[0].equals("heap")) { next = hex(l[2]); end = next + Long.parseLong(l[3]); }
            else if (l[0].equals("free")) next += (Long.parseLong(l[1]) + 7) & ~7;
            else if (l[0].equals("object")) {
                objects.put(l[1], next);
                next += objectSize(l);
                if (next > end) throw new IllegalArgumentException("heap full at object " + l[1]);
            }
        }
        // second pass: the heaps' contents
        next = end = 0;
        for (String[] l : lines) {
            if (l[0].equals("heap")) {
                if (next < end) freeChunk(next, end - next);
                Region r = new Region(hex(l[2]), Integer.parseInt(l[3]), order);
                regions.add(r);
                next = r.address;
                end = r.address + r.bytes.capacity();
            } else if (l[0].equals("free")) {
                long size = (Long.parseLong(l[1]) + 7) & ~7;
                freeChunk(next, size);
                next += size;
            } else if (l[0].equals("object")) {
                writeObject(l);
                next += objectSize(l);
            }
        }
        if (next < end) freeChunk(next, end - next);
        auxiliary((top + 0xFFFF) & ~0xFFFFL);
    }

    void freeChunk(long address, long size) {
        put(address, 0, word);
        put(address + word, size, word);
    }

    void writeObject(String[] l) {
        long at = objects.get(l[1]);
        String cls = l[2];
        put(at, hex(classes.get(cls)[1]), word);
        String lock = opt(l, "lock");
        if (lock != null) put(at + word, threadAddress(lock) | 1, word);
        if (cls.startsWith("[")) {
            char type = elementType(cls);
            put(at + 2L * word, l.length - 3, word);
            for (int i = 3; i < l.length; i++)
                put(at + 3L * word + (long) (i - 3) * typeSize(type), value(l[i]), typeSize(type));
        } else {
            for (String[] f : lines)
                if (f[0].equals("field") && f[1].equals(cls) && opt(l, f[2]) != null) {
                    char type = f[3].charAt(0);
                    long v = value(opt(l, f[2]));
                    if (type == 'F') v = Float.floatToIntBits((float) Double.longBitsToDouble(v));
                    put(at + Long.parseLong(f[4]), v, typeSize(type));
                }
        }
    }

    // trace layout and environment strings, in a region above the heaps
    long envAddress, traceHeader, traceHead;
    int traceHeaderLength, bufferSize = 512;

    void auxiliary(long base) {
        List<String> env = new ArrayList<>();
        Map<String, List<String[]>> entries = new LinkedHashMap<>(); // thread label -> trace lines
        Map<String, String[]> points = new LinkedHashMap<>();
        for (String[] l : lines) {
            if (l[0].equals("env")) env.add(rest(l, 1));
            else if (l[0].equals("tracebuffer")) bufferSize = Integer.parseInt(l[1]);
            else if (l[0].equals("tracepoint")) points.put(l[1], l);
            else if (l[0].equals("trace")) entries.computeIfAbsent(l[1], k -> new ArrayList<>()).add(l);
        }
        // each thread's entries, cut into buffers
        List<ByteBuffer> buffers = new ArrayList<>();
        for (Map.Entry<String, List<String[]>> t : entries.entrySet()) {
            ByteBuffer b = null;
            for (String[] e : t.getValue()) {
                byte[] entry = traceEntry(e, points.get(e[3]));
                if (b == null || b.position() + entry.length > bufferSize) {
                    b = ByteBuffer.allocate(bufferSize).order(order);
                    b.putLong(threadAddress(t.getKey())).putInt(0).putInt(0);
                    buffers.add(b);
                }
                b.put(entry);
                b.putInt(8, b.position());
            }
        }
        String level = "stand-in VM " + (opt(first("system"), "stamp") == null ? "" : opt(first("system"), "stamp"));
        traceHeaderLength = (16 + level.length() + 1 + 7) & ~7;
        int size = 8 * (env.size() + 2) + 256 * env.size() + traceHeaderLength + buffers.size() * (bufferSize + 16) + 64;
        Region r = new Region(base, (size + 4095) & ~4095, order);
        regions.add(r);
        long at = base;
        // environ: a pointer to a zero-terminated array of pointers to "KEY=VALUE" strings
        envAddress = at;
        put(at, at + word, word);
        long strings = at + (long) word * (env.size() + 2);
        for (int i = 0; i < env.size(); i++) {
            put(at + (long) word * (i + 1), strings, word);
            putBytes(strings, (env.get(i) + "\0").getBytes());
            strings += (env.get(i).length() + 1 + 7) & ~7;
        }
        at = strings;
        traceHeader = at;
        putBytes(at, "UTTH".getBytes());
        put(at + 4, 0x01020304, 4);
        put(at + 8, traceHeaderLength, 4);
        put(at + 12, bufferSize, 4);
        putBytes(at + 16, level.getBytes());
        at += traceHeaderLength;
        // buffer structures: the next buffer's address at 0, the data at 16
        for (int i = 0; i < buffers.size(); i++) {
            if (i == 0) traceHead = at;
            put(at, i + 1 < buffers.size() ? at + 16 + bufferSize : 0, word);
            putBytes(at + 16, buffers.get(i).array());
            at += 16 + bufferSize;
        }
    }

    byte[] traceEntry(String[] e, String[] point) {
        ByteBuffer b = ByteBuffer.allocate(1024).order(order);
        b.position(16);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("%%|%[-+ #0-9.]*(?:ll|l|h)?([sdiuxXpc])")
                .matcher(rest(point, 4));
        int arg = 4;
        while (m.find()) {
            if (m.group(1) == null) continue;
            if (m.group(1).equals("s")) {
                byte[] text = e[arg++].getBytes();
                b.putShort((short) text.length).put(text);
            } else {
                b.putLong(value(e[arg++]));
            }
        }
        int length = b.position();
        b.putShort(0, (short) length).putInt(4, Integer.parseInt(e[3])).putLong(8, Long.parseLong(e[2]));
        return java.util.Arrays.copyOf(b.array(), length);
    }

    String[] first(String kind) {
        for (String[] l : lines) if (l[0].equals(kind)) return l;
        return new String[] {kind};
    }

    // ---------------------------------------------------------------- metadata

    static String attr(String name, String value) {
        return value == null ? "" : " " + name + "=\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"";
    }

    static String id(long address) {
        return "0x" + Long.toHexString(address);
    }

    void writeMetadata(Path dump) throws IOException {
        try (PrintWriter x = new PrintWriter(dump + ".xml")) {
            String[] sys = first("system");
            x.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            x.println("<j9dump>");
            x.println("  <system" + attr("version", opt(sys, "version")) + attr("shortVersion", opt(sys, "shortVersion"))
                    + attr("stamp", opt(sys, "stamp")) + attr("uuid", opt(sys, "uuid")) + attr("arch", opt(sys, "arch"))
                    + attr("size", String.valueOf(word * 8)) + attr("memory", opt(sys, "memory"))
                    + attr("processorCount", opt(sys, "processors")) + attr("environ", id(envAddress)) + "/>");
            if (opt(first("jit"), "version") != null) x.println("  <jit" + attr("version", opt(first("jit"), "version")) + "/>");
            for (String[] l : lines) {
                switch (l[0]) {
                    case "classloader":
                        x.println("  <classloader" + attr("id", l[1]) + "/>");
                        break;
                    case "class":
                        x.println("  <class" + attr("id", l[1]) + attr("name", metaName(l[2]))
                                + attr("size", l[2].startsWith("[") ? "0" : opt(l, "size")) + attr("loader", opt(l, "loader")) + ">");
                        for (String[] m : lines) {
                            if (m.length < 2 || !m[1].equals(l[2])) continue;
                            if (m[0].equals("field"))
                                x.println("    <field" + attr("name", m[2]) + attr("type", m[3]) + attr("offset", m[4]) + "/>");
                            else if (m[0].equals("static"))
                                x.println("    <static" + attr("name", m[2]) + attr("type", m[3]) + attr("value", rest(m, 4)) + "/>");
                            else if (m[0].equals("method")) {
                                String[] bc = opt(m, "bc") == null ? new String[2] : opt(m, "bc").split("-");
                                String[] jit = opt(m, "jit") == null ? new String[2] : opt(m, "jit").split("-");
                                x.println("    <method" + attr("name", m[2]) + attr("signature", m[3]) + attr("id", opt(m, "id"))
                                        + attr("bcStart", bc[0]) + attr("bcEnd", bc[1]) + attr("jitId", jit[0])
                                        + attr("jitStart", jit[0]) + attr("jitEnd", jit[1]) + "/>");
                            }
                        }
                        x.println("  </class>");
                        break;
                    case "heap":
                        x.println("  <heap" + attr("start", l[2])
                                + attr("end", id(hex(l[2]) + Long.parseLong(l[3]))) + "/>");
                        break;
                    case "thread":
                        String monitor = opt(l, "monitor");
                        x.println("  <thread" + attr("id", l[2]) + attr("name", l[3]) + attr("state", l[4])
                                + attr("monitor", monitor == null ? null : monitors.get(monitor)[2])
                                + attr("java", opt(l, "java")) + attr("nativeId", opt(l, "native"))
                                + attr("nativeName", l[3] + "-native") + "/>");
                        break;
                    case "monitor":
                        String owner = opt(l, "owner"), object = opt(l, "object");
                        x.println("  <monitor" + attr("id", l[2]) + attr("name", l[3])
                                + attr("owner", owner == null ? null : id(threadAddress(owner)))
                                + attr("object", object == null ? null : id(objects.get(object))) + ">");
                        for (String kind : new String[] {"enter", "notify"})
                            if (opt(l, kind) != null)
                                for (String t : opt(l, kind).split(","))
                                    if (!t.isEmpty()) x.println("    <" + kind + attr("thread", id(threadAddress(t))) + "/>");
                        x.println("  </monitor>");
                        break;
                    case "gpf":
                        String[] t = threads.get(l[1]);
                        x.println("  <gpf" + attr("thread", t[2]) + attr("nativeThread", opt(t, "native")) + ">"
                                + rest(l, 2).replace("&", "&amp;").replace("<", "&lt;") + "</gpf>");
                        break;
                    default:
                }
            }
            if (traceHead != 0) {
                x.println("  <traceheader" + attr("address", id(traceHeader)) + attr("length", String.valueOf(traceHeaderLength)) + "/>");
                x.println("  <tracebuffers" + attr("head", id(traceHead)) + attr("size", String.valueOf(bufferSize))
                        + attr("next", "0") + attr("offset", "16") + attr("first", "0x0") + "/>");
            }
            x.println("</j9dump>");
        }
        try (PrintWriter f = new PrintWriter(dump.resolveSibling("J9TraceFormat.dat").toFile())) {
            f.println("# trace point id, component, type, template");
            for (String[] l : lines)
                if (l[0].equals("tracepoint")) f.println(l[1] + " " + l[2] + " " + l[3] + " " + rest(l, 4));
        }
    }

    // ---------------------------------------------------------------- dump formats

    ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(order);
    }

    /**
     * Only PT_LOAD program headers are written, one per region, with no notes segment, unlike a
     * core file written by the Linux kernel, which also carries PT_NOTE data such as thread
     * registers and process status.
     */
    void writeElf(FileOutputStream out) throws IOException {
        boolean w4 = word == 4;
        int ehsize = w4 ? 52 : 64, phentsize = w4 ? 32 : 56;
        ByteBuffer h = buffer(ehsize + phentsize * regions.size());
        h.put(new byte[] {0x7F, 'E', 'L', 'F', (byte) (w4 ? 1 : 2), (byte) (order == ByteOrder.LITTLE_ENDIAN ? 1 : 2), 1});
        h.position(16);
        h.putShort((short) 4).putShort((short) (order == ByteOrder.LITTLE_ENDIAN ? (w4 ? 3 : 62) : (w4 ? 20 : 21))).putInt(1);
        if (w4) h.putInt(0).putInt(ehsize).putInt(0); else h.putLong(0).putLong(ehsize).putLong(0);
        h.putInt(0).putShort((short) ehsize).putShort((short) phentsize).putShort((short) regions.size())
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        long offset = h.capacity();
        for (Region r : regions) {
            int size = r.bytes.capacity();
            if (w4) h.putInt(1).putInt((int) offset).putInt((int) r.address).putInt(0).putInt(size).putInt(size).putInt(6).putInt(8);
            else h.putInt(1).putInt(6).putLong(offset).putLong(r.address).putLong(0).putLong(size).putLong(size).putLong(8);
            offset += size;
        }
        out.write(h.array());
        for (Region r : regions) out.write(r.bytes.array());
    }

    /**
     * Only a header, a system info stream and two memory lists are written, unlike a minidump
     * written on Windows, which also holds streams such as the thread and module lists.
     */
    void writeMinidump(FileOutputStream out) throws IOException {
        // streams: system info (7), memory list (5) with the first region, memory64 list (9) with the rest
        int rest = regions.size() - 1;
        int sysRva = 32 + 3 * 12, memRva = sysRva + 56, mem64Rva = memRva + 4 + 16, dataRva = mem64Rva + 16 + 16 * rest;
        ByteBuffer h = buffer(dataRva);
        h.putInt(0x504D444D).putInt(0xA793).putInt(3).putInt(32).putInt(0).putInt(0).putLong(0);
        h.putInt(7).putInt(56).putInt(sysRva).putInt(5).putInt(20).putInt(memRva).putInt(9).putInt(16 + 16 * rest).putInt(mem64Rva);
        h.putShort(sysRva, (short) 9);
        Region first = regions.get(0);
        h.position(memRva);
        h.putInt(1).putLong(first.address).putInt(first.bytes.capacity()).putInt(dataRva);
        h.putLong(rest).putLong(dataRva + first.bytes.capacity());
        for (Region r : regions.subList(1, regions.size())) h.putLong(r.address).putLong(r.bytes.capacity());
        out.write(h.array());
        for (Region r : regions) out.write(r.bytes.array());
    }

    void writeAix(FileOutputStream out) throws IOException {
        // a core_dumpxx header (c_entries 0, FULL_CORE | CORE_VERSION_1), the regions as vm_infox maps
        int table = 256, data = table + 24 * regions.size();
        ByteBuffer h = buffer(data);
        h.put(0, (byte) 11).put(1, (byte) 0x03);
        h.putLong(128, regions.size()).putLong(136, table);
        long offset = data;
        h.position(table);
        for (Region r : regions) {
            h.putLong(r.address).putLong(r.bytes.capacity()).putLong(offset);
            offset += r.bytes.capacity();
        }
        out.write(h.array());
        for (Region r : regions) out.write(r.bytes.array());
    }

    void writeZos(FileOutputStream out) throws IOException {
        // 4160-byte records: the 64-byte prefix of ZOSdump, then a 4 KiB page
        for (Region r : regions) {
            for (int page = 0; page < r.bytes.capacity(); page += 4096) {
                ByteBuffer rec = buffer(4160);
                rec.putInt(0xC4D7C1C7).putShort((short) 1).put((byte) (word == 8 ? 0x80 : 0));
                rec.putLong(8, r.address + page);
                rec.position(64);
                rec.put(r.bytes.array(), page, Math.min(4096, r.bytes.capacity() - page));
                out.write(rec.array());
            }
        }
    }
}
