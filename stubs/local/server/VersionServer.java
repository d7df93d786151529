/*
 * Local replacement for the site's version server, for runs and tests on this machine. It answers
 * GET v1/pub/spaver with the version published in a file (the site's build writes it), and 404
 * while no version is published. Point VersionClient.baseUrl at url().
 */
package local.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class VersionServer implements AutoCloseable {
    private final HttpServer server;

    public VersionServer(final Path versionFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/pub/spaver", exchange -> {
            byte[] body = Files.isRegularFile(versionFile) ? Files.readAllBytes(versionFile) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
