/*
 * Starts the real server once, on a free port, over a temporary site whose parameters set its
 * root, a 500 ms timeout and one worker, then talks to it over raw sockets. request sends one
 * HTTP/1.0 request line and reads until the server closes, so tests compare exact bytes.
 * WebServer's settings are static and shared with the running server, so restoreSettings reloads
 * them from the site after each test.
 */
package ElviRio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebServerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File site;
    static int port;

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Send one request line and read the whole answer until the server closes
     */
    static String request(String line) throws IOException {
        try (Socket s = new Socket("localhost", port)) {
            // A hung server fails the test after 5 s instead of blocking it.
            s.setSoTimeout(5000);
            s.getOutputStream().write((line + " HTTP/1.0\r\n\r\n").getBytes());
            return new String(s.getInputStream().readAllBytes());
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        site = tmp.newFolder();
        // The short timeout keeps a silent client from holding a connection for long.
        write(new File(site, "params/parameters.txt"), "root=" + site + "\ntimeout=500\nworkers=1\n");
        write(new File(site, "a.txt"), "hello");
        write(new File(site, "d/index.html"), "<p>hi</p>");
        // loadProperties looks for params/parameters.txt under user.dir, so this points it at the
        // site.
        System.setProperty("user.dir", site.getPath());
        // Port 0 picks a free port; the socket is closed again so the server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread main = new Thread(() -> {
            try {
                WebServer.main(new String[] {"" + port});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread, so the server that never returns does not keep the JVM alive after the
        // tests.
        main.setDaemon(true);
        main.start();
        // Polls until the server answers; any answer will do, even a 404. If the server thread
        // dies, the loop stops and the tests fail on connect.
        while (main.isAlive()) {
            try {
                request("HEAD /");
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
    }

    /**
     * Put back the settings that a test's own loadProperties changed
     */
    @After
    public void restoreSettings() throws IOException {
        System.setProperty("user.dir", site.getPath());
        WebServer.loadProperties();
    }

    @Test
    public void servesFiles() throws Exception {
        // Content-Length 5 is the five bytes of "hello".
        String head = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\n";
        assertEquals(head + "hello", request("GET /a.txt"));
        assertEquals(head, request("HEAD /a.txt"));
        // /d is a directory, so d/index.html is served, and its nine bytes give Content-Length 9.
        assertTrue(request("GET /d").endsWith("Content-Length: 9\r\n\r\n<p>hi</p>"));
        assertEquals("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n", request("GET /missing"));
        // The site root has no index.html.
        assertTrue(request("GET /").startsWith("HTTP/1.0 404 "));
        assertTrue(request("DELETE /a.txt").startsWith("HTTP/1.0 405 "));
    }

    @Test
    public void servesSecondClientAndDropsSilentOne() throws Exception {
        try (Socket silent = new Socket("localhost", port)) {
            silent.setSoTimeout(5000);
            assertTrue(request("GET /a.txt").endsWith("hello"));
            // -1 means the server closed the silent connection without sending anything.
            assertEquals(-1, silent.getInputStream().read());
        }
    }

    @Test
    public void loadPropertiesDefaultsAndRejectsMissingRoot() throws Exception {
        File empty = tmp.newFolder();
        System.setProperty("user.dir", empty.getPath());
        WebServer.loadProperties();
        // With no parameters file, the root falls back to user.dir, with a 5000 ms timeout and 5
        // workers.
        assertEquals(empty, WebServer.root);
        assertEquals(5000, WebServer.timeout);
        assertEquals(5, WebServer.workers);
        write(new File(empty, "params/parameters.txt"), "root=" + new File(empty, "missing"));
        // A root naming a directory that does not exist makes loadProperties throw an Error.
        assertThrows(Error.class, WebServer::loadProperties);
    }
}
