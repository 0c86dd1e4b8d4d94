import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import com.mibevo.ems.infra.DataRecord;
import com.mibevo.ems.infra.EMSConnector;
import com.mibevo.ems.infra.EMSDataRecord;
import com.mibevo.ems.infra.EMSTCPConnector;

/**
 * Runs an EMSTCPConnector server and a client on this machine and sends one record each way.
 * Run after the build: java -cp target/classes examples/Example.java
 */
public class Example {

    /** The program's own connector: prints and counts every record it receives. */
    static class Printer extends EMSConnector {
        private final String name;
        volatile int received = 0;

        Printer(String name) {
            this.name = name;
        }

        @Override
        public void process(DataRecord rec) {
            System.out.println(name + " received " + rec);
            received++;
        }

        @Override
        public void shutdownServerSocks() {
        }
    }

    public static void main(String[] args) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }

        EMSTCPConnector server = new EMSTCPConnector(port);
        server.setTopic("server");
        Printer serverApp = new Printer("server");
        serverApp.setConnector(server);

        EMSTCPConnector client = new EMSTCPConnector("localhost", port);
        client.setTopic("alice");
        client.setConnectInterval(500);
        Printer clientApp = new Printer("alice");
        clientApp.setConnector(client);

        server.start();
        client.start();
        waitFor(() -> client.getStatus() == EMSConnector.ON);

        // to the server, by the server's topic; its arrival also shows the server has registered alice
        EMSDataRecord toServer = new EMSDataRecord();
        toServer.setAttribute("UserID", "server");
        toServer.setAttribute("text", "hello server");
        clientApp.send(toServer);
        waitFor(() -> serverApp.received == 1);

        // to the client, by its UserID
        EMSDataRecord toClient = new EMSDataRecord();
        toClient.setAttribute("UserID", "alice");
        toClient.setAttribute("text", "hello alice");
        serverApp.send(toClient);
        waitFor(() -> clientApp.received == 1);

        client.stop();
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("timed out");
            }
            Thread.sleep(10);
        }
    }
}
