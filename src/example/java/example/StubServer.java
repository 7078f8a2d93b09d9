/*
 * Starts a Python stub script from stubs/ on a free loopback port, echoes its output with the
 * script name as a prefix, and destroys it on close. The constructor returns only once the port
 * accepts a connection, so url can be used at once.
 */
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Starts a stand-in server of stubs/ on a free loopback port, relays what it prints, and stops it. */
public final class StubServer implements AutoCloseable {
    private final int port;
    private final Process process;

    public StubServer(String script, String... arguments) throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed again, so the script can
        // bind to the same port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("python3", "stubs/" + script, String.valueOf(port)));
        command.addAll(List.of(arguments));
        // Merging stderr into stdout lets the single relay thread print both.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread relay = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines().forEach(line -> System.out.println("[" + script + "] " + line)));
        // As a daemon, the relay thread does not keep the JVM alive after the run.
        relay.setDaemon(true);
        relay.start();
        // Probes up to 100 times, 50 ms apart, so it waits about 5 seconds. The first connection
        // that succeeds ends the constructor.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException(script + " did not start");
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + "/" + path;
    }

    @Override
    public void close() throws InterruptedException {
        // The 300 ms pause leaves time for the relay to print the script's last lines before the
        // process is destroyed.
        Thread.sleep(300);
        process.destroy();
    }
}
