/*
 * Starts GameServer on a free port, points the server.url property at it and has ServerConfig
 * rebuild its URLs. Each test then calls those URLs over HTTP to check the version answer, a
 * refused check and a stored report. Each test calls start with the version to serve, and stop
 * tears down the server, the temp report file and the property after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

import ralrarex.config.ServerConfig;

/**
 * The server stand-in (stubs/GameServer.java) reached through the URLs ServerConfig builds from
 * the server.url setting: the version check and a report.
 */
public class GameServerTest {

    private GameServer server;
    private Path reports;

    private void start(String version) throws IOException {
        reports = Files.createTempFile("reports", ".txt");
        // Port 0 is passed and the URL is built from getPort, so the tests do not depend on a
        // fixed port.
        server = new GameServer(0, version, reports);
        server.start();
        System.setProperty("server.url", "http://localhost:" + server.getPort() + "/");
        // initUrls runs after the property is set, so the ServerConfig URLs used below point at
        // this server.
        ServerConfig.initUrls();
    }

    @After
    public void stop() throws IOException {
        server.stop();
        Files.delete(reports);
        // Cleared so the property does not carry over into other tests in the same JVM.
        System.clearProperty("server.url");
    }

    /** Calls url (posting body when there is one); returns the answer's code and text. */
    private static String[] call(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream on an error status, so any code but 200 is
        // read from the error stream.
        try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
            return new String[] { "" + code, new String(in.readAllBytes(), StandardCharsets.UTF_8) };
        }
    }

    @Test
    public void versionCheckAnswersTheSetVersion() throws IOException {
        start("101");
        String[] answer = call(ServerConfig.registerUrl + "&id=-1&v=0", null);
        assertEquals("200", answer[0]);
        // The version is expected on the second line of the answer.
        assertEquals("101", answer[1].split("\n")[1]);
        assertEquals("200", call(ServerConfig.rankingUrl, null)[0]);
    }

    @Test
    public void refusedCheckIsAnError() throws IOException {
        start(GameServer.REFUSE);
        // With REFUSE as the version, the check is expected to answer status 500.
        assertEquals("500", call(ServerConfig.registerUrl + "&id=-1&v=0", null)[0]);
    }

    @Test
    public void reportIsKept() throws IOException {
        start("100");
        assertEquals("200", call(ServerConfig.saveUrl, "ERR[java.io.IOException: x]")[0]);
        // The posted body is expected in the reports file, followed by a line break.
        assertTrue(Files.readString(reports).contains("ERR[java.io.IOException: x]\n"));
    }
}
