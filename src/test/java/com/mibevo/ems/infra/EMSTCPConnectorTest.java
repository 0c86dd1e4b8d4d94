/*
 * Exercises EMSTCPConnector end to end over loopback sockets. A server registers clients under the
 * topic they log on with and routes records by RouteToID or UserID, and a client moves between a
 * primary and a backup server. In raw mode the application gets undecoded text, and messages are
 * rebuilt across small read buffers. Every connector is set up through start, which gives it a
 * short connect interval and a swap file in the temporary folder and records it so stopAll can
 * stop it. Because delivery happens on connector threads, tests wait on status or record counts
 * instead of checking at once.
 */
package com.mibevo.ems.infra;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EMSTCPConnectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<EMSConnector> started = new ArrayList<EMSConnector>();

    @After
    public void stopAll() {
        for (EMSConnector connector : started) {
            connector.stop();
        }
    }

    /** Sets the connector up as a caller does, links it to a new Sink and starts it. */
    private Sink start(EMSTCPConnector connector, String topic) {
        connector.setTopic(topic);
        connector.setConnectInterval(100);
        connector.setQueueSwapFile(new File(tmp.getRoot(), "q").getPath());
        Sink app = new Sink();
        app.setConnector(connector);
        started.add(connector);
        connector.start();
        return app;
    }

    private Sink server(int port) {
        Sink app = start(new EMSTCPConnector(port), "srv");
        app.awaitStatus(EMSConnector.ON);
        return app;
    }

    /** A client that is ON and whose logon the server has registered, shown by a record it sent arriving. */
    private Sink client(EMSTCPConnector connector, String topic, Sink server) {
        Sink app = start(connector, topic);
        app.awaitStatus(EMSConnector.ON);
        // The count is taken before sending, so the wait below targets this client's record and
        // not ones sent earlier by other clients.
        int count = server.records.size();
        app.send(Sink.rec("UserID", "srv", "from", topic));
        // Checking the from field ties the arrival to this client.
        assertEquals(topic, server.await(count + 1).getAttribute("from"));
        return app;
    }

    @Test
    public void serverRegistersClientsByLogonTopicAndRoutes() throws Exception {
        int port = Sink.freePort();
        // A null host with a port still yields a listening server that clients can reach.
        Sink server = start(new EMSTCPConnector(null, port), "srv");
        AtomicInteger errors = new AtomicInteger();
        ((EMSTCPConnector) server.getConnector()).registerErrorListener(errors::incrementAndGet);
        server.awaitStatus(EMSConnector.ON);
        Sink alice = client(new EMSTCPConnector("localhost", port), "alice", server);
        Sink bob = client(new EMSTCPConnector("localhost", port), "bob", server);

        DataRecord received = server.records.get(0);
        // The server stamps each record it receives, and getTimestamp returns that stamp.
        assertTrue("received records are stamped", received.getTimestamp() > 0);
        assertEquals("srv", received.getAttribute("UserID"));

        // When RouteToID is set it overrides UserID, so n=1 goes to alice, not bob; an empty
        // RouteToID falls back to UserID, so n=2 reaches bob.
        server.send(Sink.rec("RouteToID", "alice", "UserID", "bob", "n", 1));
        server.send(Sink.rec("RouteToID", "", "UserID", "bob", "n", 2));
        assertEquals(1, alice.await(1).getAttributeAsInt("n"));
        assertEquals(2, bob.await(1).getAttributeAsInt("n"));

        server.send(Sink.rec("UserID", "nobody"));
        assertEquals("an unregistered topic calls the error listeners", 1, errors.get());

        // A client logged on as "*" gets records for every topic, including one that no client
        // holds, and that record no longer counts as an error, since the count stays at 1.
        Sink all = client(new EMSTCPConnector("localhost", port), "*", server);
        server.send(Sink.rec("UserID", "nobody", "n", 3));
        server.send(Sink.rec("UserID", "alice", "n", 4));
        // The "*" client sees n=3 and then n=4, alice also gets n=4 as her second record, and bob
        // still has only n=2.
        assertEquals(3, all.await(1).getAttributeAsInt("n"));
        assertEquals(4, all.await(2).getAttributeAsInt("n"));
        assertEquals(4, alice.await(2).getAttributeAsInt("n"));
        assertEquals(1, bob.records.size());
        assertEquals(1, errors.get());

        // Closing the server sockets takes the server OFF and cuts off its clients.
        server.getConnector().shutdownServerSocks();
        server.awaitStatus(EMSConnector.OFF);
        alice.awaitStatus(EMSConnector.OFF);
    }

    @Test
    public void clientAlternatesPrimaryAndBackupAndReportsOnOff() throws Exception {
        int primary = Sink.freePort();
        int backup = Sink.freePort();
        Sink backupServer = server(backup);
        // Only the backup port has a listener at first, so the client can reach ON only through
        // the backup.
        EMSTCPConnector connector = new EMSTCPConnector("localhost", primary, "localhost", backup);
        connector.setTcpNoDelay(true);
        connector.setQueueSize(10);
        connector.setBufferSize(512);
        List<Object> statuses = Sink.statuses(connector);
        Sink client = start(connector, "alice");

        client.awaitStatus(EMSConnector.ON);
        // Stopping the backup sends the client OFF; it reconnects once the primary starts, so the
        // last three status notices are ON, OFF, ON.
        backupServer.getConnector().stop();
        client.awaitStatus(EMSConnector.OFF);
        Sink primaryServer = server(primary);
        client.awaitStatus(EMSConnector.ON);
        client.send(Sink.rec("UserID", "srv", "n", 1));
        assertEquals(1, primaryServer.await(1).getAttributeAsInt("n"));
        assertEquals(Arrays.asList(EMSConnector.ON, EMSConnector.OFF, EMSConnector.ON),
                statuses.subList(statuses.size() - 3, statuses.size()));
    }

    @Test
    public void startWithoutPortIsRefused() {
        // A connector made without arguments has no port, and start refuses with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new EMSTCPConnector().start());
    }

    @Test
    public void rawTextIsPeekedNotParsed() throws Exception {
        int port = Sink.freePort();
        Sink server = start(new EMSTCPConnector(port), "srv");
        // With setUseDR(false) the server does not build records; its application receives one raw
        // array of event id, user id, full text and a positive timestamp, and no record.
        server.getConnector().setUseDR(false);
        server.awaitStatus(EMSConnector.ON);
        Sink client = start(new EMSTCPConnector("localhost", port), "alice");
        client.awaitStatus(EMSConnector.ON);

        EMSDataRecord rec = Sink.rec("EVENT_ID", 82, "UserID", "srv", "s", "x,y");
        client.send(rec);
        Sink.waitUntil("raw message", () -> server.raw.size() == 1);
        Object[] raw = server.raw.get(0);
        assertEquals(82, raw[0]);
        assertEquals("srv", raw[1]);
        assertEquals(rec.toString(), raw[2]);
        assertTrue((Long) raw[3] > 0);
        assertTrue(server.records.isEmpty());
    }

    @Test
    public void peekFindsEventIdAndUserIdAnywhere() {
        EMSTCPConnector connector = new EMSTCPConnector();
        // PeekEventID finds EVENT_ID=<i> anywhere in the text, with or without braces, and returns
        // 0 when the key is absent or its value is not an integer; PeekEventUserID returns the
        // UserID value up to the next comma or closing brace, or "" when the key is absent.
        assertEquals(82, connector.PeekEventID("X{a=<i>1,EVENT_ID=<i>82,b=<i>2}"));
        assertEquals(7, connector.PeekEventID("X{EVENT_ID=<i>7}"));
        assertEquals(9, connector.PeekEventID("EVENT_ID=<i>9"));
        assertEquals(0, connector.PeekEventID("X{a=<i>1}"));
        assertEquals(0, connector.PeekEventID("X{EVENT_ID=<i>abc}"));
        assertEquals("bob", connector.PeekEventUserID("X{UserID=<s>bob,a=<i>1}"));
        assertEquals("amy", connector.PeekEventUserID("X{a=<i>1,UserID=<s>amy}"));
        assertEquals("", connector.PeekEventUserID("X{a=<i>1}"));
    }

    @Test
    public void messagesAreRebuiltAcrossAndWithinReads() throws Exception {
        int port = Sink.freePort();
        Sink server = server(port);
        EMSTCPConnector connector = new EMSTCPConnector("localhost", port);
        // A 256-byte read buffer spreads the 20000-character record over many reads, while the
        // small records can share a read, so both joining and splitting are exercised.
        connector.setBufferSize(256);
        Sink client = start(connector, "alice");
        client.awaitStatus(EMSConnector.ON);
        // This first record registers alice with the server before the server sends to her.
        client.send(Sink.rec("UserID", "srv"));
        server.await(1);

        StringBuilder big = new StringBuilder();
        while (big.length() < 20000) {
            big.append("large,{record}/");
        }
        // Record 30 carries the large text, and all sixty must arrive in the order sent.
        for (int i = 0; i < 60; i++) {
            server.send(Sink.rec("UserID", "alice", "n", i, "s", i == 30 ? big.toString() : "small"));
        }
        client.await(60);
        for (int i = 0; i < 60; i++) {
            assertEquals(i, client.records.get(i).getAttributeAsInt("n"));
        }
        assertEquals(big.toString(), client.records.get(30).getAttribute("s"));
    }

    @Test
    public void nonAsciiTextFillingTheWriteBufferIsWrittenWhole() throws Exception {
        try (ServerSocket peer = new ServerSocket(0)) {
            EMSTCPConnector connector = new EMSTCPConnector("localhost", peer.getLocalPort());
            connector.setBufferSize(256);
            Sink.assertNonAsciiRecordArrivesWhole(peer, start(connector, "alice"), 1000);
        }
    }

    @Test
    public void messageCountsAreLoggedEveryLoggingInterval() throws Exception {
        List<String> lines = Sink.infoLines(EMSTCPConnector.class);
        exchange(false);
        // Without setLoggingInterval there is no line for three messages; with an interval of 3,
        // the logon plus the two records make three and produce the line.
        assertFalse(lines.contains("TCPConnector: received and processed 3 messages..."));
        exchange(true);
        assertTrue(lines.contains("TCPConnector: received and processed 3 messages..."));
    }

    /** The server's logon and two records reach a client, with setLoggingInterval(3) or without it. */
    private void exchange(boolean setInterval) throws Exception {
        int port = Sink.freePort();
        Sink server = server(port);
        EMSTCPConnector connector = new EMSTCPConnector("localhost", port);
        if (setInterval) {
            connector.setLoggingInterval(3);
        }
        Sink client = client(connector, "alice", server);
        server.send(Sink.rec("UserID", "alice"));
        server.send(Sink.rec("UserID", "alice"));
        client.await(2);
    }
}
