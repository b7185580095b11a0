package com.ibm.jvm.j9.dump;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program as its users do, in a process of its own, and the stand-in VM of stubs/ that
 * writes the dumps it reads.
 */
public class ConsoleRun {
    static final String MAIN = "com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole";

    /** What the process printed (standard output and error), fed the given standard input. */
    public static String exec(String stdin, String... command) throws Exception {
        Path out = Files.createTempFile("run", ".out");
        // Output goes to a file, not a pipe, so a child printing a lot can't stall for want of a
        // reader. Errors are merged into it.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile());
        Process p = pb.start();
        p.getOutputStream().write(stdin.getBytes());
        // Closing stdin gives the program end of input, so a console reading commands can finish.
        p.getOutputStream().close();
        // A run longer than 120 seconds is killed and fails the test.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("timed out: " + Arrays.toString(command));
        }
        return Files.readString(out);
    }

    public static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /** The program with these arguments and standard input. */
    public static String console(String stdin, String... args) throws Exception {
        // The child gets the test's class path, so it runs the classes just built.
        List<String> cmd = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path"), MAIN));
        cmd.addAll(Arrays.asList(args));
        return exec(stdin, cmd.toArray(new String[0]));
    }

    /** The example description of the README. */
    public static String example() throws IOException {
        String readme = Files.readString(Path.of("README.md"));
        // This takes the text between the "```text" fence after the Example description heading
        // and the next fence. README.md is read from the working directory.
        int start = readme.indexOf("```text", readme.indexOf("### Example description")) + "```text".length();
        return readme.substring(start, readme.indexOf("```", start));
    }

    /** A dump (with its metadata and trace format file) that the stand-in writes. */
    public static Path dump(String description, String format) throws Exception {
        Path dir = Files.createTempDirectory("dump");
        Path desc = dir.resolve("description.txt");
        Files.writeString(desc, description);
        Path dump = dir.resolve("core.dmp");
        String out = exec("", java(), "stubs/JvmStandIn.java", desc.toString(), dump.toString(), format);
        if (!Files.exists(dump)) throw new AssertionError("stand-in failed: " + out);
        return dump;
    }

    /** The output file of a session that opens the dump and runs the commands from a file. */
    public static String session(Path dump, String... commands) throws Exception {
        Path dir = dump.getParent();
        Path in = Files.createTempFile(dir, "commands", ".txt");
        Files.write(in, Arrays.asList(commands));
        Path out = Files.createTempFile(dir, "session", ".txt");
        // Options join their values without a space. The work directory is the dump's folder, so
        // relative names resolve there.
        console("", "-d" + dump, "-i" + in, "-o" + out, "-w" + dir);
        return Files.readString(out);
    }

    /** What the commands of a session print (after the echo of the file that -i runs). */
    public static String commands(Path dump, String... commands) throws Exception {
        String all = session(dump, commands);
        // Text before the first tab-EX line is start-up output. A session without that line
        // throws.
        return all.substring(all.indexOf("\tEX "));
    }
}
