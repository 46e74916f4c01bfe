// Stand-in for the ad SDK's ad server (ad.adserver.example, ads.example, static.adserver.example),
// which can't be had here: the JDK's HTTP server on 127.0.0.1. The SDK's URLs stay as they are;
// useAsProxy() points the JVM's http.proxyHost/http.proxyPort at this server. It answers each kind
// of request the SDK makes from that request, and records every request it got.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public class StandInAdServer {
    /** Every request URI, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The status of the next answers: anything but 200 answers with no body. */
    public volatile int status = 200;
    /** The native creative's headline. */
    public volatile String nativeHeadline = "Sleep sounds";

    private final HttpServer server;

    public StandInAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.toString());
        String path = uri.getPath();
        String ii = param(uri, "ii");
        String type = "text/html";
        byte[] body;
        if (path.startsWith("/adRequestBannerAdApp")) {
            body = ("<html><body><a href=\"http://advertiser.example/landing?ii=" + ii
                    + "\">Ad for " + ii + "</a></body></html>").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/adnicategory")) {
            type = "application/json";
            body = ("{\"category\":[{\"code\":\"music\",\"name\":\"Music\",\"icon_imgs\":"
                    + "[\"http://static.adserver.example/ti/music.png\"]}]}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/adreqnativead")) {
            type = "application/json";
            String image = "{\"url\":\"http://static.adserver.example/native/" + ii
                    + ".png\",\"width\":\"25\",\"height\":\"25\"}";
            body = ("{\"imageassets\":{\"icon\":" + image + ",\"main\":" + image + "},"
                    + "\"videoassets\":{\"vasttag\":\"\"},"
                    + "\"textassets\":{\"headline\":\"" + nativeHeadline + "\",\"description\":\"For "
                    + ii + "\",\"cta\":\"Install\",\"rating\":\"4.5\",\"advertiser\":\"Advertiser\"},"
                    + "\"click_url\":\"http://advertiser.example/landing?ii=" + ii + "\","
                    + "\"trackers\":[{\"url\":\"http://ads.example/track?ii=" + ii + "\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith(".png")) {
            type = "image/png";
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(25, 25, BufferedImage.TYPE_INT_ARGB), "png", png);
            body = png.toByteArray();
        } else {
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String param(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }
}
