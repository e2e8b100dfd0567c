/*
 * A stand-in for the game's server, to run the game on this machine (the real server is not to be
 * had). It is not part of the game. It answers the version check (regist.php with id=-1) with "OK"
 * and the version it is set to serve on the second line, keeps each report the game posts to
 * save.php (printed and appended to a file), and answers every other address with a plain 200.
 *
 *   java stubs/GameServer.java [port [version [reports file]]]
 *
 * port: 8080 by default, 0 for any free one. version: 100 by default; above 100 the game offers an
 * upgrade; "refuse" answers the check with HTTP 500. reports file: target/server-reports.txt by
 * default. It listens on the loopback address only. Tests use it in-process (stubs/ is a test
 * source root): new GameServer(0, "100", file).start(), getPort(), stop().
 */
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
import java.nio.file.StandardOpenOption;

public final class GameServer {

    /** The version answer that makes the check fail with HTTP 500. */
    public static final String REFUSE = "refuse";

    private final HttpServer server;
    private final String version;
    private final Path reports;

    public GameServer(int port, String version, Path reports) throws IOException {
        this.version = version;
        this.reports = reports;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String version = args.length > 1 ? args[1] : "100";
        Path reports = Paths.get(args.length > 2 ? args[2] : "target/server-reports.txt");
        GameServer server = new GameServer(port, version, reports);
        server.start();
        System.out.println("GameServer: http://localhost:" + server.getPort() + " version " + version
                + ", reports to " + reports.toAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
            byte[] body = exchange.getRequestBody().readAllBytes();
            int code = 200;
            String answer = "OK\n";
            if (path.endsWith("/regist.php") && query.contains("&id=-1&")) {
                if (REFUSE.equals(version)) {
                    code = 500;
                    answer = "refused\n";
                } else {
                    answer = "OK\n" + version + "\n";
                }
            } else if (path.endsWith("/save.php") && body.length > 0) {
                keep(new String(body, StandardCharsets.UTF_8));
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    /** Prints a report and appends it to the reports file, one report a line. */
    private synchronized void keep(String report) throws IOException {
        System.out.println("report: " + report);
        Path dir = reports.toAbsolutePath().getParent();
        if (dir != null) {
            Files.createDirectories(dir);
        }
        Files.write(reports, (report + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
