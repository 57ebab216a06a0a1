/*
 * Exercises XmlDocument through slash-separated paths from the root. Setting builds any missing
 * elements, getting returns the default for anything absent or unreadable, and save and load
 * round-trip through a file. A failed parse keeps the document that was there before.
 */
package com.ixdavo.v700;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 17: the paths of the XML documents exchanged with the device and kept on disk.
 */
public class XmlDocumentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pathsAreSetSavedAndLoaded() throws Exception {
        XmlDocument doc = new XmlDocument();
        doc.setText("/params/cmd", "light");
        doc.setInt("/params/zone/index", 2);
        // Children appear in the order they were set; endsWith leaves room for anything toString
        // writes before the root element.
        assertTrue(doc.toString().endsWith("<params><cmd>light</cmd><zone><index>2</index></zone></params>"));
        assertEquals("light", doc.getText("/params/cmd"));
        // The second argument is the default, unused here because 2 is present.
        assertEquals(2, doc.getInt("/params/zone/index", 0));

        String file = new File(folder.getRoot(), "doc.xml").getPath();
        doc.save(file);
        XmlDocument loaded = new XmlDocument();
        assertTrue(loaded.load(file));
        assertEquals("light", loaded.getText("/params/cmd", "none"));
        // A missing file makes load return false.
        assertFalse(new XmlDocument().load(new File(folder.getRoot(), "missing.xml").getPath()));
    }

    @Test
    public void missingLongAndShortInputsFallBack() {
        XmlDocument doc = new XmlDocument();
        assertTrue(doc.parse("<params><sn>12345678901</sn><host/></params>"));
        // 12345678901 exceeds Integer.MAX_VALUE (2147483647), so the default 7 comes back.
        assertEquals("eleven characters fall back", 7, doc.getInt("/params/sn", 7));
        // An empty element and a path under another root both read as null.
        assertNull(doc.getText("/params/host"));
        assertNull(doc.getText("/other/sn"));
        assertEquals("none", doc.getText("/params/missing", "none"));
        assertEquals(4, doc.getInt("/params/missing/deeper", 4));

        // This input is eight characters long, one of the short strings refused.
        assertFalse("short strings are refused", doc.parse("<a>1</a>"));
        assertFalse(doc.parse("<params><broken></params>"));
        // Both failed parses left the earlier document in place, so sn still falls back to 7 and
        // toString still shows it.
        assertEquals("the previous document stays", 7, doc.getInt("/params/sn", 7));
        assertTrue(doc.toString().contains("<sn>12345678901</sn>"));
    }
}
