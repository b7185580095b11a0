/*
 * Decides whether a TLS socket factory, server socket factory or SSLEngine may be used, by
 * checking that every cipher suite it supports appears in a fixed set of permitted suite names.
 * The three public checkCipherSuites overloads pass the supported list to isExportable and throw a
 * RuntimeException if it returns false. isExportable remembers each verdict in a shared Hashtable
 * keyed by the suite list, so a repeated list skips the scan. All fixed text, including suite
 * names, log messages and the debug option, is built at class load by decodeString.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ExportControl {
  /**
   * Debug.getInstance is given a name built by decodeString at class load; debugPrint also tests
   * for null before calling Debug.isOn.
   */
  private static final Debug debug = Debug.getInstance(decodeString(toScrambledChars("")));

  /**
   * Membership is tested with upper-cased suite names, so an entry here can only match if it is
   * itself stored in upper case.
   */
  private static final HashSet exportCipherSuites = new HashSet(Arrays.asList(new String[] {
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")) }));

  /**
   * Maps a List of suite names to a Boolean verdict; entries are only added, never removed.
   */
  private static Hashtable resultCache = new Hashtable(5);

  /**
   * Writes to standard output only when a Debug instance exists and Debug reports the option held
   * at encodedStrings[11] as on.
   */
  private static void debugPrint(String msg) {
    if (debug != null && Debug.isOn(encodedStrings[11])) {
      System.out.println(msg);
    }
  }

  /**
   * A null or empty array returns true at once and is not cached. Otherwise the array is wrapped
   * as a List, whose equals and hashCode compare element by element, so any later array with the
   * same names in the same order finds the stored verdict. For example, with "B" in the permitted
   * set and "A" not, {"a", "b"} scans to false and that result is stored for the list.
   */
  private static final boolean isExportable(String[] cipherSuites) {
    boolean allowed = true;
    debugPrint(encodedStrings[4]);
    if (cipherSuites == null || cipherSuites.length == 0) {
      return true;
    }

    List<String> list = Arrays.asList(cipherSuites);
    Boolean cached = (Boolean) resultCache.get(list);
    if (cached == null) {
      debugPrint(encodedStrings[0]);

      for (int i = 0; i < cipherSuites.length; i++) {
        // The loop does not stop at the first miss, so the debug log names every suite that is not
        // permitted.
        if (!exportCipherSuites.contains(cipherSuites[i].toUpperCase())) {
          debugPrint(encodedStrings[5] + cipherSuites[i]);
          allowed = false;
        }
      }

      // Two threads may both miss the cache and scan the same list; each computes the same
      // verdict, so the second put only replaces an equal value.
      synchronized (ExportControl.class) {
        resultCache.put(list, allowed ? Boolean.TRUE : Boolean.FALSE);
      }

      // encodedStrings[2] is inserted only for a false result, giving one message shape for both
      // outcomes; the cached branch below does the same with different prefix and suffix strings.
      debugPrint(encodedStrings[1] + (allowed ? "" : encodedStrings[2]) + encodedStrings[6]);
    } else {
      allowed = cached;
      debugPrint(encodedStrings[3] + (allowed ? "" : encodedStrings[2]) + encodedStrings[7]);
    }
    return allowed;
  }

  /**
   * Checks the supported suites, not only the enabled ones, so a factory that merely offers a
   * suite outside the set is rejected.
   */
  public static final void checkCipherSuites(SSLSocketFactory factory) {
    if (!isExportable(factory.getSupportedCipherSuites()))
      throw new RuntimeException(encodedStrings[8]);
  }

  /**
   * Same check as the socket factory overload, reporting with the message at encodedStrings[10].
   */
  public static final void checkCipherSuites(SSLServerSocketFactory factory) {
    if (!isExportable(factory.getSupportedCipherSuites()))
      throw new RuntimeException(encodedStrings[10]);
  }

  /**
   * Same check applied to an SSLEngine, reporting with the message at encodedStrings[9].
   */
  public static final void checkCipherSuites(SSLEngine engine) {
    if (!isExportable(engine.getSupportedCipherSuites()))
      throw new RuntimeException(encodedStrings[9]);
  }

  /**
   * Indexed by position: 0 and 4 mark the start of a check, 1 and 3 open the computed and cached
   * result lines, 2 marks a rejection, 5 prefixes a rejected suite name, 6 and 7 close the result
   * lines, 8 to 10 are exception messages and 11 is the debug option name.
   */
  private static String[] encodedStrings = new String[] { decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")) };

  // A single-character input gets its first character XOR-ed with 8; longer inputs are returned unchanged
  private static char[] toScrambledChars(String str) {
    char[] chars = str.toCharArray();
    int length;
    do {
      length = chars.length;
      // Inputs of two or more characters leave this method untouched and are changed only by
      // decodeString.
      if (length >= 2) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 8;
    return chars;
  }

  // XORs every character with a repeating five-value key and interns the result
  private static String decodeString(char[] chars) {
    int i = 0;
    int length = chars.length;
    do {
      int key;
      // The key depends only on the index modulo 5, so it repeats every five characters; index 7
      // gives 7 % 5 = 2 and uses 75.
      switch (i % 5) {
      case 0:
        key = 48;
        break;
      case 1:
        key = 95;
        break;
      case 2:
        key = 75;
        break;
      case 3:
        key = 84;
        break;
      default:
        key = 8;
      }
      // The array is changed in place, so the char array passed in holds the decoded characters
      // afterwards.
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (length > i);
    // Interning makes equal decoded strings share one instance across the class.
    return new String(chars).intern();
  }
}
