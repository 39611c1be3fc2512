package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The listening socket in front of the JDK HttpServer. It exists for one reason: the app builds
 * query strings without encoding them, and its search dates hold a raw space
 * ("criteria[2][value]=2024-01-01 10:00:00"). The JDK's HttpURLConnection sends such a request
 * line as it is, and the JDK HttpServer then silently cuts the target at that space (everything
 * after it, sort and range included, is lost). Android's HttpURLConnection encodes the space, so
 * only JVM clients are affected. This front percent-encodes the characters a request target may
 * not hold (space, control and non-ASCII bytes, {@code " < > \ ^ ` { | }}, a '%' that starts no
 * escape), asks for "Connection: close", and then pipes the bytes both ways unchanged.
 */
final class Front implements Closeable {
    private final ServerSocket server;
    private final int backendPort;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-front");
        t.setDaemon(true);
        return t;
    });

    Front(InetAddress address, int port, int backendPort) throws IOException {
        this.server = new ServerSocket(port, 50, address);
        this.backendPort = backendPort;
        pool.execute(this::acceptLoop);
    }

    int port() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                if (!server.isClosed()) StubServer.log("front accept failed: " + e);
            }
        }
    }

    private void serve(Socket client) {
        try (client; Socket backend = new Socket(InetAddress.getLoopbackAddress(), backendPort)) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            byte[] head = readHead(in);
            if (head == null) return;
            OutputStream toBackend = backend.getOutputStream();
            toBackend.write(rewriteHead(new String(head, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
            toBackend.flush();
            pool.execute(() -> {
                try {
                    in.transferTo(toBackend);
                } catch (IOException ignored) {
                    // the exchange ended
                }
            });
            backend.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // client or backend went away
        }
    }

    /** The request line and headers, up to and including the empty line; null at end of stream. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c, newlines = 0;
        while ((c = in.read()) >= 0) {
            out.write(c);
            if (c == '\n') {
                if (++newlines == 2) return out.toByteArray();
            } else if (c != '\r') {
                newlines = 0;
            }
            if (out.size() > 1 << 20) throw new IOException("request head too large");
        }
        return out.size() == 0 ? null : out.toByteArray();
    }

    static String rewriteHead(String head) {
        String[] lines = head.split("\r?\n", -1);
        StringBuilder sb = new StringBuilder(fixRequestLine(lines[0])).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String l = lines[i];
            if (l.isEmpty()) continue;
            String name = l.contains(":") ? l.substring(0, l.indexOf(':')).trim() : "";
            if (name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Keep-Alive") || name.equalsIgnoreCase("Proxy-Connection")) continue;
            sb.append(l).append("\r\n");
        }
        return sb.append("Connection: close\r\n\r\n").toString();
    }

    /** "GET /a?x=1 2 HTTP/1.1" gives "GET /a?x=1%202 HTTP/1.1"; lines without an HTTP version stay as they are. */
    static String fixRequestLine(String line) {
        int first = line.indexOf(' '), last = line.lastIndexOf(' ');
        if (first < 0 || last <= first || !line.substring(last + 1).startsWith("HTTP/")) return line;
        String target = line.substring(first + 1, last);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i); // one char per byte (ISO-8859-1)
            boolean escape = c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0
                || (c == '%' && !(i + 2 < target.length() && Character.digit(target.charAt(i + 1), 16) >= 0 && Character.digit(target.charAt(i + 2), 16) >= 0));
            if (escape) sb.append('%').append(String.format("%02X", (int) c));
            else sb.append(c);
        }
        return line.substring(0, first) + " " + sb + " " + line.substring(last + 1);
    }

    @Override
    public void close() throws IOException {
        server.close();
        pool.shutdownNow();
    }
}
