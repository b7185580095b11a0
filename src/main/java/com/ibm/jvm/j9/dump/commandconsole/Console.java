package com.ibm.jvm.j9.dump.commandconsole;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The console's shared state: its properties (such as WORKDIR and metadata), the help texts of
 * its commands, and error reporting.
 */
public class Console {
    /**
     * These are static, so every console in the JVM shares the same properties and help.
     */
    private static final Properties properties = new Properties();
    private static final HashMap helpTexts = new HashMap();

    public static void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    /** Adds every entry of the bundle; the keys are upper-case topics such as "TRACE". */
    public static void addHelp(ResourceBundle bundle) {
        for (Enumeration keys = bundle.getKeys(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            // Keys are upper-cased to match getHelp's upper-cased topics. A later bundle with the
            // same key replaces the earlier text.
            helpTexts.put(key.toUpperCase(), bundle.getString(key));
        }
    }

    public static String getHelp(String topic) {
        return (String) helpTexts.get(topic);
    }

    public static void reportError(String message, Exception e) {
        // This goes to System.err, so "set output" doesn't redirect errors.
        System.err.println(message + (null == e ? "" : ": " + e.getMessage()));
    }
}
