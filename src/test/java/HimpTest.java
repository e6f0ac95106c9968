/*
 * Starts the folder-backed cloud server and one shared Himp in separate JVMs once for all tests,
 * then drives Himp over plain loopback sockets. Each test drops a ticket file into the shared
 * folder, asks Himp's HTTP port, and checks the msg it answers and what reaches a local printer
 * socket. The static fields are shared by every test, so each test leaves the folder empty for the
 * next. Extra Himp processes with another environment or cloud URL are started where a case needs
 * them, and every child process is recorded in started so stop can destroy it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Himp runs in child JVMs as its users start it; the cloud is the stand-in stubs/PosCloud.java.
class HimpTest {

    /**
     * Children run on the same Java runtime as the tests themselves.
     */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    static final byte[] TICKET = {'T', 'i', 'c', 'k', 'e', 't', '\n', 0x1b, '@', (byte) 0xc3, (byte) 0xa9, 0x1d, 'V', 0};
    /**
     * Holds both long-running servers and the short runs from run, so stop destroys all of them
     * after the last test.
     */
    static final List<Process> started = new ArrayList<>();
    static Path tickets;
    static String cloud;
    static int himp;

    @BeforeAll
    static void startCloudAndHimp() throws Exception {
        tickets = Files.createTempDirectory("tickets");
        int port = freePort();
        cloud = "http://127.0.0.1:" + port + "/himp/1/";
        // start blocks until the cloud prints its "PosCloud serving" line, so Himp is launched
        // only once the cloud is listening.
        start(Map.of(), "PosCloud serving", JAVA, "stubs/PosCloud.java", "" + port, tickets.toString());
        himp = himp(Map.of(), cloud);
    }

    @AfterAll
    static void stop() {
        started.forEach(Process::destroy);
    }

    @Test
    void optionsStartOrEndTheProgram() throws Exception {
        // The folder starts empty, so the first answer is no_ticket; this also proves the shared
        // Himp is serving before the option runs.
        assertEquals("no_ticket", ask(himp, "/hiboutik/shop1/"));

        // Each run starts a fresh Himp with only these options and waits up to 30 s for it to
        // exit; the test pins the exit codes 0 for -h, 1 for -p 80, 2 for a non-numeric port, 3
        // for an unknown option and 4 for a port already held.
        Process help = run("-h");
        assertEquals(0, help.exitValue());
        assertTrue(new String(help.getInputStream().readAllBytes()).contains("Usage: java Himp"));
        assertEquals(1, run("-p", "80").exitValue());
        assertEquals(2, run("-p", "abc").exitValue());
        assertEquals(3, run("-z").exitValue());
        // The socket keeps its port bound while Himp tries to use it.
        try (ServerSocket taken = new ServerSocket(0)) {
            assertEquals(4, run("-p", "" + taken.getLocalPort()).exitValue());
        }
    }

    @Test
    void networkPrint() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            printer.setSoTimeout(30000);
            // A name of the form host-port-number makes Himp send the ticket to that TCP address;
            // the trailing number keeps names distinct.
            queue("127.0.0.1-" + printer.getLocalPort() + "-0001", TICKET);
            assertEquals("network_print", ask(himp, "/hiboutik/shop1/"));
            try (Socket printed = printer.accept()) {
                // readAllBytes returns only when Himp closes the connection, so the whole TICKET,
                // zero and high bytes included, must arrive unchanged.
                assertArrayEquals(TICKET, printed.getInputStream().readAllBytes());
            }
            // With the listener closed nothing accepts on that port, so the next ticket cannot be
            // delivered.
            printer.close();
            queue("127.0.0.1-" + printer.getLocalPort() + "-0002", TICKET);
            assertEquals("network_printer_unreacheable", ask(himp, "/hiboutik/shop1/"));
            // A name with no port is also reported as unreachable.
            queue("127.0.0.1", TICKET);
            assertEquals("network_printer_unreacheable", ask(himp, "/hiboutik/shop1/"));
            // The cloud deletes each ticket it hands out, so the folder is empty again after the
            // failures.
            assertEquals("no_ticket", ask(himp, "/hiboutik/shop1/"));
        }
    }

    // the default printer is the CUPS queue that .ci/run makes, whose device is socket://127.0.0.1:9101
    @Test
    void localPrint() throws Exception {
        try (ServerSocket printer = new ServerSocket(9101, 1, InetAddress.getLoopbackAddress())) {
            printer.setSoTimeout(30000);
            // A name starting with default goes to the local printer instead of a network address.
            queue("default-0003", TICKET);
            assertEquals("local_print", ask(himp, "/hiboutik/shop1/"));
            try (Socket printed = printer.accept()) {
                assertArrayEquals(TICKET, printed.getInputStream().readAllBytes());
            }
        }

        // CUPS_SERVER points this second Himp's CUPS client at a port where no print server is
        // expected, so its local print fails.
        int noPrinter = himp(Map.of("CUPS_SERVER", "127.0.0.1:1"), cloud);
        queue("default-0004", TICKET);
        assertEquals("local_printer_unreacheable", ask(noPrinter, "/hiboutik/shop1/"));
        assertEquals("no_ticket", ask(noPrinter, "/hiboutik/shop1/"));
    }

    @Test
    void whatTheCloudSays() throws Exception {
        assertEquals("no_ticket", ask(himp, "/hiboutik/shop1/"));
        // These names act as signals: Himp answers no_account and update instead of printing.
        queue("hibou_account_disabled", TICKET);
        assertEquals("no_account", ask(himp, "/hiboutik/shop1/"));
        queue("hibou_update_soft", TICKET);
        assertEquals("update", ask(himp, "/hiboutik/shop1/"));

        // freePort returns a port with nothing listening, so Himp cannot reach this cloud at all.
        int noCloud = himp(Map.of(), "http://127.0.0.1:" + freePort() + "/himp/1/");
        assertEquals("connection_error", ask(noCloud, "/hiboutik/shop1/"));

        // a download that ends before its Content-Length is not printed
        try (ServerSocket shortCloud = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // This Himp's cloud is the raw socket below, which accepts one request and answers by
            // hand.
            int cut = himp(Map.of(), "http://127.0.0.1:" + shortCloud.getLocalPort() + "/himp/1/");
            new Thread(() -> {
                try (Socket request = shortCloud.accept()) {
                    request.getInputStream().read(new byte[4096]);
                    // Content-Length promises 100 bytes but only 4 follow before the socket
                    // closes, cutting the download short.
                    request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 100\r\nContent-Disposition: attachment;filename=127.0.0.1-"
                            + printer.getLocalPort() + "-0005\r\n\r\nTick").getBytes());
                } catch (IOException e) {
                }
            }).start();
            // send returns the whole answer when it holds no word-only msg, so the error field is
            // checked on the raw text.
            assertTrue(ask(cut, "/hiboutik/shop1/").endsWith("\"error\":\"stream_error\"}"));
            printer.setSoTimeout(100);
            // A 100 ms accept timeout shows Himp never connected to the printer with the partial
            // ticket.
            assertThrows(SocketTimeoutException.class, printer::accept);
        }
    }

    @Test
    void refusedRequests() throws Exception {
        assertEquals("malformed_url", ask(himp, "/shop1/"));
        assertEquals("url_account", ask(himp, "/hiboutik/a%20b/"));
        byte[] clientHello = {0x16, 0x03, 0x01, 0x00, 0x31, 0x01, 0x00, 0x00, 0x2d, 0x03, 0x03};
        // Raw bytes rather than an HTTP request are sent to check how Himp refuses a
        // non-plain-HTTP client.
        assertEquals("no_https_supported", send(himp, clientHello));
    }

    /**
     * The port is free when checked but released before use, so another process could take it
     * first.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Output and errors are merged and read line by line until the ready text appears;
     * assertNotNull fails the test if the process ends first.
     */
    static void start(Map<String, String> env, String ready, String... command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(env);
        Process process = builder.start();
        started.add(process);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        do {
            line = out.readLine();
            assertNotNull(line, String.join(" ", command) + " ended before: " + ready);
        } while (!line.contains(ready));
    }

    static int himp(Map<String, String> env, String cloudUrl) throws IOException {
        int port = freePort();
        // -p sets Himp's listening port and -x the cloud URL; the ready line is "HIMP started".
        start(env, "HIMP started", JAVA, "-cp", "target/classes", "Himp", "-c", "-p", "" + port, "-x", cloudUrl);
        return port;
    }

    static Process run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", "target/classes", "Himp"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        started.add(process);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), String.join(" ", args) + " did not end");
        return process;
    }

    static void queue(String name, byte[] data) throws IOException {
        Files.write(tickets.resolve(name), data);
    }

    /**
     * A minimal HTTP/1.1 GET with only a Host header.
     */
    static String ask(int port, String path) throws IOException {
        return send(port, ("GET " + path + " HTTP/1.1\r\nHost: localhost:" + port + "\r\n\r\n").getBytes());
    }

    // the msg of Himp's first answer, read until Himp closes the connection
    static String send(int port, byte[] request) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(30000);
            socket.getOutputStream().write(request);
            // Closing the output side marks the end of the request, and the read then lasts until
            // Himp closes the connection or 30 s pass.
            socket.shutdownOutput();
            String answer = new String(socket.getInputStream().readAllBytes());
            // Only the first msg made of word characters is returned; otherwise the raw answer is.
            Matcher msg = Pattern.compile("\"msg\":\"(\\w+)\"").matcher(answer);
            return msg.find() ? msg.group(1) : answer;
        }
    }
}
