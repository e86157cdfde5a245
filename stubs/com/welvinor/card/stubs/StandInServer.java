/*
 * Stand-in for the AB-test center's server and the statistics server, on this machine's
 * loopback. GET /abtest?sid=N answers the whole body stored in the folder's N.json, or
 * {"status":400} where there is none; POST /statistics takes an upload. Every request is
 * printed and appended to requests.log in the folder.
 * By hand: java -cp target/classes com.welvinor.card.stubs.StandInServer PORT FOLDER
 */
package com.welvinor.card.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    private final HttpServer server;
    private final File folder;
    private final List<String> received = new CopyOnWriteArrayList<>();

    public StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of a path on this server, such as "/abtest". */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Each request received: method, path with query, and body. */
    public List<String> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
        received.add(line);
        System.out.println("stand-in server received: " + line);
        Files.writeString(new File(folder, "requests.log").toPath(), line + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        String answer = "{\"status\":200}";
        if (exchange.getRequestURI().getPath().equals("/abtest")) {
            String sid = "";
            for (String param : exchange.getRequestURI().getQuery().split("&")) {
                if (param.startsWith("sid=")) {
                    sid = param.substring(4);
                }
            }
            File config = new File(folder, sid + ".json");
            answer = config.isFile() ? Files.readString(config.toPath()) : "{\"status\":400}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in server at " + server.url("/") + " serving " + args[1]);
    }
}
