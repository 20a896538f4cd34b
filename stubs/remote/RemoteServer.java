package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the remote-management server, which commands the devices and is not part of this
 * project. It listens on 127.0.0.1 only and answers the app's form posts by their "fun":
 * register-device gives a new uid for the key it was started with (any other key: 400);
 * get-routes gives the lines of its data file (setting rows and route rows) with a Route-Modified
 * header; ticket-stats and location record the posted fields. An unknown uid gets 401.
 *
 * Run: java stubs/remote/RemoteServer.java PORT KEY DATA_FILE
 */
public class RemoteServer {
    private final HttpServer server;
    private final String key;
    private final File dataFile;
    private final Set<String> uids = ConcurrentHashMap.newKeySet();
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());

    public RemoteServer(int port, String key, File dataFile) throws IOException {
        this.key = key;
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/server";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String fun = form.getOrDefault("fun", "");
        int code = 200;
        String body = "OK";
        if (fun.equals("register-device")) {
            if (key.equals(form.get("key"))) {
                body = UUID.randomUUID().toString();
                uids.add(body);
            } else {
                code = 400;
            }
        } else if (!uids.contains(form.getOrDefault("uid", ""))) {
            code = 401;
        } else if (fun.equals("get-routes")) {
            body = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Route-Modified", Long.toString(dataFile.lastModified()));
        } else if (fun.equals("ticket-stats") || fun.equals("location")) {
            received.add(form);
            System.out.println("received " + form);
        } else {
            code = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        RemoteServer server = new RemoteServer(Integer.parseInt(args[0]), args[1], new File(args[2]));
        System.out.println("Remote-management stand-in at " + server.getUrl());
    }
}
