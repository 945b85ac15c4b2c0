/*
 * Serves files from a web-root directory over plain HTTP, one request per connection. main picks
 * the root from the first argument or from a directory chooser, builds a server that binds its
 * port in the constructor, and then loops forever on addNewClientThread. That call blocks in
 * accept and hands each socket to a new thread running ClientThread. ClientThread reads only the
 * request line and maps GET and HEAD paths under WEB_ROOT. It answers other methods with a 501
 * page, and missing or out-of-root files with a 404 page. WEB_ROOT and the template paths are
 * static, so every server and client thread in the process shares them.
 */
package net.nortaria.botg.webserver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import net.nortaria.botg.dataparser.FileParser;
import net.nortaria.botg.filesystem.FileUtilities;
import net.nortaria.botg.logger.Log;

public class SimpleWebServer {

    static final String SERVER_VERSION = "Server: Java HTTP Server 1.0 from net.nortaria.botg";

    /**
     * Mutable and static: main and setWebRoot replace it, and each request resolves against
     * whatever value it holds at that moment.
     */
    static File WEB_ROOT = new File("." + File.separator + "res");

    static String DEFAULT_FILE = "index.html";

    /**
     * Template paths are relative to WEB_ROOT, so each root needs its own templates folder holding
     * 404.html and 501.html.
     */
    static String FILE_NOT_FOUND = "templates" + File.separator + "404.html";

    static String METHOD_NOT_SUPPORTED = "templates" + File.separator + "501.html";

    static final String MIME_TYPE_HTML  = "text/html";
    static final String MIME_TYPE_PLAIN = "text/plain";
    static final String MIME_TYPE_CSS   = "text/css";
    static final String MIME_TYPE_JPG   = "image/jpeg";
    static final String MIME_TYPE_PNG   = "image/png";
    static final String MIME_TYPE_XML   = "text/xml";

    private int port = 8080;
    private boolean verbose = true;

    private ServerSocket serverSocket = null;

    private List<ClientThread> clientThreads = new ArrayList<>();

    private Log logger = new Log();

    /**
     * A null from selectDirectory ends the program with an error log instead of starting a server.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            WEB_ROOT = new File(args[0]);

            SimpleWebServer sws = new SimpleWebServer();
            while (true) {
                sws.addNewClientThread();
            }
        } else {
            WEB_ROOT = FileUtilities.selectDirectory();
            if (WEB_ROOT != null) {
                SimpleWebServer sws = new SimpleWebServer();
                while (true) {
                    sws.addNewClientThread();
                }
            } else {
                new Log().log(Log.Level.ERROR, "no root directory for web server was selected.");
            }
        }

    }

    public SimpleWebServer() {
        this(8080, true);
    }

    public SimpleWebServer(int port) {
        this(port, true);
    }

    /**
     * The socket binds here; on IOException the error is only logged and serverSocket stays null.
     */
    public SimpleWebServer(int port, boolean verbose) {
        this.port = port;
        this.verbose = verbose;

        try {
            serverSocket = new ServerSocket(this.port);
            if (this.verbose) {
                logger.log("Server started");
                logger.append("Listening for connections on port " + this.port);
            }
        } catch (IOException e) {
            logger.log(e);
        }
    }

    /**
     * Blocks until a client connects, then starts one thread per connection.
     */
    public void addNewClientThread() {
        ClientThread clientThread = new ClientThread(acceptClient());
        Thread thread = new Thread(clientThread);
        thread.start();
    }

    /**
     * Returns null when accept fails, and that null is passed straight into a new ClientThread.
     */
    public Socket acceptClient() {
        try {
            return serverSocket.accept();
        } catch (IOException e) {
            logger.log(e);
            return null;
        }
    }

