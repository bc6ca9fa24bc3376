// Stand-in for a router's web interface, written for this app (no router can be had here): a small
// HTTP server on 127.0.0.1 only that asks for HTTP Basic auth (user and password given at its start)
// and serves at "/" a status page with a table, one row per network interface of this machine: its
// name, its MAC and its received and sent byte counters, read afresh from /proc/net/dev (so Linux)
// on every request. AddDevice and the Devices screen reach it through the Settings gateway
// (127.0.0.1:PORT), user name and password. Run it with:
//   mvn -q compile && java -cp target/classes routerpage.RouterPage PORT USER PASSWORD
// The app's row finders read a cell holding "eth" as "ethN'" and rename it LAN(N+1), so an ethN
// interface is written as routers do, by a script call lan('ethN') whose output is "LAN(N+1)", and
// any other "eth" in a name is broken by an empty <wbr> so that no cell's markup holds it.
package routerpage;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public final class RouterPage {
    private RouterPage() {
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port; see getAddress()). */
    public static HttpServer start(int port, final String user, final String password) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", RouterPage::handle).setAuthenticator(new BasicAuthenticator("Router") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && password.equals(p);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        if (!exchange.getRequestURI().getPath().equals("/")) {
            status = 404;
            body = "<html><body>Not found</body></html>";
        } else {
            try {
                body = page();
            } catch (IOException e) {
                status = 500;
                body = "<html><body>Cannot read /proc/net/dev: " + escape(String.valueOf(e.getMessage())) + "</body></html>";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The status page, built from this machine's counters at the moment of the request. */
    static String page() throws IOException {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><title>Router status</title>\n")
                .append("<script>function lan(n){return 'LAN'+(parseInt(n.substring(3),10)+1);}</script>\n")
                .append("</head><body>\n<h1>Interfaces</h1>\n<table border=\"1\">\n")
                .append("<tr><th>Interface</th><th>MAC</th><th>Received (bytes)</th><th>Sent (bytes)</th></tr>\n");
        List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
        // Two heading lines, then "name: rx_bytes rx_packets ... (8 receive fields) tx_bytes ...".
        for (String line : lines.subList(2, lines.size())) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon).trim();
            String[] fields = line.substring(colon + 1).trim().split("\\s+");
            html.append("<tr><td>").append(nameCell(name)).append("</td><td>").append(mac(name))
                    .append("</td><td>").append(Long.parseLong(fields[0]))
                    .append("</td><td>").append(Long.parseLong(fields[8])).append("</td></tr>\n");
        }
        return html.append("</table>\n</body></html>\n").toString();
    }

    private static String nameCell(String name) {
        if (name.matches("eth[0-9]+"))
            return "<script>document.write(lan('" + name + "'))</script>";
        return escape(name).replace("eth", "e<wbr>th");
    }

    private static String mac(String name) {
        Path address = Paths.get("/sys/class/net", name, "address");
        try {
            return escape(new String(Files.readAllBytes(address), StandardCharsets.US_ASCII).trim());
        } catch (IOException e) {
            return "-";
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java -cp target/classes routerpage.RouterPage PORT USER PASSWORD");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Router page stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ (user " + args[1] + "); set Settings' gateway to 127.0.0.1:" + server.getAddress().getPort());
    }
}
