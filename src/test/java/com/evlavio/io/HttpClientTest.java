/*
 * Drives HttpClient against a local JDK HttpServer and against BackendStub, with a listener that
 * stores each outcome in ok or failed for await to poll. Covers the error texts for non-JSON
 * answers by status, cancellation once the operation timeout passes, a read timeout that lets a
 * second request succeed, and the multipart layout built from byte arrays, file Uris, nested maps
 * and plain values.
 */
package com.evlavio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.evlavio.AppTest;
import com.evlavio.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

public class HttpClientTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Counted down in timeoutCancelsTheRequest and again in stopServer, so no /hang handler stays
     * blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    private String ok;
    private String failed;

    /**
     * The listener only stores results: ok takes a success's body and failed the error text, each
     * overwriting the previous one.
     */
    private final HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
        @Override
        public boolean shouldAbort() {
            return false;
        }

        @Override
        public void requestDidStart() {
        }

        @Override
        public void requestDidFinishOK(String data) {
            ok = data;
        }

        @Override
        public void requestDidFailed(String error) {
            failed = error;
        }
    });

    /** Answers /NNN with that status, /echo with the request's type and body, /hang once released */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Example: path 401 answers status 401; echo, hang and any other non-numeric path
            // answer 200.
            int status = path.matches("\\d+") ? Integer.parseInt(path) : 200;
            try {
                if (path.equals("hang")) {
                    release.await();
                }
                // Every path except echo answers the text not json, which the error-mapping tests
                // rely on.
                body = path.equals("echo") ? new JSONObject().put("type", exchange.getRequestHeaders().getFirst("Content-Type")).put("body", body).toString() : "not json";
            } catch (Exception e) {
                // The handler may throw only IOException, so JSONException and
                // InterruptedException are wrapped.
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(status, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Both results are reset first so await sees this request's outcome; a JSON success yields its
     * mensaje field, a failure its error text.
     */
    private String error(String path) throws Exception {
        ok = null;
        failed = null;
        client.doRestRequest("GET", url + path, null, null);
        await(() -> ok != null || failed != null);
        return ok != null ? new JSONObject(ok).getString("mensaje") : failed;
    }

    @Test
    public void promotionImagesComeFromTheBackend() throws Exception {
        client.promotionImages("2");

        await(() -> ok != null);
        assertEquals("http://backend.example:8000/files/picture.png", new JSONObject(ok).getJSONArray("images").getString(0));
    }

    @Test
    public void answersThatAreNotJsonBecomeErrors() throws Exception {
        assertEquals("error inesperado", error("200"));
        assertEquals("Sesión caducada", error("401"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.operation_error), error("500"));
    }

    @Test
    public void timeoutCancelsTheRequest() throws Exception {
        // Advancing the main looper by the whole timeout fires HttpClient's timeout before the
        // server answers; releasing the hang afterwards checks that the late answer never lands in
        // ok.
        client.doRestRequest("GET", url + "hang", null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HttpClient.WS_OPERATION_TIMEOUT));
        release.countDown();

        await(() -> failed != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.operation_error), failed);
        assertEquals(null, ok);
    }

    @Test
    public void unansweredRequestTimesOutAndFreesTheQueue() throws Exception {
        // The timeout is a mutable static, so it is shortened here and restored in finally to keep
        // other tests on the normal value.
        int timeout = HttpClient.WS_OPERATION_TIMEOUT;
        HttpClient.WS_OPERATION_TIMEOUT = 500;
        // Nobody accepts on this socket: the OS queues the connection in its backlog of 1, but no
        // answer is ever written.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.doRestRequest("GET", "http://localhost:" + silent.getLocalPort() + "/", null, null);
            // Issued while the first request is pending; the test expects it to succeed once the
            // first has timed out.
            client.promotionImages("2");

            // The main looper's clock stands still, so only the read timeout can end the first request
            for (int i = 0; i < 250 && ok == null; i++) {
                // 250 rounds of 20 ms give about five seconds of wall time for the 500 ms read
                // timeout and the second request; idle delivers the callbacks that set ok and
                // failed.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.operation_error), failed);
            assertTrue(ok != null);
        } finally {
            HttpClient.WS_OPERATION_TIMEOUT = timeout;
        }
    }

    @Test
    public void multipartBodyHoldsFilesAndFields() throws Exception {
        // A real temporary file makes Uri.fromFile give a file Uri whose last segment is
        // photo.jpg.
        File photo = folder.newFile("photo.jpg");
        Files.write(photo.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> named = new HashMap<>();
        named.put("file", Uri.fromFile(photo));
        Map<String, Object> raw = new HashMap<>();
        raw.put("file", "pdf bytes".getBytes(StandardCharsets.UTF_8));
        raw.put("fileName", "plan.pdf");
        Map<String, Object> files = new LinkedHashMap<>();
        files.put("bytes", "raw bytes".getBytes(StandardCharsets.UTF_8));
        files.put("uri", Uri.fromFile(photo));
        files.put("named", named);
        files.put("raw", raw);
        files.put("agency", 7);

        client.doRestRequest("POST", url + "echo", null, null, null, files);

        await(() -> ok != null);
        JSONObject echo = new JSONObject(ok);
        // The echo handler returns the request's Content-Type, from which the boundary is cut so
        // each part can be matched exactly.
        String boundary = echo.getString("type").replace("multipart/form-data; boundary=", "");
        String body = echo.getString("body");
        // Expected shapes: a byte array or a file Uri takes its map key as file name, a nested map
        // takes fileName when given and otherwise the Uri's file name, and the integer 7 becomes a
        // plain field without filename or content type.
        for (String part : new String[]{
                "name=\"bytes\"; filename=\"bytes\"\r\nContent-Type: application/octet-stream\r\n\r\nraw bytes\r\n",
                "name=\"uri\"; filename=\"uri\"\r\nContent-Type: application/octet-stream\r\n\r\njpeg bytes\r\n",
                "name=\"named\"; filename=\"photo.jpg\"\r\nContent-Type: application/octet-stream\r\n\r\njpeg bytes\r\n",
                "name=\"raw\"; filename=\"plan.pdf\"\r\nContent-Type: application/octet-stream\r\n\r\npdf bytes\r\n",
                "name=\"agency\"\r\n\r\n7\r\n"}) {
            assertTrue(part, body.contains("--" + boundary + "\r\nContent-Disposition: form-data; " + part));
        }
        assertTrue(body.endsWith("--" + boundary + "--\r\n"));
    }
}
