/*
 * Checks how MDEProtocolRecord parses a message built by msg: the record type comes from the
 * second field, a login record carries a user id and a session id, and fullyParse reads the
 * trailing fields only when the message has them. It also checks that toString gives back the
 * whole message and that toStringTrim drops the closing SOH.
 */
package com.mibevo.ems.infra;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MDEProtocolRecordTest {

    /** Joins the fields with US and ends the message with SOH. */
    static String msg(String... fields) {
        return String.join(String.valueOf(MDEProtocolRecord.US), fields) + MDEProtocolRecord.SOH;
    }

    @Test
    public void typeComesFromTheSecondField() {
        assertEquals(MDEProtocolRecord.Type.SS, new MDEProtocolRecord(msg("1", "SS", "EURUSD")).getType());
        assertEquals(MDEProtocolRecord.Type.HB, new MDEProtocolRecord(msg("1", "HB")).getType());
        assertEquals(MDEProtocolRecord.Type.LR, new MDEProtocolRecord(msg("1", "LR", "x")).getType());
        // A code the Type enum doesn't know gives UNTYPE instead of an error.
        assertEquals(MDEProtocolRecord.Type.UNTYPE, new MDEProtocolRecord(msg("1", "ZZ", "x")).getType());
        // Only the login record is shown to carry a session id, so an SS record has none.
        assertNull(new MDEProtocolRecord(msg("1", "SS", "x")).getSessionId());
    }

    @Test
    public void loginCarriesUserAndSession() {
        MDEProtocolRecord login = new MDEProtocolRecord(msg("7", "LI", "x", "trader1", "sess42"));
        assertEquals(MDEProtocolRecord.Type.LI, login.getType());
        assertEquals("trader1", login.getUserId());
        assertEquals("sess42", login.getSessionId());
        assertEquals(msg("7", "LI", "x", "trader1", "sess42"), login.toString());
        assertEquals("7\u001FLI\u001Fx\u001Ftrader1\u001Fsess42", login.toStringTrim());
    }

    @Test
    public void fullyParseReadsTheTrailingFields() {
        String[] fields = new String[16];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = "f" + i;
        }
        fields[1] = "SS";
        // Fourteen fields fill indices 0 to 13, so f13 becomes secType and valDate stays null.
        MDEProtocolRecord rec = new MDEProtocolRecord(msg(Arrays.copyOf(fields, 14)));
        rec.fullyParse();
        assertEquals("f13", rec.secType);
        assertNull(rec.valDate);

        rec = new MDEProtocolRecord(msg(Arrays.copyOf(fields, 15)));
        rec.fullyParse();
        assertEquals("f13", rec.secType);
        assertEquals("f14", rec.valDate);
        assertNull(rec.execVenue);

        rec = new MDEProtocolRecord(msg(fields));
        rec.fullyParse();
        assertEquals("f13", rec.secType);
        assertEquals("f14", rec.valDate);
        assertEquals("f15", rec.execVenue);

        // With only three fields there is nothing for fullyParse to read, and secType stays null
        // without an error.
        rec = new MDEProtocolRecord(msg("1", "SS", "x"));
        rec.fullyParse();
        assertNull(rec.secType);
    }
}
