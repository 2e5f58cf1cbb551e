/*
 * Exercises HttpUploader and Core's helpers against a local HttpServer that records the path,
 * headers and body of each request and answers with the status field. Each test sets fields on its
 * own Core, runs an uploader thread to its end, then checks what the server saw, which files
 * remain, the pending list and the VREC lines captured from stdout. The start-up test instead runs
 * Core.main in a child JVM whose working directory holds a settings file, so Settings.load and
 * save act on that file.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpUploaderTest {

    @TempDir
    Path dir;
    HttpServer server;
    /**
     * The status the handler answers with; 0 or below makes it close the exchange without response
     * headers, which the failure test uses as no answer.
     */
    int status = 200;
    String path;
    /**
     * Every request path in arrival order; copy-on-write because the server's thread appends while
     * the test thread reads.
     */
    List<String> paths = new CopyOnWriteArrayList<>();
    Headers headers;
    String body;
    /**
     * Building a Core sets the static Core.core, so each test instance's Core is the one
     * Core.instance() returns.
     */
    Core core = new Core();
    /**
     * Collects what Core.event prints once start has redirected System.out here.
     */
    ByteArrayOutputStream events = new ByteArrayOutputStream();
    PrintStream stdout = System.out;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            paths.add(path);
            headers = exchange.getRequestHeaders();
            // ISO-8859-1 maps each byte to one char, so body.length() is the byte count that the
            // Content-Length check compares against.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            if (status > 0) {
                exchange.sendResponseHeaders(status, -1);
            }
            exchange.close();
        });
        server.start();
        System.setOut(new PrintStream(events, true));
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.setOut(stdout);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String file(String name) throws Exception {
        // Each file holds the ten bytes "RIFF audio", the text the body assertions look for.
        return Files.writeString(dir.resolve(name), "RIFF audio").toString();
    }

    void run(HttpUploader upload) throws Exception {
        upload.start();
        // A bounded join, so a hung upload fails the assertion below instead of blocking the run.
        upload.join(60000);
        assertFalse(upload.isAlive());
    }

    @Test
    void defaultUrlGetsTheFileWithTokensFilledAndTheFileIsRemoved() throws Exception {
        core.uploadUrl = url("/up/DATE/FILENAME");
        String wav = file("rec.wav");
        // rec.mp3 shares the base name of rec.wav; after a good upload with delete mode 2 both are
        // expected to be gone.
        String mp3 = file("rec.mp3");
        run(new HttpUploader(wav, "rec.wav", core, 2, false));

        assertEquals("/up/" + Core.date() + "/rec.wav", path);
        assertEquals("rec.wav", headers.getFirst("X-filename"));
        String boundary = headers.getFirst("Content-Type").split("boundary=")[1];
        assertTrue(body.contains("name=\"param\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nfilename\r\n"), body);
        assertTrue(body.contains("name=\"file\"; filename=\"rec.wav\"\r\nContent-Type: audio/x-wav\r\n"), body);
        assertTrue(body.endsWith("\r\n\r\nRIFF audio\r\n--" + boundary + "--\r\n"), body);
        assertFalse(new java.io.File(wav).exists());
        assertFalse(new java.io.File(mp3).exists());
        assertTrue(events.toString().contains("VREC,-1,3,3,"), events.toString());
    }

    @Test
    void callDataFillsUrlNameAndHeaders() throws Exception {
        core.uploadUrl = url("/SERVER/CALLID/USER/CALLER/CALLED/FILENAME");
        // Sets the setting named by the digits that X(5343) returns; the test expects that value
        // in the SERVER token and the X-server header.
        core.settings.setProperty(core.X(5343), "pbx1");
        // Call id, user, caller and called each fill their token in both the URL and the name, so
        // CALLID-USER-CALLER-CALLED.wav becomes c7-ann-1001-1002.wav.
        run(new HttpUploader(file("rec.wav"), "CALLID-USER-CALLER-CALLED.wav", core, 0, "c7", "ann", "1001", "1002"));

        assertEquals("/pbx1/c7/ann/1001/1002/c7-ann-1001-1002.wav", path);
        assertEquals("c7-ann-1001-1002.wav", headers.getFirst("X-filename"));
        assertEquals("c7", headers.getFirst("X-callid"));
        assertEquals("ann", headers.getFirst("X-user"));
        assertEquals("1001", headers.getFirst("X-caller"));
        assertEquals("1002", headers.getFirst("X-called"));
        assertEquals("pbx1", headers.getFirst("X-server"));
    }

    @Test
    void targetUrlGetsTheFileAndKeepsIt() throws Exception {
        core.uploadUrl = url("/default");
        core.deleteMode = 2;
        String wav = file("rec.wav");
        run(new HttpUploader(url("/target"), wav, "rec.wav", core));

        assertEquals("/target", path);
        assertTrue(body.contains("RIFF audio"));
        assertTrue(new java.io.File(wav).exists());

        // Mode 2 is expected to send a Content-Length equal to the body size and mode 4 chunked
        // encoding; both keep the file bytes before CRLF and the boundary.
        core.httpUploadMode = 2;
        run(new HttpUploader(url("/target"), wav, "rec.wav", core));
        assertEquals(String.valueOf(body.length()), headers.getFirst("Content-Length"));
        assertTrue(body.contains("RIFF audio\r\n--"), body);
        core.httpUploadMode = 4;
        run(new HttpUploader(url("/target"), wav, "rec.wav", core));
        assertEquals("chunked", headers.getFirst("Transfer-Encoding"));
        assertTrue(body.contains("RIFF audio\r\n--"), body);
    }

    @Test
    void failedUploadStaysPendingUntilAGoodOne() throws Exception {
        core.uploadUrl = url("/up");
        core.retryFailed = 1;
        status = 500;
        String wav = file("rec.wav");
        // With retryFailed 1, a 500 answer should append the name and the path, each followed by a
        // comma, to pendingUploads, set the save stamp and keep the file.
        run(new HttpUploader(wav, "calls/COUNTER.wav", core, 2, false));

        assertEquals("calls/COUNTER.wav," + wav + ",", core.pendingUploads);
        assertTrue(core.settings.asynccfgsave > 0);
        assertTrue(new java.io.File(wav).exists());
        assertTrue(events.toString().contains("VREC,-1,4,"), events.toString());

        status = -1; // no answer
        events.reset();
        run(new HttpUploader(wav, "calls/COUNTER.wav", core, 2, false));
        assertTrue(core.pendingUploads.contains("calls/COUNTER.wav," + wav + ","), core.pendingUploads);
        assertTrue(new java.io.File(wav).exists());
        assertTrue(events.toString().startsWith("VREC,-1,4,"), events.toString());

        // A good answer is expected to empty the pending list and delete the file.
        status = 200;
        run(new HttpUploader(wav, "calls/COUNTER.wav", core, 2, false));
        assertEquals("", core.pendingUploads);
        assertFalse(new java.io.File(wav).exists());
    }

    @Test
    void unreachableUrlEndsWithAnErrorEvent() throws Exception {
        int port;
        // Binding and then closing a socket gives a loopback port with no listener, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        run(new HttpUploader("http://127.0.0.1:" + port + "/up/rec.wav", file("rec.wav"), "rec.wav", core));

        assertTrue(events.toString().startsWith("VREC,-1,4,3,"), events.toString());
    }

    @Test
    void startRetriesThePendingPairUploadsTheFileAndSavesAnEmptyList() throws Exception {
        String old = file("old.wav");
        // zm holds one name,path pair; main splits it on commas, passes pending[i+1] as the file
        // and pending[i] as the name, and drops the trailing empty field.
        Files.writeString(dir.resolve("quarivia.properties"), "uY=" + url("/up/FILENAME") + "\nm1=1\nzm=old.wav," + old + ",\n");
        Path out = dir.resolve("out.txt");
        // Running in dir makes Settings.FILE resolve to the file just written; the merged output
        // in out.txt serves only as the failure message.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "quarivia.Core", file("rec.wav"))
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));

        // The order shows main retrying the pending pair before uploading the new file.
        assertEquals(List.of("/up/old.wav", "/up/rec.wav"), paths, Files.readString(out));
        Properties saved = new Properties();
        try (var in = Files.newInputStream(dir.resolve("quarivia.properties"))) {
            saved.load(in);
        }
        assertEquals("", saved.getProperty("zm"));
    }

    @Test
    void corePathAndTextRules() {
        assertEquals("rec.wav", core.shortName("C:\\calls/rec.wav"));
        assertEquals("calls", core.lastPathPart("/var/calls/"));
        // The dot in calls.d lies before the short name: for /var/calls.d/rec, dot 10 is at most
        // 16 − 3 = 13, so .mp3 is appended instead of cutting at that dot.
        assertEquals("/var/calls.d/rec.mp3", core.withExtension("/var/calls.d/rec.wav", "mp3"));
        assertEquals("/var/calls.d/rec.mp3", core.withExtension("/var/calls.d/rec", "mp3"));
        assertEquals("a_b|c", core.replace("a|b|c", "|", "_", false));
        // Only the text before the first ? is kept, even when a second ? follows.
        assertEquals("http://h/up", core.before("http://h/up?a=1?b", "?", true));
        assertEquals("a;b c", core.eventField("a,b\nc"));
        assertEquals("", core.eventField(null));
    }
}
