/*
 * Local replacement for the document conversion server, for runs and tests on this machine. It
 * serves the files of one folder, in name order, as a document's pages: a POST to any path
 * answers the page list (status, total, connectLocation, one resource per page), and
 * GET page?fileName=NAME answers the page with its Content-Type and, for images it can read,
 * Image-Size "width,height". An unknown page answers a text/xml status with its msg.
 */
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class ConvertServer implements AutoCloseable {
    private final HttpServer server;
    private final File folder;

    public ConvertServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        if ("POST".equals(exchange.getRequestMethod())) {
            String[] names = folder.list((dir, name) -> new File(dir, name).isFile());
            Arrays.sort(names);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>0</status>");
            xml.append("<total>").append(names.length).append("</total>");
            xml.append("<connectLocation>").append(escape(url() + "page?fileName=")).append("</connectLocation>");
            for (String name : names) xml.append("<resource>").append(escape(name)).append("</resource>");
            send(exchange, "text/xml; charset=utf-8", xml.append("</response>").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String name = query != null && query.startsWith("fileName=") ? URLDecoder.decode(query.substring(9), "UTF-8") : "";
        File page = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !page.isFile()) {
            send(exchange, "text/xml; charset=utf-8", ("<response><status msg=\"" + escape("no page " + name) + "\">404</status></response>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(page.toPath());
        BufferedImage image = ImageIO.read(page);
        if (image != null) exchange.getResponseHeaders().set("Image-Size", image.getWidth() + "," + image.getHeight());
        send(exchange, type != null && type.startsWith("image/") ? type : "application/octet-stream", Files.readAllBytes(page.toPath()));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
