package com.mibevo.ems.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The caller's own EMSConnector in the tests: it keeps every record and raw message it is handed.
 */
class Sink extends EMSConnector {

    final List<DataRecord> records = new CopyOnWriteArrayList<DataRecord>();
    final List<Object[]> raw = new CopyOnWriteArrayList<Object[]>();
    final List<Thread> threads = new CopyOnWriteArrayList<Thread>();

    @Override
    public void process(DataRecord rec) {
        threads.add(Thread.currentThread());
        records.add(rec);
    }

    @Override
    public void process(int eventId, String userId, String strBuffer, Long rTs) {
        raw.add(new Object[] { eventId, userId, strBuffer, rTs });
    }

    @Override
    public void shutdownServerSocks() {
    }

    /** Waits until the n-th record has come and returns it. */
    DataRecord await(int n) {
        waitUntil(n + " record(s)", () -> records.size() >= n);
        return records.get(n - 1);
    }

    /** Waits until the connector linked to this sink has the status. */
    void awaitStatus(Object status) {
        waitUntil("status " + (status == ON ? "ON" : "OFF"), () -> getConnector().getStatus() == status);
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Every status the observable reports, in order. */
    static List<Object> statuses(Observable observable) {
        final List<Object> seen = new CopyOnWriteArrayList<Object>();
        observable.addObserver((o, status) -> seen.add(status));
        return seen;
    }

    /** Collects from now on the INFO lines that the class's logger writes. */
    static List<String> infoLines(Class<?> owner) {
        final List<String> lines = new CopyOnWriteArrayList<String>();
        Logger.getLogger(owner.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.INFO) {
                    lines.add(new SimpleFormatter().formatMessage(record));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return lines;
    }

    /**
     * Plays the server at the peer for the started client "alice": logs on as "srv", has the client send a
     * record of pairs of non-ASCII characters and checks that the logon and the record arrive whole.
     */
    static void assertNonAsciiRecordArrivesWhole(ServerSocket peer, Sink client, int pairs) throws Exception {
        peer.setSoTimeout(20000);
        Socket socket = peer.accept();
        socket.setSoTimeout(20000);
        socket.getOutputStream().write("\u0002logonsrv\u0001".getBytes(StandardCharsets.UTF_8));
        client.awaitStatus(ON);

        EMSDataRecord rec = rec("UserID", "srv", "s", String.join("", Collections.nCopies(pairs, "\u00e9\u20ac")));
        client.send(rec);
        Scanner in = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\u0001");
        assertEquals("\u0002logonalice", in.next());
        assertEquals(rec.toString(), in.next());
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    static EMSDataRecord rec(Object... keysAndValues) {
        EMSDataRecord rec = new EMSDataRecord();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            rec.setAttribute((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return rec;
    }
}
