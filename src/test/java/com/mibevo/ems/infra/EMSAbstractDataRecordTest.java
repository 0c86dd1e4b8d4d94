/*
 * Checks the text form of records: toString writes the class name and a braced list of
 * key=<tag>value entries, and EMSAbstractDataRecord.valueOf parses that text back into a record of
 * the named class. The tests cover a round trip of every value type, empty lists, GMT dates, hex
 * byte arrays, malformed text that must raise ParseException, and unknown type tags that are
 * dropped. They also cover the bracketed name/value-pair form read by ValueFromNVP, whose values
 * all come back as strings.
 */
package com.mibevo.ems.infra;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class EMSAbstractDataRecordTest {

    /**
     * Fully qualified class name that every hand-written text form in these tests starts with, so
     * valueOf can make a record of that class.
     */
    private static final String CLS = EMSDataRecord.class.getName();

    @Test
    public void textFormRoundTripsEveryType() throws Exception {
        ArrayList<DataRecord> rows = new ArrayList<DataRecord>();
        rows.add(Sink.rec("k", 1, "v", "one"));
        rows.add(Sink.rec("k", 2, "v", "two"));
        // The string value holds a comma, braces, a slash and an equals sign, and the child's
        // string holds a comma and a closing brace, so the round trip shows these characters
        // survive the parser's splitting.
        EMSDataRecord rec = Sink.rec("i", -5, "l", 1L << 40, "sh", (short) 3, "by", (byte) -2,
                "f", 1.5f, "d", -2.25, "bo", true, "s", "a,b{c}/d=e", "n", null,
                "dt", new Date(1234567890123L), "bd", new BigDecimal("12.345"),
                "child", Sink.rec("x", 1, "y", "q,}r"), "rows", rows);

        DataRecord back = EMSAbstractDataRecord.valueOf(rec.toString());

        assertEquals(EMSDataRecord.class, back.getClass());
        assertEquals(rec.size(), back.size());
        // assertEquals on boxed values also compares their types, so an int that came back as a
        // Long or a float that came back as a Double would fail here.
        for (String key : new String[] { "i", "l", "sh", "by", "f", "d", "bo", "s", "dt", "bd" }) {
            assertEquals(key, rec.getAttributeAsObject(key), back.getAttributeAsObject(key));
        }
        assertTrue(back.containsAttribute("n"));
        assertNull(back.getAttributeAsObject("n"));
        // Nested records and lists are compared through their text forms rather than by equals.
        assertEquals(rec.getAttributeAsObject("child").toString(), back.getAttributeAsObject("child").toString());
        assertEquals(rows.toString(), back.getAttributeAsObject("rows").toString());
        // An empty record still writes its class name followed by an empty pair of braces.
        assertEquals(CLS + "{}", new EMSDataRecord().toString());
    }

    @Test
    public void emptyListsRoundTrip() throws Exception {
        EMSDataRecord rec = Sink.rec("rows", new ArrayList<DataRecord>(), "x", 1);
        assertEquals(new ArrayList<DataRecord>(), EMSAbstractDataRecord.valueOf(rec.toString()).getAttributeAsObject("rows"));
        // Hand-written text with an <ArrayList> tag and empty brackets also parses to an empty
        // list.
        DataRecord rows = EMSAbstractDataRecord.valueOf(CLS + "{ROWS=<ArrayList>[]}");
        assertEquals(new ArrayList<DataRecord>(), rows.getAttributeAsObject("ROWS"));
    }

    @Test
    public void datesAreWrittenInGmt() throws Exception {
        String text = Sink.rec("dt", new Date(0)).toString();
        // Epoch zero must render as 19700101-00:00:00.000 whatever the machine's default zone is,
        // which holds only if dates are formatted in GMT.
        assertEquals(CLS + "{dt=<date>19700101-00:00:00.000}", text);
    }

    @Test
    public void byteArraysRoundTripAsUpperCaseHex() throws Exception {
        byte[] bytes = { 1, -1, 10, -128, 127 };
        String text = Sink.rec("by", bytes).toString();
        // Each byte becomes two upper-case hex digits: 1 gives 01, -1 gives FF, 10 gives 0A, -128
        // gives 80 and 127 gives 7F.
        assertEquals(CLS + "{by=<bytes>01FF0A807F}", text);
        assertArrayEquals(bytes, (byte[]) EMSAbstractDataRecord.valueOf(text).getAttributeAsObject("by"));
        // An odd number of digits and a non-hex digit must both be rejected.
        assertBad(CLS + "{by=<bytes>ABC}");
        assertBad(CLS + "{by=<bytes>0G}");
    }

    @Test
    public void badTextThrowsParseException() {
        // Rejected in turn: no braces, braces in the wrong order, a class that is not a record, a
        // class that does not exist, an int that doesn't parse, a double with two points, an entry
        // without '=', a value without a type tag, and a nested record whose outer brace is never
        // closed.
        assertBad("no braces here");
        assertBad(CLS + "}{");
        assertBad("java.lang.String{a=<i>1}");
        assertBad("com.example.NoSuchRecord{a=<i>1}");
        assertBad(CLS + "{a=<i>twelve}");
        assertBad(CLS + "{a=<d>1.2.3}");
        assertBad(CLS + "{noDelimiter}");
        assertBad(CLS + "{a=untyped}");
        assertBad(CLS + "{child=<rec>" + CLS + "{x=<i>1}");
    }

    @Test
    public void unknownTypeTagIsSkipped() throws Exception {
        // A tag that names no known type drops just that entry, and the entries after it still
        // parse.
        DataRecord rec = EMSAbstractDataRecord.valueOf(CLS + "{a=<java.lang.Object>x,b=<i>2}");
        assertFalse(rec.containsAttribute("a"));
        assertEquals(2, rec.getAttributeAsInt("b"));
    }

    @Test
    public void nameValuePairsBecomeStrings() throws Exception {
        // The DR_CLASS_NAME pair picks the record class and is not kept as an attribute, so three
        // remain; each other pair splits at its first '=', so eq keeps "a=b", and 42 stays the
        // String "42".
        DataRecord rec = EMSAbstractDataRecord.ValueFromNVP("{[DR_CLASS_NAME=" + CLS + "][k=v][eq=a=b][n=42]}");
        assertEquals(EMSDataRecord.class, rec.getClass());
        assertEquals(3, rec.size());
        assertEquals("v", rec.getAttributeAsObject("k"));
        assertEquals("a=b", rec.getAttribute("eq"));
        assertEquals("42", rec.getAttributeAsObject("n"));

        // Rejected in turn: no outer braces, no class-name pair, a class that is not a record, a
        // class that does not exist, and a pair with no '='.
        for (String bad : new String[] { "[k=v]", "{[k=v]}", "{[DR_CLASS_NAME=java.lang.String][k=v]}",
                "{[DR_CLASS_NAME=com.example.Nothing]}", "{[DR_CLASS_NAME=" + CLS + "][novalue]}" }) {
            assertThrows(bad, ParseException.class, () -> EMSAbstractDataRecord.ValueFromNVP(bad));
        }
    }

    private static void assertBad(String text) {
        assertThrows(text, ParseException.class, () -> EMSAbstractDataRecord.valueOf(text));
    }
}
