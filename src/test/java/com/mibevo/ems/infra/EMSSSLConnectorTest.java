/*
 * Runs EMSSSLConnector servers and clients over real TLS sockets on this machine. Each test makes
 * a fresh self-signed key pair with the JDK's keytool and uses it as both key and trust material,
 * so a connector accepts only peers holding that same certificate. The main test covers a
 * handshake with client authentication, logon, refusal of a client that connects by host name,
 * very large records, in-order routing by UserID, and the message-count log line. The second test
 * checks that non-ASCII text filling the write buffer arrives whole.
 */
package com.mibevo.ems.infra;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EMSSSLConnectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every connector a test starts, so stopAll can stop each one after the test and leave no
     * threads or ports behind.
     */
    private final List<EMSConnector> started = new ArrayList<EMSConnector>();

    @After
    public void stopAll() {
        for (EMSConnector connector : started) {
            connector.stop();
        }
    }

    /** This machine's own address, the one a server with no host listens on. */
    private final String host;

    public EMSSSLConnectorTest() throws Exception {
        // Read once per test instance; it goes into the certificate's SAN and also serves as the
        // host the clients connect to.
        host = InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * An SSLContext whose key and trust come from a self-signed key pair made with keytool. The certificate
     * names this machine's address only.
     */
    private SSLContext sslContext() throws Exception {
        File store = new File(tmp.getRoot(), "keys.p12");
        char[] password = "changeit".toCharArray();
        // keytool runs as a separate process from the running JDK's bin directory; inheritIO sends
        // its output to the test's console.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "ems", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=ems", "-ext", "SAN=ip:" + host, "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A non-zero exit code means the store may not exist, so the test fails here rather than
        // later in KeyStore.load.
        assertEquals("keytool", 0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store doubles as the trust store, so each side accepts a peer only if it
        // presents this one certificate.
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private Sink start(EMSSSLConnector connector, String topic) {
        connector.setTopic(topic);
        connector.setConnectInterval(100);
        // Each connector's swap file sits in the temporary folder, which the rule deletes after
        // the test.
        connector.setQueueSwapFile(new File(tmp.getRoot(), "q").getPath());
        Sink app = new Sink();
        app.setConnector(connector);
        started.add(connector);
        connector.start();
        return app;
    }

    @Test
    public void handshakeLogonAndRoutingBothWays() throws Exception {
        SSLContext context = sslContext();
        int port = Sink.freePort();
        EMSSSLConnector serverConnector = new EMSSSLConnector(port, context);
        // The server asks for a client certificate, which clients supply from the same context.
        serverConnector.setNeedClientAuth(true);
        Sink server = start(serverConnector, "srv");
        server.awaitStatus(EMSConnector.ON);

        EMSSSLConnector clientConnector = new EMSSSLConnector(host, port, context);
        // A 1024-byte buffer makes the 100000-character records below arrive over many reads, and
        // a logging interval of 2 produces the log line checked at the end.
        clientConnector.setBufferSize(1024);
        clientConnector.setLoggingInterval(2);
        List<String> lines = Sink.infoLines(EMSSSLConnector.class);
        Sink client = start(clientConnector, "alice");
        client.awaitStatus(EMSConnector.ON);

        // the certificate names the address, not the host name, so a client that uses the name is refused
        EMSSSLConnector byName = new EMSSSLConnector(InetAddress.getLocalHost().getHostName(), port, context);
        List<Object> statuses = Sink.statuses(byName);
        // The connector that uses the host name settles at OFF without ever being reported ON.
        start(byName, "mallory").awaitStatus(EMSConnector.OFF);
        assertFalse(statuses.contains(EMSConnector.ON));

        StringBuilder big = new StringBuilder();
        while (big.length() < 100000) {
            big.append("large,{record}/");
        }
        // The UserID names the server's own topic, so the server takes the record itself.
        client.send(Sink.rec("UserID", "srv", "s", big.toString()));
        assertEquals(big.toString(), server.await(1).getAttribute("s"));

        // This record goes to a topic nobody holds; the client must still receive exactly its own
        // thirty records, with n running 0 to 29 in order.
        server.send(Sink.rec("UserID", "bob", "n", -1));
        for (int i = 0; i < 30; i++) {
            server.send(Sink.rec("UserID", "alice", "n", i, "s", i == 15 ? big.toString() : "small"));
        }
        client.await(30);
        for (int i = 0; i < 30; i++) {
            assertEquals(i, client.records.get(i).getAttributeAsInt("n"));
        }
        assertEquals(big.toString(), client.records.get(15).getAttribute("s"));
        // With its logging interval set to 2, the client logs a count line when it reaches 2
        // messages.
        assertTrue(lines.contains("EMSSSLConnector: received and processed 2 messages..."));

        // Stopping the server's connector ends the session, so both sides must reach OFF.
        server.getConnector().stop();
        client.awaitStatus(EMSConnector.OFF);
        server.awaitStatus(EMSConnector.OFF);
    }

    @Test
    public void nonAsciiTextFillingTheWriteBufferIsWrittenWhole() throws Exception {
        SSLContext context = sslContext();
        // The peer is a TLS server socket from the same context rather than a connector, and the
        // Sink helper is given it together with the client.
        try (ServerSocket peer = context.getServerSocketFactory().createServerSocket(0)) {
            Sink client = start(new EMSSSLConnector(host, peer.getLocalPort(), context), "alice");
            Sink.assertNonAsciiRecordArrivesWhole(peer, client, 20000);
        }
    }
}
