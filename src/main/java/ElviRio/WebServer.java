/*
 * Loads server settings from a properties file into static fields, starts a pool of Worker
 * runnables on their own threads, then accepts connections forever on one port. The pooled Workers
 * sit in the shared threads Vector; each accepted socket goes to the Worker at index 0, which is
 * removed from the Vector first. When the Vector is empty, a new Worker on a new thread takes the
 * socket instead. loadProperties must run before the pool is built, because the pool size comes
 * from it.
 */
package ElviRio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

public class WebServer implements HttpStandards {


    /**
     * Server parameters
     */
    protected static Properties ServerProperties = new Properties();
    /**
     * Idle Workers waiting for a socket; main removes from the front while holding this Vector's
     * lock.
     */
    static Vector threads = new Vector();
    static File root;
    /**
     * Stays 0 if the file exists but has no timeout key; only the missing-file branch sets 5000.
     */
    static int timeout = 0;
    static int workers = 5;


    /**
     * Load ServerProperties from properties file
     */
    static void loadProperties() throws IOException {
        // parameters are read from <user.dir>/params/parameters.txt
        File ParametersFile;
        ParametersFile = new File(System.getProperty("user.dir") + File.separator + "params" + File.separator + "parameters.txt");

        if (ParametersFile.exists()) {
            InputStream ParametersInputStream = new BufferedInputStream(new FileInputStream(ParametersFile));
            ServerProperties.load(ParametersInputStream);
            ParametersInputStream.close();

            String CurrParameter = ServerProperties.getProperty("root");
            if (CurrParameter != null) {
                root = new File(CurrParameter);
                // An Error rather than an IOException, so a bad root escapes main and stops
                // startup.
                if (!root.exists())
                    throw new Error(root.getCanonicalPath() + " doesn't exist as server root");
            }

            CurrParameter = ServerProperties.getProperty("timeout");
            if (CurrParameter != null) {
                // Integer.parseInt throws NumberFormatException for a non-numeric value, which
                // also ends startup.
                timeout = Integer.parseInt(CurrParameter);
            }

            CurrParameter = ServerProperties.getProperty("workers");
            if (CurrParameter != null) {
                workers = Integer.parseInt(CurrParameter);
            }
        } else {
            System.out.println("Parameter file Not FOUND: " + ParametersFile.getPath());
            // Without the file, the working directory is served, with timeout 5000 and 5 workers.
            root = new File(System.getProperty("user.dir"));
            timeout=5000;
            workers = 5;
        }

    }

    static void PrintProperties() {
        System.out.println("root=" + root);
        System.out.println("timeout=" + timeout);
        System.out.println("workers=" + workers);
    }

    public static void main(String[] args) throws Exception {
        // get the port from the command line, default is 8585
        int port = 8585;
        if (args.length > 0)
            port = Integer.parseInt(args[0]);

        System.out.println("WebServer starting at port " + port + " ...");
        loadProperties();
        PrintProperties();

        /**
         * Create a bunch of worker threads
         */
        for (int i = 0; i < workers; i++) {
            Worker w = new Worker();
            (new Thread(w, "worker #" + i)).start();
            threads.addElement(w);
            System.out.println("worker " + i + ": Ready");
        }


        ServerSocket ss = new ServerSocket(port);
        System.out.println("WebServer is ready for use!");

        // loop on main, waiting for connections
        // and hand them to idle workers, or to a new one if none is idle
        while (true) {

            Socket s = ss.accept();

            // Locking keeps the isEmpty check and the removal together, so two steps never see a
            // half-updated Vector.
            synchronized (threads) {
                if (threads.isEmpty()) {
                    // This extra Worker is not put into threads here.
                    Worker ws = new Worker();
                    ws.setSocket(s);
                    (new Thread(ws, "additional worker")).start();

                } else {
                    Worker w = (Worker) threads.elementAt(0);
                    threads.removeElementAt(0);
                    w.setSocket(s);
                }
            }
        }
    }
}
