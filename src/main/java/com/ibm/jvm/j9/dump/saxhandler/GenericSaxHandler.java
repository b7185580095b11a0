/*
 * Parses a metadata file with the JDK's SAX parser. Every start and end tag is forwarded to the
 * wrapped handler, while the character content of the gpf element is captured into a static buffer
 * that can be read after parsing. All parsing happens inside the constructor, and once it succeeds
 * the plugin's observers are told which file was read.
 */
package com.ibm.jvm.j9.dump.saxhandler;

import com.ibm.jvm.j9.dump.command.CommandPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a metadata file, handing each element to the given handler, and keeps the text of its
 * <gpf> element (the description of the fault that the dump was taken for).
 */
public class GenericSaxHandler extends DefaultHandler {
    /**
     * This is static, so it holds the gpf text of the last file parsed; each construction resets
     * it, and getGpfSb returns null when no gpf element appeared.
     */
    private static StringBuffer gpfSb;
    private final DefaultHandler handler;
    private boolean inGpf;

    public GenericSaxHandler(File file, DefaultHandler handler, CommandPlugin plugin)
            throws SAXException, FileNotFoundException {
        this.handler = handler;
        gpfSb = null;
        try (InputStream in = new FileInputStream(file)) {
            SAXParserFactory.newInstance().newSAXParser().parse(in, this);
        } catch (FileNotFoundException e) {
            // A missing file is rethrown unchanged, while other I/O and parser setup failures are
            // wrapped in SAXException.
            throw e;
        } catch (IOException | ParserConfigurationException e) {
            throw new SAXException(e);
        }
        plugin.notifyObservers("\n Metadata read from " + file.getPath());
    }

    public static String getGpfSb() {
        return null == gpfSb ? null : gpfSb.toString().trim();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if (qName.equals("gpf")) {
            inGpf = true;
            // Each gpf start tag replaces the buffer, so only the last gpf element's text is kept.
            gpfSb = new StringBuffer();
        }
        handler.startElement(uri, localName, qName, attributes);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The flag clears only at gpf's own end tag, so text inside elements nested in gpf is
        // captured too.
        inGpf &= !qName.equals("gpf");
        handler.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int length) {
        // Character data is not forwarded to the wrapped handler.
        if (inGpf) gpfSb.append(ch, start, length);
    }
}
