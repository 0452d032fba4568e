/*
 * A pooled worker thread blocks in takeSocket until setSocket hands it a connection, serves one
 * request on it, closes it, and then rejoins WebServer.threads or ends if the pool is already
 * full. setSocket and takeSocket share the field s under the worker's own monitor, so a connection
 * handed over before the worker starts waiting is still picked up. serve reads the request line
 * and skips the headers. It then maps the path under the root and picks a status, and writes an
 * HTTP/1.0 header; only a found GET also gets the file as its body.
 */
package ElviRio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Serves one HTTP request per connection that WebServer hands it, then rejoins the idle pool
 */
class Worker implements HttpStandards, Runnable {

    /**
     * Connection handed over by setSocket and not yet taken
     */
    private Socket s;

    /**
     * Hand a connection to this worker and wake it
     */
    synchronized void setSocket(Socket s) {
        this.s = s;
        notify();
    }

    /**
     * Wait until a connection is handed over, and take it
     */
    synchronized Socket takeSocket() throws InterruptedException {
        // A loop, not an if, so a wakeup without a handed-over socket goes back to waiting.
        while (s == null)
            wait();
        Socket taken = s;
        // Clearing s makes the next call wait for a new connection instead of taking this one
        // again.
        s = null;
        return taken;
    }

    public void run() {
        do {
            // Try-with-resources closes the connection after serve returns or throws.
            try (Socket client = takeSocket()) {
                serve(client);
            } catch (Exception e) {
                // a request cut off, timed out or making no sense only drops its connection
            }
        } while (backToPool());
    }

    /**
     * Put this worker back into WebServer.threads while it holds fewer than WebServer.workers;
     * false ends the worker
     */
    boolean backToPool() {
        synchronized (WebServer.threads) {
            // With workers=1 and another idle worker already in the pool, size 1 >= 1, so this
            // worker ends instead of rejoining.
            if (WebServer.threads.size() >= WebServer.workers)
                return false;
            WebServer.threads.addElement(this);
            return true;
        }
    }

    /**
     * Answer one GET or HEAD with the file at its path under the server root
     */
    void serve(Socket client) throws IOException {
        // A client that sends nothing makes the read below time out, and run drops the connection.
        client.setSoTimeout(WebServer.timeout);
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        // Reading past the end of the stream gives null and throws here; a line with no space
        // throws at request[1]; run catches both.
        String[] request = in.readLine().split(" ");
        // read the headers, so that closing with them unread does not reset the connection
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
            ;

        String base = WebServer.root == null ? System.getProperty("user.dir") : WebServer.root.getPath();
        // "/a.txt" resolves to base/a.txt, and "/d" to the directory that index.html is then
        // looked up in.
        File file = new File(base, request[1]);
        if (file.isDirectory())
            file = new File(file, "index.html");

        String method = request[0];
        String status = HTTP_OK;
        if (!method.equals("GET") && !method.equals("HEAD"))
            status = HTTP_BAD_METHOD;
        else if (!file.isFile())
            status = HTTP_NOT_FOUND;

        // Only 200 gets a Content-Type and the file's length; 404 and 405 go out with
        // Content-Length: 0 and no body.
        boolean ok = status.equals(HTTP_OK);
        String head = "HTTP/1.0 " + status + "\r\n";
        long length = 0;
        if (ok) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            head += "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n";
            length = file.length();
        }
        OutputStream out = client.getOutputStream();
        out.write((head + "Content-Length: " + length + "\r\n\r\n").getBytes("ISO-8859-1"));
        // HEAD gets the same header as GET but no body.
        if (ok && method.equals("GET"))
            Files.copy(file.toPath(), out);
        out.flush();
    }
}
