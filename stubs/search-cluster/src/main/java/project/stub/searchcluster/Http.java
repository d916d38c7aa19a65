// Stand-in HTTP/1.1 plumbing for the search-cluster stand-in (accepts request targets with or without a leading slash).
package project.stub.searchcluster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * A small HTTP/1.1 server on a loopback socket, one thread per connection, with keep-alive and
 * Content-Length or chunked request bodies. The JDK's own HttpServer refuses request targets
 * without a leading slash ("index/_search"), which the low-level search clients send when the
 * caller's endpoint has none, so the parsing is done here.
 */
final class Http implements AutoCloseable {

    /** A parsed request: method, decoded path segments, query parameters and raw body. */
    record Request(String method, List<String> path, Map<String, String> params, byte[] body) {
        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        String param(String name) {
            return params.get(name);
        }

        boolean flag(String name) {
            String v = params.get(name);
            return v != null && (v.isEmpty() || "true".equalsIgnoreCase(v));
        }

        String segment(int i) {
            return i < path.size() ? path.get(i) : null;
        }
    }

    record Response(int status, String contentType, byte[] body) {
        static Response json(int status, String json) {
            return new Response(status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "search-cluster-stub");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Function<Request, Response> handler;
    private volatile boolean closed;

    Http(int port, Function<Request, Response> handler) throws IOException {
        this.handler = handler;
        this.serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        workers.execute(this::acceptLoop);
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = serverSocket.accept();
                open.add(s);
                workers.execute(() -> serve(s));
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("search-cluster-stub: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (!closed) {
                String line = readLine(in);
                if (line == null) {
                    return;
                }
                if (line.isEmpty()) {
                    continue;
                }
                String[] parts = line.split(" ");
                // A request line with no target closes the connection without sending any response
                // in this stub, where an HTTP/1.1 server would normally answer 400 Bad Request.
                if (parts.length < 2) {
                    return;
                }
                Map<String, String> headers = new LinkedHashMap<>();
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                    }
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body = readBody(in, headers);
                String method = parts[0].toUpperCase(Locale.ROOT);
                Response response;
                try {
                    response = handler.apply(parseTarget(method, parts[1], body));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    response = Response.json(500, "{\"error\":{\"type\":\"exception\",\"reason\":"
                            + Cluster.JSON.writeValueAsString(String.valueOf(e)) + "},\"status\":500}");
                }
                boolean keepAlive = !"close".equalsIgnoreCase(headers.get("connection"))
                        && !(parts.length > 2 && "HTTP/1.0".equals(parts[2]));
                write(out, method, response, keepAlive);
                if (!keepAlive) {
                    return;
                }
            }
        } catch (SocketException e) {
            // peer went away or the server closed
        } catch (IOException e) {
            if (!closed) {
                System.err.println("search-cluster-stub: connection failed: " + e);
            }
        } finally {
            open.remove(socket);
        }
    }

    private static Request parseTarget(String method, String target, byte[] body) {
        String t = target.startsWith("/") ? target : "/" + target;
        int q = t.indexOf('?');
        String rawPath = q < 0 ? t : t.substring(0, q);
        Map<String, String> params = new LinkedHashMap<>();
        if (q >= 0) {
            for (String kv : t.substring(q + 1).split("&")) {
                if (kv.isEmpty()) {
                    continue;
                }
                int eq = kv.indexOf('=');
                params.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
            }
        }
        List<String> path = new ArrayList<>();
        for (String seg : rawPath.split("/")) {
            if (!seg.isEmpty()) {
                path.add(URLDecoder.decode(seg.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return new Request(method, path, params, body);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void write(OutputStream out, String method, Response r, boolean keepAlive) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.status()).append(' ').append(reason(r.status())).append("\r\n");
        head.append("Content-Type: ").append(r.contentType()).append("\r\n");
        head.append("Content-Length: ").append(r.body().length).append("\r\n");
        if (!keepAlive) {
            head.append("Connection: close\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(method)) {
            out.write(r.body());
        }
        out.flush();
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 201 -> "Created";
            case 400 -> "Bad Request";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 409 -> "Conflict";
            // Any status not listed here and below 500 gets the reason phrase "Status" in this
            // stub (a 401 is sent as "401 Status"), unlike the standard HTTP phrases such as
            // "Unauthorized"; 5xx codes all read "Internal Server Error".
            default -> status >= 500 ? "Internal Server Error" : "Status";
        };
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    // Chunked trailer fields are read and discarded, so they never reach the
                    // handler's Request.
                    for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                        // trailers are ignored
                    }
                    break;
                }
                buf.write(in.readNBytes(n));
                readLine(in);
            }
            return buf.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
        workers.shutdownNow();
    }
}
