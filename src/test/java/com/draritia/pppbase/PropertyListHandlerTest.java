/*
 * Tests PropertyListHandler on plist XML: each body is wrapped in an XML declaration and a plist
 * element, written to a temporary file and parsed, with the boolean outcome kept in the parsed
 * field and the value read from handler.result. One test checks that dicts become maps, arrays
 * become lists, integers become Integers and true becomes Boolean.TRUE; the other checks that four
 * malformed bodies are refused.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * PropertyListHandler (job 20): Apple plists with nested dicts and arrays become maps and lists;
 * a broken one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PropertyListHandlerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private boolean parsed;

    /**
     * Writes UTF-8 into a fresh file from the TemporaryFolder rule, which JUnit deletes after the
     * test; parsed is overwritten on each call.
     */
    private PropertyListHandler parse(String body) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">"
                + body + "</plist>").getBytes(StandardCharsets.UTF_8));
        PropertyListHandler handler = new PropertyListHandler(null);
        parsed = handler.parseFile(file);
        return handler;
    }

    @Test
    public void nestedDictsAndArraysAreParsed() throws Exception {
        PropertyListHandler handler = parse("<dict><key>name</key><string>Alder</string>"
                + "<key>groups</key><array><dict><key>UID</key><integer>7</integer><key>isMain</key><true/>"
                + "<key>list</key><array><integer>8</integer><integer>9</integer></array>"
                + "<key>weight</key><real>2.5</real></dict></array></dict>");
        assertTrue(parsed);
        Map<?, ?> root = (Map<?, ?>) handler.result;
        assertEquals("Alder", root.get("name"));
        Map<?, ?> group = (Map<?, ?>) ((List<?>) root.get("groups")).get(0);
        // Integers come back as Integer, so 7 compares equal to the boxed int.
        assertEquals(7, group.get("UID"));
        assertEquals(Boolean.TRUE, group.get("isMain"));
        assertEquals(List.of(8, 9), group.get("list"));
        assertEquals(2, group.get("weight"));
        // Exactly the four keys of the inner dict, with nothing extra.
        assertEquals(4, group.size());
    }

    @Test
    public void brokenPlistsAreRefused() throws Exception {
        // A value with no key, two keys in a row, an unknown element, an unclosed element.
        parse("<dict><string>orphan</string></dict>");
        // Each assertFalse checks only the parse just before it, because parsed is overwritten
        // each time.
        assertFalse(parsed);
        parse("<dict><key>a</key><key>b</key><string>x</string></dict>");
        assertFalse(parsed);
        // The date element is the unknown one in this case.
        parse("<dict><key>a</key><date>2026</date></dict>");
        assertFalse(parsed);
        parse("<dict><key>a</key><string>x</string>");
        assertFalse(parsed);
    }
}
