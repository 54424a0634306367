// Plain stand-in for the upload API and the file host, which cannot be had here: a JDK
// HttpServer on 127.0.0.1 and a free port. A multipart POST to /upload with a non-empty token
// field stores the file and answers {"url": ...}; without a token it answers 401. A GET of
// /files/NAME serves a stored file, or 404; the GETs of each NAME are counted, and hold() keeps
// them waiting until release().
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class UploadServer {
    private final HttpServer server;
    private final Path dir;
    private final Map<String, Integer> gets = new ConcurrentHashMap<>();
    private volatile CountDownLatch gate = new CountDownLatch(0);

    public UploadServer() throws IOException {
        dir = Files.createTempDirectory("upload-server");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/files/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String uploadUrl() {
        return baseUrl() + "/upload";
    }

    /** Hosts the bytes under NAME and gives their URL. */
    public String put(String name, byte[] content) throws IOException {
        Files.write(dir.resolve(name), content);
        return baseUrl() + "/files/" + name;
    }

    /** The bytes stored under NAME, or null. */
    public byte[] get(String name) throws IOException {
        Path file = dir.resolve(name);
        return Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    /** How many GETs of /files/NAME arrived. */
    public int gets(String name) {
        return gets.getOrDefault(name, 0);
    }

    /** GETs of /files/ wait from now until release(). */
    public void hold() {
        gate = new CountDownLatch(1);
    }

    public void release() {
        gate.countDown();
    }

    /** Stops the server and deletes what it stored. */
    public void stop() throws IOException {
        release();
        server.stop(0);
        try (Stream<Path> files = Files.list(dir)) {
            files.forEach(file -> file.toFile().delete());
        }
        Files.delete(dir);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, byte[]> parts = new HashMap<>();
        String fileName = null;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            int fileAt = part.indexOf("filename=\"");
            if (fileAt >= 0 && fileAt < headerEnd) {
                fileName = part.substring(fileAt + 10, part.indexOf('"', fileAt + 10));
            }
            parts.put(name, part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        byte[] token = parts.get("token");
        if (token == null || token.length == 0 || "null".equals(new String(token, StandardCharsets.UTF_8)) || fileName == null) {
            answer(exchange, 401, "{\"msg\":\"refused\"}");
            return;
        }
        String stored = System.nanoTime() + "_" + fileName;
        Files.write(dir.resolve(stored), parts.get("file"));
        answer(exchange, 200, "{\"url\":\"" + baseUrl() + "/files/" + stored + "\"}");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        gets.merge(name, 1, Integer::sum);
        try {
            gate.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        Path file = dir.resolve(name);
        if (!Files.isRegularFile(file)) {
            answer(exchange, 404, "not found");
            return;
        }
        byte[] content = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
