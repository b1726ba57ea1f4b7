/*
 * Parses an XML property list file into nested Java collections using a streaming SAX parse.
 * parseFile opens the file and hands it to parseStream, which configures the parser and registers
 * this object as its content handler. startElement, characters and endElement then build values on
 * a stack of open containers. result is assigned only when the closing plist tag is reached; a
 * failed parse is logged and reported as false.
 */
package com.draritia.pppbase;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a property list from plain Java objects: dict becomes HashMap, array
 * becomes ArrayList, string and key become String, integer and real become Integer, and true or
 * false becomes Boolean. The finished top-level value lands in result.
 */
public class PropertyListHandler extends DefaultHandler {

    /**
     * Kept in alphabetical order because fromTag looks names up with Arrays.binarySearch, and the
     * position found is also the PListType ordinal.
     */
    static final String[] TAG_NAMES = new String[]{
            "array",
            "dict",
            "false",
            "integer",
            "key",
            "string",
            "true"
    };

    public enum PListType {
        // IMPORTANT: The order here must match TAG_NAMES
        PListArray,
        PListDictionary,
        PListFalse,
        PListInteger,
        PListKey,
        PListString,
        PListTrue;

        /**
         * Maps a tag name to its type through the sorted table; for an unknown name such as
         * "date", binarySearch returns a negative index, indexing values() throws, and that
         * becomes a SAXException.
         */
        public static PListType fromTag(String tag) throws SAXException {
            if ("real".equals(tag)) {
                // Real values are treated as integers
                return PListInteger;
            }

            try {
                int idx = Arrays.binarySearch(TAG_NAMES, tag);
                return PListType.values()[idx];
            }
            catch (ArrayIndexOutOfBoundsException x) {
                throw new SAXException("Invalid PList name " + tag);
            }
        }
    }

    /**
     * Open containers, innermost on top; the bottom entry is the ArrayList pushed for the plist
     * element, which receives the top-level value.
     */
    private Stack stack = new Stack();
    /**
     * Dictionary entry that holds a key's text after its key element closes and until its value
     * arrives; addValue swaps it for the real entry.
     */
    private final String pendingKeyMarker = "__PENDING_KEY";
    /**
     * True between the plist start and end tags; elements outside them are rejected.
     */
    private boolean inPlist = false;
    /**
     * Text of the current element, cleared at every start tag and appended to by characters.
     */
    private String textBuffer;
    /**
     * Type of the last string, key or integer start tag, checked against the matching end tag.
     */
    private PListType currentType;

    /**
     * Top-level value of the last plist parsed through to its end tag.
     */
    public Object result;

    /**
     * Attaches a finished value to the innermost container: a dictionary needs a pending key,
     * which is consumed, while an array simply appends.
     */
    private void addValue(Object newValue) throws SAXException {
        if (stack.peek() instanceof HashMap) {
            HashMap parent = (HashMap) stack.peek();
            if (parent.containsKey(pendingKeyMarker) == false) {
                throw new SAXException("Parent dictionary has no pending key for value");
            }
            String pendingKey = (String) parent.get(pendingKeyMarker);
            parent.put(pendingKey, newValue);
            parent.remove(pendingKeyMarker);
        }
        else if (stack.peek() instanceof ArrayList) {
            ArrayList parent = (ArrayList) stack.peek();
            parent.add(newValue);
        }
        else {
            throw new SAXException("Non-container type for parent in stack.");
        }
    }

    private abstract class CancelledException extends SAXException {
        private static final long serialVersionUID = 8123390969148461305L;
    }

    PropertyListHandler(AsyncTask task) {
    }

    /**
     * Returns true only when the parse ran to the end; I/O, XML, parser setup and number format
     * failures are each logged and give false.
     */
    private boolean parseStream(FileInputStream inputStream) {
        try {
            InputSource source = new InputSource(new BufferedInputStream(inputStream, 8192));

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handlers read localName, which a parser fills in only when namespace aware
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // Never resolve external entities from the parsed document
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setContentHandler(this);
            xmlReader.parse(source);

            return true;
        }
        catch (IOException exc) {
            Util.logDebug(exc.toString());
        }
        catch (SAXException exc) {
            Util.logDebug(exc.toString());
        }
        catch (ParserConfigurationException exc) {
            Util.logDebug(exc.toString());
        }
        catch (NumberFormatException exc) {
            Util.logDebug(exc.toString());
        }

        return false;
    }

