/*
 * Tests EMSDataRecord's typed attribute map. Values come back as they were set, and typed getters
 * convert numbers and numeric text. Missing keys give zero, false or null. copy and toRecord
 * deep-copy nested records, and getTimestamp takes the receive timestamp out on its first read.
 */
package com.mibevo.ems.infra;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class EMSDataRecordTest {

    @Test
    public void typedValuesComeBackAsSet() {
        EMSDataRecord rec = new EMSDataRecord();
        rec.setAttribute("i", 7);
        rec.setAttribute("l", 1L << 40);
        rec.setAttribute("f", 1.5f);
        rec.setAttribute("d", 2.25);
        rec.setAttribute("b", true);
        rec.setAttribute("s", "text");
        // The cast picks the Object setter; the Short then comes back as a Short and can also be
        // read as an int.
        rec.setAttribute("o", (Object) Short.valueOf((short) 3));

        assertEquals(7, rec.getAttributeAsInt("i"));
        assertEquals(1L << 40, rec.getAttributeAsLong("l"));
        assertEquals(1.5f, rec.getAttributeAsFloat("f"), 0f);
        assertEquals(2.25, rec.getAttributeAsDouble("d"), 0);
        assertTrue(rec.getAttributeAsBoolean("b"));
        assertEquals("text", rec.getAttribute("s"));
        assertEquals(Short.valueOf((short) 3), rec.getAttributeAsObject("o"));
        assertEquals(3, rec.getAttributeAsInt("o"));
        // getAttribute returns the string form of a value that is not a string, so the int 7 reads
        // as "7".
        assertEquals("7", rec.getAttribute("i"));
        assertTrue(rec.containsAttribute("s"));
        assertEquals(7, rec.size());
        assertEquals(new HashSet<String>(Arrays.asList("i", "l", "f", "d", "b", "s", "o")),
                new HashSet<String>(Arrays.asList(rec.getAttributes())));

        assertEquals("text", rec.removeAttribute("s"));
        assertFalse(rec.containsAttribute("s"));
        assertEquals(6, rec.size());
    }

    @Test
    public void missingAttributesGiveZeroFalseOrNull() {
        EMSDataRecord rec = new EMSDataRecord();
        // Each getter returns zero, false or null for a missing key rather than throwing, and
        // removeAttribute returns null.
        assertEquals(0, rec.getAttributeAsInt("x"));
        assertEquals(0L, rec.getAttributeAsLong("x"));
        assertEquals(0f, rec.getAttributeAsFloat("x"), 0f);
        assertEquals(0.0, rec.getAttributeAsDouble("x"), 0);
        assertFalse(rec.getAttributeAsBoolean("x"));
        assertNull(rec.getAttribute("x"));
        assertNull(rec.getAttributeAsObject("x"));
        assertNull(rec.removeAttribute("x"));
    }

    @Test
    public void textIsConvertedOrThrows() {
        EMSDataRecord rec = Sink.rec("n", "42", "x", "2.5", "t", "TRUE", "word", "abc");
        assertEquals(42, rec.getAttributeAsInt("n"));
        assertEquals(42L, rec.getAttributeAsLong("n"));
        assertEquals(2.5, rec.getAttributeAsDouble("x"), 0);
        assertEquals(2.5f, rec.getAttributeAsFloat("x"), 0f);
        // "TRUE" in upper case reads as true, and any other word reads as false rather than
        // throwing.
        assertTrue(rec.getAttributeAsBoolean("t"));
        assertFalse(rec.getAttributeAsBoolean("word"));
        assertThrows(NumberFormatException.class, () -> rec.getAttributeAsInt("word"));
        // "2.5" reads as a double or a float, but a long read throws instead of truncating the
        // decimal text.
        assertThrows(NumberFormatException.class, () -> rec.getAttributeAsLong("x"));
        assertThrows(NumberFormatException.class, () -> rec.getAttributeAsFloat("word"));
        assertThrows(NumberFormatException.class, () -> rec.getAttributeAsDouble("word"));
    }

    @Test
    public void copyDeepCopiesNestedRecords() {
        EMSDataRecord child = Sink.rec("c", 1);
        EMSDataRecord original = Sink.rec("child", child, "s", "v", "nil", null);

        // Changing the nested child and the string in the copy must leave the original's values
        // untouched, and the null value must still be present as a key in the copy.
        EMSDataRecord copy = (EMSDataRecord) original.copy();
        ((DataRecord) copy.getAttributeAsObject("child")).setAttribute("c", 2);
        copy.setAttribute("s", "changed");
        assertEquals(1, child.getAttributeAsInt("c"));
        assertEquals("v", original.getAttribute("s"));
        assertTrue(copy.containsAttribute("nil"));

        EMSDataRecord target = Sink.rec("own", 5);
        // toRecord writes into the given record and returns it, keeping that record's own
        // attributes and adding its own copy of the child.
        assertSame(target, original.toRecord(target));
        assertEquals(5, target.getAttributeAsInt("own"));
        assertNotSame(child, target.getAttributeAsObject("child"));
        assertEquals(1, ((DataRecord) target.getAttributeAsObject("child")).getAttributeAsInt("c"));
    }

    @Test
    public void timestampIsTakenOutOnce() {
        // The first getTimestamp consumes RECEIVE_TIMESTAMP; after that the key is gone and the
        // call returns -1.
        EMSDataRecord rec = Sink.rec(EMSConnector.RECEIVE_TIMESTAMP, 1234L);
        assertEquals(1234L, rec.getTimestamp());
        assertFalse(rec.containsAttribute(EMSConnector.RECEIVE_TIMESTAMP));
        assertEquals(-1L, rec.getTimestamp());
    }
}
