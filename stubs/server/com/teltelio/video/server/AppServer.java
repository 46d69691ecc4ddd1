// Stand-in for the app's server, which can't be had here: one loopback HTTP server (the JDK's own)
// that answers both as an A domain and as the B domain it names, for the tests and the start.
// Every answer is computed from its own address and from the folder of web files it is given;
// JSON answers are Base64 of {"code":0,"data":...}, as AuthEncode decodes them.
package com.teltelio.video.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppServer implements Closeable {
    public static final int AD_WIDTH = 360;
    public static final int AD_HEIGHT = 640;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path webDir;
    /** The front-end version that /az/vs/v2/ announces. */
    public volatile int version = 1;
    /** When set, /az/vs/v2/ announces this in place of the zip's MD5. */
    public volatile String md5;
    /** The B domains /az/dm/b names after this server's own address. */
    public final List<String> otherBDomains = new CopyOnWriteArrayList<>();
    /** When set, the next /az/ping answers only after this many milliseconds. */
    public volatile long nextPingDelayMs;
    /** When set, /video/ answers 200 with the whole video whatever Range asks. */
    public volatile boolean ignoreRange;

    /** Serves the files under webDir, index.html among them, as the front-end zip. */
    public AppServer(File webDir) throws IOException {
        this.webDir = webDir.toPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.createContext("/az/ping", ex -> {
            long delay = nextPingDelayMs;
            nextPingDelayMs = 0;
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/az/dm/b", ex -> {
            List<String> bDomains = new ArrayList<>(otherBDomains);
            bDomains.add(0, base());
            sendData(ex, new JSONArray(bDomains));
        });
        server.createContext("/az/splash/", ex -> sendData(ex, json("image", base() + "/ad.png", "url", base() + "/ad.html")));
        server.createContext("/az/vs/v2/", ex -> {
            String md5 = this.md5 != null ? this.md5 : md5(zip());
            sendData(ex, json("version", String.valueOf(version), "md5", md5, "zipUrl", base() + "/web.zip"));
        });
        server.createContext("/az/cs/", ex -> send(ex, 200, "application/javascript",
                ("const avcs = \"" + base() + "/ad.html\";").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/web.zip", ex -> send(ex, 200, "application/zip", zip()));
        server.createContext("/ad.png", ex -> send(ex, 200, "image/png", adImage()));
        server.createContext("/ad.html", ex -> send(ex, 200, "text/html",
                "<html><head><title>Ad</title></head><body>Ad</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/video/", this::video);
        server.start();
    }

    /** This server's address, e.g. http://127.0.0.1:40123: its A and its B domain. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bytes /video/N.mp4 serves: N bytes, byte i being i modulo 251. */
    public static byte[] videoBytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i % 251);
        return bytes;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static JSONObject json(String... keysAndValues) {
        JSONObject obj = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) obj.put(keysAndValues[i], keysAndValues[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return obj;
    }

    private void sendData(HttpExchange ex, Object data) throws IOException {
        String body;
        try {
            body = new JSONObject().put("code", 0).put("data", data).toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(ex, 200, "text/plain", Base64.getEncoder().encode(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** /video/N.mp4, honouring an open-ended "Range: bytes=N-" with 206 and Content-Range unless told to ignore it. */
    private void video(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/video/".length());
        byte[] all = videoBytes(Integer.parseInt(name.replace(".mp4", "")));
        String range = ex.getRequestHeaders().getFirst("Range");
        if (ignoreRange || range == null || !range.startsWith("bytes=")) {
            send(ex, 200, "video/mp4", all);
            return;
        }
        int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
        byte[] rest = new byte[all.length - from];
        System.arraycopy(all, from, rest, 0, rest.length);
        send(ex, 206, "video/mp4", rest);
    }

    /** The web folder as a zip, the same bytes for the same files. */
    private byte[] zip() throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(webDir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                ZipEntry entry = new ZipEntry(webDir.relativize(file).toString().replace(File.separatorChar, '/'));
                entry.setTime(Files.getLastModifiedTime(file).toMillis());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] bytes) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A plain placeholder: one solid colour. */
    private static byte[] adImage() throws IOException {
        BufferedImage image = new BufferedImage(AD_WIDTH, AD_HEIGHT, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE0, 0x6A, 0x1B));
        g.fillRect(0, 0, AD_WIDTH, AD_HEIGHT);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
