/*
 * Runs a single-threaded local HTTP relay that turns a browser GET into a receipt print. main
 * parses flags, binds a ServerSocket and serves one connection at a time. For each one, getAccount
 * reads the request head and pulls the account name from the path. main then fetches the ticket
 * bytes over HTTPS, from an account-specific host or a proxy URL, and sends them to the default
 * print service or to a raw TCP printer named in the Content-Disposition header. Each outcome is
 * answered with a small JSON body built by HTTPAnswer and written by send, and the static flags
 * are shared between main and getAccount.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

public class Himp {

    /**
     * Sent as "ver" in every JSON reply and used as a path segment of the ticket URL.
     */
    public static int versionhimp = 1;
    /**
     * Set by -d; gates the per-request diagnostic logging, while usage, startup-failure and
     * argument errors are logged regardless.
     */
    protected static Boolean debug = false;
    protected static Boolean started = false;
    protected static Boolean confirm_started = false;
    /**
     * Written by getAccount and read by main right after each call; it starts true and is reset to
     * true only once a GET line has been found.
     */
    protected static Boolean valid_headers = true;
    /**
     * Set by -x; when non-null it replaces the whole ticket URL, so the account name no longer
     * picks the host.
     */
    protected static String proxy = null;

    /**
     * status is an index into headers, so 0 gives 200, 1 gives 404 and 2 gives 500; every call in
     * this file passes 0, so JSON errors still go out as 200 OK.
     */
    protected static String HTTPAnswer(Integer status,String body) {

        String[] headers = {
            "HTTP/1.1 200 OK\r\nDate: %s\r\nAccess-Control-Allow-Origin: *\r\nContent-Length: %d\r\nConnection: close\r\nContent-Type: text/json;charset=UTF-8\r\n\r\n%s",
            "HTTP/1.1 404 Not Found\r\nDate: %s\r\nAccess-Control-Allow-Origin: *\r\nContent-Length: %d\r\nConnection: close\r\nContent-Type: text/html;charset=UTF-8\r\n\r\n%s",
            "HTTP/1.1 500 Internal Server Error\r\nDate: %s\r\nAccess-Control-Allow-Origin: *\r\nContent-Length: %d\r\nConnection: close\r\nContent-Type: text/html;charset=UTF-8\r\n\r\n%s"
        };

        SimpleDateFormat date = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z");
        String now = date.format(new Date());

        // Content-Length is the body's char count, which matches the byte count because every body
        // built here is ASCII JSON; for example, a 45-char body yields "Content-Length: 45".
        return String.format(headers[status], now, body.length(), body);

    }

    /**
     * Errors are swallowed and only logged in debug mode, so a client that has already
     * disconnected does not stop the accept loop.
     */
    protected static void send(Socket socket,String Chaine) {

        try {
            OutputStream response = socket.getOutputStream();
            response.write(Chaine.getBytes());
            response.flush();
        } catch( Exception e) {
            if (debug) {
                Himp.log(Himp.timeStamp(true) + "Error sending HTTP stream: " + e);
            }
        }
    }
    
    /**
     * Returns the account name, or null when the request is TLS/SSLv2, malformed, ends its headers
     * before a GET line, or fails to parse; in the error cases it also updates valid_headers for
     * main.
     */
    protected static String getAccount(Socket socket) {

        String myhibouaccount;
        String line;
        String[] array_line;

        BufferedReader inbuff;

        myhibouaccount = null;

        try {

            InputStream is = socket.getInputStream();

            inbuff = new BufferedReader(new InputStreamReader(is));

            // Reads header lines until a blank line or a line containing "GET"; if the stream ends
            // first, readLine returns null, equals throws, and the catch below answers with
            // account_name_parse.
            while (true) {

                line = inbuff.readLine();

                // A blank line before any GET returns null without touching valid_headers, so main
                // sees whatever the previous connection left there.
                if (line.equals("")) {
                    return myhibouaccount;
                }

                if (line.length() > 4) {
                    // Probes for an encrypted handshake sent to this plain-HTTP port: a TLS record
                    // starts with 0x16, a major version of at most 3, and a ClientHello type 0x01
                    // at byte 5; the next branch checks for an SSLv2 header with the high bit set,
                    // a two-byte length above 9, and ClientHello type 0x01 at byte 2.
                    if (line.codePointAt(0) == 0x16 && line.codePointAt(1) <= 0x03 && line.codePointAt(5) == 0x01) {
                        // SSLv3 or TLS
                        valid_headers = false;
                        if (debug) {
                            Himp.log(Himp.timeStamp(true) + "! Not supported SSLv3 or TLS connection attempt detected");
                        }
                        return myhibouaccount;
                    } else if ((line.codePointAt(0) & 0x80) == 0x80
                            && ((((line.codePointAt(0) & 0x7F) << 8) | line.codePointAt(1)) > 9)
                            && line.codePointAt(2) == 0x01) {
                        // SSLv2
                        valid_headers = false;                      
                        if (debug) {
                            Himp.log(Himp.timeStamp(true) + "! Not supported SSLv2 connection attempt detected");
                        }
                        return myhibouaccount;
                    }
                }

                // Matches "GET" anywhere in the line, not only at its start.
                if (line.indexOf("GET") != -1) {
                    break;
                }

            }

            valid_headers = true;

            if (debug) {
                Himp.log(Himp.timeStamp(true) + line);
            }

            // For "GET /hiboutik/shop1/ HTTP/1.1" this gives ["GET", "/hiboutik/shop1/",
            // "HTTP/1.1"].
            array_line = line.split(" ");

            // Requires the path to begin with /hiboutik/ followed by at least one word character;
            // anything else is treated as a malformed URL.
            if (array_line[1].matches("^/hiboutik/\\w{1}/?.*$")) {

                // "/hiboutik/shop1/" splits into ["", "hiboutik", "shop1"] because trailing empty
                // strings are dropped, so path[2] is "shop1".
                String[] path = array_line[1].split("/");
                // the account name becomes part of a host name, so only plain labels are accepted
                if (path.length > 2 && path[2].matches("[\\w-]+")) {
                    myhibouaccount = path[2];
                }
            } else {

                // Besides the malformed_url reply sent here, main sees valid_headers as false and
                // writes its own no_https_supported reply on the same socket.
                valid_headers = false;

                Himp.send(
                        socket,
                        Himp.HTTPAnswer(
                                0,
                                "{\"ver\":\"" + versionhimp + "\",\"status\":\"error\",\"msg\":\"malformed_url\"}"
                        )
                );

                if (debug) {
                    Himp.log(Himp.timeStamp(true) + "Malformed URL");
                }
            }

        } catch (Exception e) {
            // Catches the null-line case and any index error from a request line with no path.
            Himp.send(
                    socket,
                    Himp.HTTPAnswer(
                            0,
                            "{\"ver\":\"" 
                            + versionhimp 
                            + "\",\"status\":\"error\",\"msg\":\"account_name_parse\"}"
                    )
            );

            if (debug) {
                Himp.log(Himp.timeStamp(true) + "! Error parsing account: " + e);
            }
        }

        return myhibouaccount;
        
    }

    public static void main(String[] args) throws Exception {

        int portlocal;
        String adresse_ip_imp;
        int numero_port_imp;
        InputStream raw;
        InputStream in;
        URL u;
        ServerSocket ssock;
        URLConnection uc;
        Socket server;
        Socket printer;
        String url_address;
        String myhibouaccount;
        String contentDisposition;

        String monFilenameinfo[] = null;

        // Default listening port when -p is not given.
        portlocal = 8999;
        ssock = null;

        // Disables the Server Name Indication extension for the HTTPS connections that URL opens
        // through JSSE; it must be set before the first connection.
        System.setProperty("jsse.enableSNIExtension", "false");

        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {

                if (args[i].equals("-p")) {
                    try {
                        // A missing value after -p throws here and is caught below, exiting with
                        // code 2.
                        int port = Integer.valueOf(args[i + 1]);
    
                        // Accepts 1001 to 65535; for example, -p 8080 is taken, while -p 1000
                        // exits with code 1.
                        if (1000 < port && port < 65536) {
                            portlocal = port;
                        } else {
                            Himp.log("\r\n" + Himp.timeStamp(true) + "Himp: Please choose a value between 1000 and 65536\r\n");
                            System.exit(1);
                        }
                    }
                    catch (Exception e) {
                        Himp.log("\r\n" + Himp.timeStamp(true) + "Himp: Please choose an integer between 1000 and 65536\r\n");
                        System.exit(2);
                    }
                    // Skips the port value so it is not parsed as a flag on the next pass.
                    i++;
                }
                else if (args[i].equals("-d")) {
                    debug = true;
                    Himp.log("\r\n" + Himp.timeStamp(true) + "Himp: Debug activated!\r\n");
                }
                else if (args[i].equals("-h") || args[i].equals("--help")) {
                    Himp.log(Himp.timeStamp(true) + "Usage: java Himp -p <port>|-d|-h|--help\r\n  -p Port number between 1000 and 65536\r\n  -d debug; shows debug messages\r\n  -c displays a message on start only, when not in debug mode\r\n  -h|--help shows this message\r\n");
                    System.exit(0);
                }
                else if(args[i].equals("-c")) {
                    confirm_started = true;
                }
                else if(args[i].equals("-x")) {
                    // Consumes the next argument as the full ticket URL.
                    proxy = args[i+1];
                    i++;
                }
                else {
                    Himp.log("\r\n" + Himp.timeStamp(true) + "Himp: Invalid argument\r\n");
                    // Exit codes 1 to 4 tell apart bad port range, non-numeric port, unknown flag
                    // and bind failure.
                    System.exit(3);
                }
            }
        }

        try {
            ssock = new ServerSocket(portlocal);
        } catch (Exception e) {
            Himp.log("\r\n" + Himp.timeStamp(true) + "! Himp: Socket already in use (127.0.0.1:" + portlocal + ")\r\n");
            System.exit(4);
        }

        // ssock is never reset to null, so this loops until the process is stopped; connections
        // are handled strictly one after another.
        while (ssock != null) {

			// Prints the start message once, on the first pass, and only with -c or -d.
			if (!started) {
				started = true;
                if (confirm_started || debug) {
                    Himp.log(Himp.timeStamp(true) + "HIMP started");
                }
			}

            // Blocks until a client connects.
            server = ssock.accept();

            myhibouaccount = getAccount(server);

            if (!valid_headers) {
                Himp.send(
                        server,
                        Himp.HTTPAnswer(0,
                                "{\"ver\":\"" + versionhimp + "\",\"status\":\"error\",\"msg\":\"no_https_supported\"}"
                        )
                );
            } else {
                if (myhibouaccount == null) {
                    Himp.send(
                            server,
                            Himp.HTTPAnswer(
                                    0,
                                    "{\"ver\":\"" + versionhimp + "\",\"status\":\"error\",\"msg\":\"url_account\"}"
                            )
                    );
                    if (debug) {
                        Himp.log(Himp.timeStamp(true) + "Veuillez preciser le compte");
                    }
                } else {
                    byte[] data = null;

                    if (debug) {
                        Himp.log(Himp.timeStamp(true) + "Account: " + myhibouaccount);
                    }

                    if (proxy != null) {
                        url_address = proxy;
                    } else {
                        url_address = "https://" + myhibouaccount + ".pos-cloud.example/himp/" + versionhimp + "/";
                    }

                    u = new URL(url_address);

                    try {
                        if (debug) {
                            Himp.log(Himp.timeStamp(true) + "Retrieving ticket...");
                        }

                        uc = u.openConnection();
                        uc.connect();
                        // getContentLength returns -1 when the server sends no length; new
                        // byte[-1] then throws and the outer catch replies connection_error.
                        int contentLength = uc.getContentLength();
                        contentDisposition = uc.getHeaderField("Content-Disposition");
                        // A response without Content-Disposition means there is nothing to print,
                        // which is answered with no_ticket.
                        if (contentDisposition != null) {
                            // The filename carries routing data: "host-1234-rest" splits into host
                            // "host" and port "1234"; a sentinel word in the first field replaces
                            // the host.
                            String monFilename = contentDisposition.replace("attachment;filename=", "");
                            monFilenameinfo = monFilename.split("-");

                            raw = uc.getInputStream();
                            in = new BufferedInputStream(raw);
                            data = new byte[contentLength];
                            int bytesRead = 0;
                            int offset = 0;
                            // read may return fewer bytes than asked, so it loops until the
                            // declared length is filled or the stream ends.
                            while (offset < contentLength) {
                                bytesRead = in.read(data, offset, data.length - offset);
                                if (bytesRead == -1) {
                                    break;
                                }
                                offset += bytesRead;
                            }
                            in.close();

                            // A short read discards the data, so nothing is printed; setting data
                            // to null is what skips the print block below.
                            if (offset != contentLength) {
                                Himp.send(server,
                                            Himp.HTTPAnswer(
                                                0,
                                                "{\"ver\":\"" + versionhimp
                                                + "\",\"status\":\"error\",\"error\":\"stream_error\"}"
                                            )
                                        );

                                data = null;

                                if (debug) {
                                    Himp.log(Himp.timeStamp(true) 
                                            + "ProblÃ¨me rÃ©seau : " + offset + " bytes lus pour " 
                                            + contentLength + " bytes attendus");
                                }
                            }
                        } else {
                            Himp.send(server,
                                        Himp.HTTPAnswer(
                                            0,
                                            "{\"ver\":\"" + versionhimp + "\",\"status\":\"info\",\"msg\":\"no_ticket\"}"
                                        )
                                    );

                            if (debug) {
                                Himp.log(Himp.timeStamp(true) + "No ticket found");
                            }

                        }
                    } catch (Exception e) {
                        Himp.send(server,
                                    Himp.HTTPAnswer(
                                        0,
                                        "{\"ver\":\"" + versionhimp 
                                        + "\",\"status\":\"error\",\"msg\":\"connection_error\"}"
                                    )
                                );
                        data = null;

                        if (debug) {
                            Himp.log(Himp.timeStamp(true) + "! Cannot open connection to server");
                        }

                    }
                    // data is non-null only when a ticket was fully read, which also guarantees
                    // monFilenameinfo was set for this request.
                    if (data != null) {
                        adresse_ip_imp = monFilenameinfo[0];

                        // The first filename field is either a sentinel (hibou_account_disabled,
                        // hibou_update_soft, default) or a printer host name.
                        if (adresse_ip_imp.equals("hibou_account_disabled")) {
                            Himp.send(
                                    server,
                                    Himp.HTTPAnswer(
                                            0,
                                            "{\"ver\":\"" + versionhimp + "\",\"status\":\"error\",\"msg\":\"no_account\"}"
                                    )
                            );

                            if (debug) {
                                Himp.log(Himp.timeStamp(true) + "Le compte n'existe pas");
                            }

                        } else if (adresse_ip_imp.equals("hibou_update_soft")) {
                            Himp.send(
                                    server,
                                    Himp.HTTPAnswer(
                                            0,
                                            "{\"ver\":\"" + versionhimp + "\",\"status\":\"warning\",\"msg\":\"update\"}"
                                    )
                            );
                            if (debug) {
                                Himp.log(Himp.timeStamp(true) + "Veuillez mettre le logiciel Ã  jour");
                            }
                        } else if (adresse_ip_imp.equals("default")) {
                            try {
                                // AUTOSENSE leaves the print service to detect the document format
                                // from the raw bytes.
                                DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
                                PrintService service
                                        = PrintServiceLookup.lookupDefaultPrintService();
                                DocPrintJob job = service.createPrintJob();
                                Doc doc = new SimpleDoc(data, flavor, null);
                                job.print(doc, null);

                                Himp.send(server,
                                            Himp.HTTPAnswer(
                                                0,
                                                "{\"ver\":\"" + versionhimp + "\",\"status\":\"info\",\"msg\":\"local_print\"}"
                                            )
                                        );

                                if (debug) {
                                    Himp.log(Himp.timeStamp(true) + "Local USB print");
                                }

                            } catch (PrintException | NullPointerException e) {
                                Himp.send(server,
                                            Himp.HTTPAnswer(
                                                0,
                                                "{\"ver\":\"" 
                                                + versionhimp 
                                                + "\",\"status\":\"error\",\"msg\":\"local_printer_unreacheable\"}"
                                            )
                                        );

                                if (debug) {
                                    Himp.log(Himp.timeStamp(true) + "Local printer unreacheable");
                                }
                            }
                        } else {
                            try {
                                // A missing or non-numeric port field throws here and is reported
                                // as network_printer_unreacheable, like a refused connection.
                                numero_port_imp = Integer.parseInt(monFilenameinfo[1]);
                                printer = new Socket(adresse_ip_imp, numero_port_imp);
                                OutputStream socketOutputStream = printer.getOutputStream();
                                // The ticket bytes are written raw to the printer socket, with no
                                // framing or protocol around them.
                                socketOutputStream.write(data);
                                printer.close();
                                Himp.send(server,
                                            Himp.HTTPAnswer(
                                                0,
                                                "{\"ver\":\"" + versionhimp + "\",\"status\":\"info\",\"msg\":\"network_print\"}"
                                            )
                                        );

                                if (debug) {
                                    Himp.log(Himp.timeStamp(true)
                                            + String.format("Network print: %s:%d", adresse_ip_imp, numero_port_imp));
                                }
                            } catch (Exception e) {
                                Himp.send(server,
                                            Himp.HTTPAnswer(
                                                0,
                                                "{\"ver\":\"" 
                                                + versionhimp 
                                                + "\",\"status\":\"error\",\"msg\":\"network_printer_unreacheable\"}"
                                            )
                                        );

                                if (debug) {
                                    Himp.log(Himp.timeStamp(true) + "Network printer unreacheable");
                                }
                            }
                        }
                    }
                }
            }
            // Every path through the loop ends here, matching the "Connection: close" header in
            // each reply.
            server.close();
        }
    }
	
	/**
	 * All output, diagnostics and usage text alike, goes to standard output.
	 */
	protected static void log(String text) {
        System.out.println(text);
    }

    /**
     * Builds a "yyyyMMdd HH:mm:ss" stamp; passing true appends "| " so it can prefix a log message
     * directly.
     */
    protected static String timeStamp(Boolean format) {
        String now;
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        if (format) {
            now = date.format(new Date()) + "| ";
        } else {
            now = date.format(new Date());
        }

        return now;
    }
    
}
