/*
 * Drives MDEProtocolConnector against a loopback ServerSocket operated by the test. Messages the
 * test writes reach the application as MDEProtocolRecords, including one split across two writes,
 * and a record the application sends with sendMDE must arrive on the socket as its exact text.
 */
package com.mibevo.ems.infra;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MDEProtocolConnectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void messagesFromTheServerBecomeRecordsAndRecordsGoBackAsText() throws Exception {
        // The socket listens on loopback only with a backlog of 1; the connector connects out to
        // it, so the test accepts the connector's socket.
        try (ServerSocket mde = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MDEProtocolConnector connector = new MDEProtocolConnector("localhost", mde.getLocalPort());
            connector.setQueueSwapFile(new File(tmp.getRoot(), "q").getPath());
            Sink app = new Sink();
            app.setConnector(connector);
            connector.start();
            try (Socket socket = mde.accept()) {
                app.awaitStatus(EMSConnector.ON);
                OutputStream out = socket.getOutputStream();
                String ss = MDEProtocolRecordTest.msg("1", "SS", "EURUSD");
                String hb = MDEProtocolRecordTest.msg("2", "HB");
                String li = MDEProtocolRecordTest.msg("3", "LI", "x", "trader1", "s9");
                // The LI message is cut after five characters, so the connector must hold that
                // partial text until the rest arrives.
                out.write((ss + hb + li.substring(0, 5)).getBytes());
                out.flush();
                // The first two records must be delivered before the rest of the third message is
                // sent.
                app.await(2);
                out.write(li.substring(5).getBytes());
                out.flush();

                MDEProtocolRecord login = (MDEProtocolRecord) app.await(3);
                // Each record's toString must return the exact message text it came from.
                assertEquals(ss, app.records.get(0).toString());
                assertEquals(MDEProtocolRecord.Type.HB, ((MDEProtocolRecord) app.records.get(1)).getType());
                assertEquals(li, login.toString());
                assertEquals("trader1", login.getUserId());

                String reply = MDEProtocolRecordTest.msg("4", "LO", "trader1");
                app.sendMDE(new MDEProtocolRecord(reply));
                InputStream in = socket.getInputStream();
                byte[] received = new byte[reply.length()];
                // A single read may return fewer bytes than asked for, so the loop keeps reading
                // until the whole reply has arrived.
                for (int n = 0; n < received.length;) {
                    n += in.read(received, n, received.length - n);
                }
                assertEquals(reply, new String(received));
            } finally {
                connector.stop();
            }
        }
    }
}
