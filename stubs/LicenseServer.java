// A stand-in for the vendor's licence server: it refuses every key (every request gets 403).
// Run: java stubs/LicenseServer.java <port>   (listens on 127.0.0.1)

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in refusing every key on port " + port);
    }
}
