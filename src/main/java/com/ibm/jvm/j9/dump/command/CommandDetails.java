package com.ibm.jvm.j9.dump.command;

/**
 * A command line split into its verb and noun (upper case; the noun is null when absent) and the
 * rest of the line as typed, trimmed ("" when absent).
 */
public class CommandDetails {
    private String verb = "";
    private String noun = null;
    private String rest = "";

    public CommandDetails(String line) {
        // The limit of 3 keeps the rest of the line whole, with its inner spaces. For example,
        // "trace threads 0x1, 0x2" gives rest "0x1, 0x2". A blank line gives the verb "".
        String[] parts = line.trim().split("\\s+", 3);
        verb = parts[0].toUpperCase();
        if (parts.length > 1) noun = parts[1].toUpperCase();
        if (parts.length > 2) rest = parts[2].trim();
    }

    public String getVerb() { return verb; }
    public String getNoun() { return noun; }
    public String getRest() { return rest; }
}
