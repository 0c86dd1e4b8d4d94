import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the MDE market-data server, which can't be had here, so that an MDEProtocolConnector can
 * be run against something on this machine. Start it with: java stubs/MdeServer.java PORT
 *
 * It listens on PORT on the loopback address. Every message a client sends ends with SOH (0x01) and has
 * its fields separated by US (0x1F); it prints each one on a line of its own, with '|' in place of US.
 * Each line of its standard input goes to every connected client as one message: '|' becomes US and SOH
 * is appended. It ends at the end of its standard input.
 */
public class MdeServer {

    private static final char SOH = 0x01;
    private static final char US = 0x1F;

    private static final List<Socket> s_clients = new CopyOnWriteArrayList<Socket>();

    public static void main(String[] args) throws Exception {
        final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("MdeServer listening on " + server.getLocalSocketAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    s_clients.add(client);
                    System.out.println("client connected: " + client.getRemoteSocketAddress());
                    Thread reader = new Thread(() -> read(client));
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException e) {
                // the server socket was closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            byte[] message = (line.replace('|', US) + SOH).getBytes();
            for (Socket client : s_clients) {
                try {
                    client.getOutputStream().write(message);
                    client.getOutputStream().flush();
                } catch (IOException e) {
                    s_clients.remove(client);
                }
            }
        }
        server.close();
        for (Socket client : s_clients) {
            client.close();
        }
    }

    /** Prints every SOH-terminated message of the client until it disconnects. */
    private static void read(Socket client) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try {
            InputStream in = client.getInputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b == SOH) {
                    System.out.println(message.toString().replace(US, '|'));
                    message.reset();
                } else {
                    message.write(b);
                }
            }
        } catch (IOException e) {
            // the connection was closed
        }
        s_clients.remove(client);
        System.out.println("client disconnected: " + client.getRemoteSocketAddress());
    }
}