    public int getPort() {
        return port;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    public List<ClientThread> getClientThreads() {
        return clientThreads;
    }

    public static File getWebRoot() {
        return WEB_ROOT;
    }

    public static void setWebRoot(File webRoot) {
        SimpleWebServer.WEB_ROOT = webRoot;
    }

    public class ClientThread implements Runnable {
        private Socket clientSocket = null;

        /**
         * A random UUID makes each thread's name unique in the log lines.
         */
        private String name = "Client Thread - " + UUID.randomUUID().toString();
        private boolean verbose = true;
        private long createdTimestamp = -1;
        /**
         * Set true when run starts, and set false only after every stream and the socket close
         * without error.
         */
        private boolean connected = false;

        private Log logger = new Log();

        public ClientThread(Socket clientSocket) {
            this(clientSocket, true);
        }

        public ClientThread(Socket clientSocket, boolean verbose) {
            this.clientSocket = clientSocket;
            this.verbose = verbose;
            createdTimestamp = System.currentTimeMillis();
            if (this.verbose) logger.log("added " + this.toString());
        }

        @Override
        public void run() {
            BufferedReader br            = null;
            PrintWriter    pw            = null;
            BufferedOutputStream bos     = null;

            String         fileRequested = null;

            connected = true;

            try {
                // The PrintWriter and the BufferedOutputStream wrap the same socket stream: text
                // headers go through the first and raw file bytes through the second.
                br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                pw = new PrintWriter(clientSocket.getOutputStream());
                bos = new BufferedOutputStream (clientSocket.getOutputStream());

                String input = br.readLine(); // get client's request

                // A client that closes without sending a line gets no response; the finally block
                // still closes everything.
                if (input == null) return;

                StringTokenizer tokenizer = new StringTokenizer(input);
                String method = tokenizer.nextToken().toUpperCase();
                // Only the request line is read; the HTTP version and all headers are ignored.
                fileRequested = tokenizer.nextToken();

                // check supported methods

                if (method.equals("GET") || method.equals("HEAD")) {
                    // A path ending in a slash gets index.html appended, so with root res a
                    // request for /docs/ resolves to res/docs/index.html.
                    if (fileRequested.endsWith("/")) {
                        fileRequested += SimpleWebServer.DEFAULT_FILE;
                    }

                    File file = new File(WEB_ROOT, fileRequested);
                    // refuse requests that resolve outside the web root
                    if (!file.getCanonicalFile().toPath().startsWith(WEB_ROOT.getCanonicalFile().toPath())) {
                        throw new FileNotFoundException(fileRequested);
                    }
                    // From here on, fileRequested is the resolved path, which getContentType
                    // checks and the log prints.
                    fileRequested = file.getPath(); // in case request was set to default file
                    // The length is cast to int, so Content-length and the write below assume
                    // files under 2 GiB.
                    int fileLength = (int) file.length();
                    String content = getContentType(fileRequested);

                    // HEAD requests pass the checks above but write nothing, so the client sees
                    // the socket closed with no status line.
                    if (method.contentEquals("GET")) { // GET method, so return content
                        byte[] fileData = FileParser.readBytesFromFile(file, fileLength, true);

                        // send HTTP Headers
                        pw.println("HTTP/1.1 200 OK");
                        pw.println(SERVER_VERSION);
                        pw.println("Time: " + new Date());
                        pw.println("Content-type: " + content);
                        pw.println("Content-length: " + fileLength);
                        pw.println(); // blank line so that the client knows when the header has ended
                        pw.flush(); // flush character output stream buffer

                        // Body bytes go through the second stream, so the header flush above must
                        // come first or the bytes could arrive ahead of the headers.
                        bos.write(fileData, 0, fileLength);
                        bos.flush();
                        if (verbose) logger.log("File '" + fileRequested + "' of type " + content + " returned to '" + name + "'");
                    }
                } else { // unsupported method
                    if (verbose) logger.log("501 Not implemented: " + method + " requests are not supported.");
                    File file = new File(WEB_ROOT, METHOD_NOT_SUPPORTED);
                    fileRequested = file.getPath();
                    int fileLength = (int) file.length();
                    byte[] fileData = FileParser.readBytesFromFile(file, fileLength, true);

                    // send HTTP Headers
                    pw.println("HTTP/1.1 501 Not Implemented");
                    pw.println(SERVER_VERSION);
                    pw.println("Time: " + new Date());
                    pw.println("Content-type: " + MIME_TYPE_HTML);
                    pw.println("Content-length: " + fileLength);
                    pw.println(); // blank line so that the client knows when the header has ended
                    pw.flush(); // flush character output stream buffer

                    bos.write(fileData, 0, fileLength);
                    bos.flush();
                }
            } catch (FileNotFoundException fnfe) {
                try {
                    returnFileNotFound(pw, bos, fileRequested);
                } catch (IOException ioe) {
                    logger.log(ioe);
                }
            } catch (IOException e) {
                logger.log(e);
            } finally {
                try {
                    // Closing either pw or bos closes the shared socket stream; the socket itself
                    // is closed last either way.
                    br.close();
                    pw.close();
                    bos.close();

                    clientSocket.close();

                    connected = false;
                } catch (IOException e) {
                    logger.log(e);
                }
                if (verbose) logger.log("closing " + this.toString());
            }
        }

        /**
         * Writes a 404 response with the same header layout as the success path, taking the body
         * from the 404 template under WEB_ROOT.
         */
        private void returnFileNotFound(PrintWriter pw, BufferedOutputStream bos, String fileRequested) throws IOException {
            File file = new File(WEB_ROOT, FILE_NOT_FOUND);
            int fileLength = (int) file.length();
            String content = MIME_TYPE_HTML;
            byte[] fileData = FileParser.readBytesFromFile(file, fileLength);

            pw.println("HTTP/1.1 404 OK");
            pw.println(SERVER_VERSION);
            pw.println("Time: " + new Date());
            pw.println("Content-type: " + content);
            pw.println("Content-length: " + fileLength);
            pw.println(); // blank line so that the client knows when the header has ended
            pw.flush(); // flush character output stream buffer

            bos.write(fileData, 0, fileLength);
            bos.flush();
            if (verbose) logger.log("File '" + fileRequested + "' was not found on server.");
        }

        /**
         * Suffix tests are case-sensitive and list only some upper-case forms, so photo.Jpg or
         * page.HTML fall through to text/plain.
         */
        private String getContentType(String fileRequested) {
            if (fileRequested.endsWith(".html") || fileRequested.endsWith(".htm")) {
                return MIME_TYPE_HTML;
            } else if (fileRequested.endsWith(".css")) {
                return MIME_TYPE_CSS;
            } else if (fileRequested.endsWith(".jpg") || fileRequested.endsWith(".jpeg") || fileRequested.endsWith(".JPG") || fileRequested.endsWith(".JPEG")) {
                return MIME_TYPE_JPG;
            } else if (fileRequested.endsWith(".png") || fileRequested.endsWith(".PNG")) {
                return MIME_TYPE_PNG;
            } else if (fileRequested.endsWith(".xml") || fileRequested.endsWith(".XML")) {
                return MIME_TYPE_XML;
            } else {
                return MIME_TYPE_PLAIN;
            }
        }

        public Socket getClientSocket() {
            return clientSocket;
        }

        public String getName() {
            return name;
        }

        public boolean isVerbose() {
            return verbose;
        }

        public Log getLogger() {
            return logger;
        }

        public void setLogger(Log logger) {
            this.logger = logger;
        }

        /**
         * The creation timestamp is in epoch milliseconds and is set in the constructor.
         */
        @Override
        public String toString() {
            return name + "; created @ " + createdTimestamp;
        }

        public boolean isConnected() {
            return connected;
        }
    }
}
