/*
 * Tests how EMSConnector objects pair up and talk, using Sink instances on both ends. setConnector
 * links two connectors both ways and unlinks each side's former partner. send hands a record to
 * the partner on the caller's thread, while sendMDE delivers it on another thread. start and stop
 * report ON and OFF to status observers.
 */
package com.mibevo.ems.infra;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EMSConnectorTest {

    @Test
    public void linksBothWaysAndUnlinksFormerPartners() {
        Sink a = new Sink(), b = new Sink(), c = new Sink();
        a.setConnector(b);
        assertSame(b, a.getConnector());
        assertSame(a, b.getConnector());

        // Linking c to a leaves b, which was a's partner, pointing at nothing.
        c.setConnector(a);
        assertSame(a, c.getConnector());
        assertSame(c, a.getConnector());
        assertNull("a's former partner is unlinked", b.getConnector());

        // b takes c away from a, so a is unlinked; then setConnector(null) clears both b and c.
        b.setConnector(c);
        assertNull(a.getConnector());
        b.setConnector(null);
        assertNull(b.getConnector());
        assertNull(c.getConnector());
    }

    @Test
    public void sendHandsTheRecordToThePartner() {
        Sink app = new Sink(), partner = new Sink();
        app.setConnector(partner);
        DataRecord rec = Sink.rec("k", 1);
        app.send(rec);
        assertSame(rec, partner.records.get(0));
        assertSame(Thread.currentThread(), partner.threads.get(0));

        // The four-argument send reaches the partner as a single raw array, with the values in
        // argument order.
        app.send(5, "bob", "text", 9L);
        assertEquals(Arrays.asList(5, "bob", "text", 9L), Arrays.asList(partner.raw.get(0)));

        DataRecord other = Sink.rec("k", 2);
        app.sendMDE(other);
        assertSame(other, partner.await(2));
        assertNotSame("sendMDE runs on a pool thread", Thread.currentThread(), partner.threads.get(1));
    }

    @Test
    public void observersSeeOnAndOff() {
        Sink sink = new Sink();
        List<Object> seen = Sink.statuses(sink);
        assertNull(sink.getStatus());
        sink.start();
        // Across two starts, a notifyStatus and a stop, the observer must see exactly ON, ON, OFF.
        sink.start();
        assertSame(EMSConnector.ON, sink.getStatus());
        sink.notifyStatus();
        sink.stop();
        assertSame(EMSConnector.OFF, sink.getStatus());
        assertEquals(Arrays.asList(EMSConnector.ON, EMSConnector.ON, EMSConnector.OFF), seen);
    }
}
