/*
 * Stand-in for the HTTP server that receives quarivia's uploads, for trying the program on this
 * machine: java stubs/UploadServer.java PORT DIR
 * For each POST it saves the bytes of the multipart part that has a filename as DIR/filename, prints
 * the request path, the X- headers and the size, and answers 200; a body with no such part gets 400.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class UploadServer {

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            int name = text.indexOf("filename=\"");
            int start = text.indexOf("\r\n\r\n", name) + 4;
            int end = text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
            int code = 400;
            if (exchange.getRequestMethod().equals("POST") && type.contains("boundary=") && name >= 0 && start > 3 && end >= 0) {
                String fileName = Path.of(text.substring(name + 10, text.indexOf('"', name + 10))).getFileName().toString();
                Files.write(dir.resolve(fileName), Arrays.copyOfRange(body, start, end));
                System.out.println(exchange.getRequestURI().getPath());
                exchange.getRequestHeaders().forEach((key, values) -> {
                    if (key.startsWith("X-")) {
                        System.out.println("  " + key + ": " + String.join(", ", values));
                    }
                });
                System.out.println("  saved " + dir.resolve(fileName) + ", " + (end - start) + " bytes");
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.out.println("UploadServer on 127.0.0.1:" + args[0] + ", saving to " + dir);
    }
}
