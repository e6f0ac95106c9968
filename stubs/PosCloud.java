// Stand-in for the POS cloud (https://<account>.pos-cloud.example/himp/1/): hands out the tickets waiting in a folder.
// Run: java stubs/PosCloud.java <port> <folder>, then Himp with -x http://127.0.0.1:<port>/himp/1/
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

public class PosCloud {

    public static void main(String[] args) throws Exception {

        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);

        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        cloud.createContext("/", exchange -> {
            byte[] data = new byte[0];
            synchronized (folder) {
                String[] names = folder.list();
                if (names != null && names.length > 0) {
                    Arrays.sort(names);
                    File ticket = new File(folder, names[0]);
                    data = Files.readAllBytes(ticket.toPath());
                    ticket.delete();
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment;filename=" + names[0]);
                }
            }
            exchange.sendResponseHeaders(200, data.length > 0 ? data.length : -1);
            OutputStream body = exchange.getResponseBody();
            body.write(data);
            body.close();
        });
        cloud.start();

        System.out.println("PosCloud serving " + folder + " on http://127.0.0.1:" + port + "/himp/1/");
    }
}
