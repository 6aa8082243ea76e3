package stubs.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * The local http server of the caching stand-ins, on 127.0.0.1 and a free port: a GET of a path is answered from the CachedSource the resolver gives for it, with a Range if asked
 * for; bytes not cached yet are fetched from the source as they are read. An unknown path, or a
 * source that gives nothing, is answered 404.
 */
public final class CacheProxy {
    private final HttpServer server;

    public CacheProxy(final Function<String, CachedSource> resolver) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, resolver.apply(exchange.getRequestURI().getPath()));
            } catch (IOException ignored) {
                // the player closed the connection
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cache-proxy");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, CachedSource source) throws IOException {
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        byte[] buf = new byte[16 * 1024];
        int n = source == null ? -1 : source.read(from, buf);
        if (n < 0) {
            exchange.sendResponseHeaders(source != null && source.total() > 0 ? 416 : 404, -1);
            return;
        }
        long total = source.total();
        if (range != null && total > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, total > 0 ? total - from : 0);
        OutputStream out = exchange.getResponseBody();
        long pos = from;
        while (n > 0) {
            out.write(buf, 0, n);
            pos += n;
            n = source.read(pos, buf);
        }
        out.flush();
    }
}
