// Stand-in for the portal service of the back end, which is another server and can't be had here.
// It answers the one call the module makes of it, PortalFeignService's GET /portal/todo/topicKeys,
// with the JSON list of the todo topic keys in FILE (one key a line, blank lines skipped), read
// anew at each request. JDK only, on 127.0.0.1:
//     java stubs/PortalStub.java PORT FILE

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

public class PortalStub {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/PortalStub.java PORT FILE");
            System.exit(2);
        }
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/portal/todo/topicKeys", exchange -> {
            byte[] body = Files.readAllLines(file).stream()
                    .map(String::trim)
                    .filter(key -> !key.isEmpty())
                    .map(key -> "\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                    .collect(Collectors.joining(",", "[", "]"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("portal stand-in on http://127.0.0.1:" + args[0] + ", todo topic keys from " + file);
    }
}
