// Stand-in for SP-Data, the HR system, which is not on this machine: GET /mitarbeiter on port 8091
// answers with the XML file named on the command line, read afresh on each request.
// Run: java stubs/SpDataStub.java stubs/spdata.xml

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SpDataStub {

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8091), 0);
        server.createContext("/mitarbeiter", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            System.out.println(exchange.getRequestMethod() + " /mitarbeiter -> 200, " + file);
        });
        server.start();
        System.out.println("SP-Data stand-in on http://localhost:8091/mitarbeiter serving " + file);
    }
}
