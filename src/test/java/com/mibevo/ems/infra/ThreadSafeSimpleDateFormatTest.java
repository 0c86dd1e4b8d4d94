/*
 * Checks that ThreadSafeSimpleDateFormat gives each thread its own formatter and that a thread
 * keeps the same one on every call. Each formatter uses the pattern, time zone, locale or symbols
 * the wrapper was given.
 */
package com.mibevo.ems.infra;

import static org.junit.Assert.*;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ThreadSafeSimpleDateFormatTest {

    @Test
    public void eachThreadGetsItsOwnFormatWithTheSettings() throws Exception {
        final ThreadSafeSimpleDateFormat format = new ThreadSafeSimpleDateFormat("yyyy-MM-dd HH:mm");
        // The zone is set before the other thread first calls get, and that thread's formatter
        // still prints GMT.
        format.setTimeZone("GMT");
        final AtomicReference<Object> other = new AtomicReference<Object>();
        final AtomicReference<String> otherText = new AtomicReference<String>();
        Thread thread = new Thread(() -> {
            other.set(format.get());
            otherText.set(format.format(new Date(0)));
        });
        thread.start();
        thread.join();

        assertEquals("1970-01-01 00:00", format.format(new Date(0)));
        assertEquals("1970-01-01 00:00", otherText.get());
        assertNotSame(format.get(), other.get());
        assertSame(format.get(), format.get());
        // In GMT, 01:00 on the epoch day is 3,600,000 ms after the epoch.
        assertEquals(new Date(3600000L), format.parse("1970-01-01 01:00"));
        // A Long passed as an Object is formatted as epoch milliseconds.
        assertEquals("1970-01-01 00:00", format.format((Object) Long.valueOf(0)));
    }

    @Test
    public void localeAndSymbolsAreUsed() throws Exception {
        ThreadSafeSimpleDateFormat french = new ThreadSafeSimpleDateFormat("MMMM", Locale.FRENCH);
        french.setTimeZone("GMT");
        // The epoch falls in January, so the French full month name is janvier.
        assertEquals("janvier", french.format(new Date(0)));

        DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
        symbols.setAmPmStrings(new String[] { "morning", "evening" });
        ThreadSafeSimpleDateFormat custom = new ThreadSafeSimpleDateFormat("a", symbols);
        custom.setTimeZone("GMT");
        // Midnight GMT is before noon, so the first custom AM/PM string is used.
        assertEquals("morning", custom.format(new Date(0)));

        // The constructor with no arguments still yields a SimpleDateFormat that has a pattern.
        assertNotNull(((SimpleDateFormat) new ThreadSafeSimpleDateFormat().get()).toPattern());
    }
}