    boolean parseFile(File srcFile) {
        // Stays false when the file cannot be opened, so a missing file and a failed parse look
        // alike to the caller.
        boolean retval = false;

        try {
            Util.logDebug("Creating plist from file " + srcFile.getAbsolutePath());
            // The stream is closed once parseStream returns or throws. parseStream catches the
            // parser's exceptions itself.
            FileInputStream f = new FileInputStream(srcFile);
            try {
                retval = parseStream(f);
            }
            finally {
                f.close();
            }
        }
        catch (FileNotFoundException exc) {
            Util.logDebug("File does not exist.");
        }
        catch (IOException exc) {
            // ignore
        }

        return retval;
    }

    @Override
    public void characters(char[] ch, int offset, int length) {
        // Appends chars offset to offset+length; SAX may split one text node across several calls,
        // so text accumulates until the end tag.
        textBuffer += new String(ch).substring(offset, offset+length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        HashMap parent = null;

        localName = localName.trim();
        if (inPlist == false) {
            throw new SAXException("endElement when not in a PList");
        }
        else if (localName.equals("plist")) {
            inPlist = false;
            // The plist's holder list is popped and its first element becomes result.
            result = ((ArrayList) stack.pop()).get(0);
            return;
        }

        PListType type = PListType.fromTag(localName);

        // Remembers the enclosing dictionary, which is needed only when a key closes; any other
        // non-container on top is an error.
        if (stack.peek() instanceof HashMap) {
            parent = (HashMap) stack.peek();
        }
        else if (stack.peek() instanceof ArrayList) {
            // do nothing
        }
        else {
            throw new SAXException("Non-container type for parent in stack.");
        }

        switch (type) {
            case PListInteger:
                // currentType must still be integer from the matching start tag; a real also maps
                // to integer, so it passes.
                if (currentType != type) {
                    throw new SAXException("Expected end to type " + currentType + ", but received type " + type);
                }
                // A real's fraction is dropped.
                addValue(localName.equals("real") ? Integer.valueOf((int) Double.parseDouble(textBuffer)) : Integer.valueOf(textBuffer));
                break;
            // Empty elements carry no text, so true and false skip the type check.
            case PListFalse:
                addValue(Boolean.FALSE);
                break;
            case PListTrue:
                addValue(Boolean.TRUE);
                break;
            case PListString: {
                if (currentType != type) {
                    throw new SAXException("Expected end to type " + currentType + ", but received type " + type);
                }
                // The string's accumulated text, or an empty string when the element had none.
                addValue(textBuffer);
            } break;
            case PListKey: {
                if (currentType != type) {
                    throw new SAXException("Expected end to type " + currentType + ", but received type " + type);
                }
                // A key must sit directly inside a dictionary and cannot follow another key whose
                // value has not arrived yet.
                if (parent == null) {
                    throw new SAXException("Found end to type key with non-dictionary parent");
                }
                else if (parent.containsKey(pendingKeyMarker)) {
                    throw new SAXException("Found end to type key when we already had one pending");
                }
                // Holds the key until the next value closes and addValue files it.
                parent.put(pendingKeyMarker, textBuffer);
            } break;
            case PListDictionary:
            case PListArray:
                // The closed container is on top; popping it exposes its parent, which then
                // receives it.
                addValue(stack.pop());
                break;
            default:
                break;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Cleared first so text from earlier elements never leaks into this one.
        textBuffer = "";

        localName = localName.trim();
        if (localName.equals("plist")) {
            if (inPlist == true) {
                throw new SAXException("PList within a PList");
            }
            inPlist = true;
            // Holder list for the top-level value, read back when plist closes.
            stack.push(new ArrayList());
            return;
        }
        else if (inPlist == false) {
            throw new SAXException("startElement when not in a PList");
        }

        PListType type = PListType.fromTag(localName);
        switch (type) {
            case PListArray:
                // Containers are pushed now and filled as their children close.
                stack.push(new ArrayList());
                break;
            case PListDictionary:
                stack.push(new HashMap());
                break;
            case PListString:
            case PListKey:
            case PListInteger:
                // Scalars record their type now and build their value from the text at the end
                // tag.
                currentType = type;
                break;
            default:
                break;
        }

    }
}
