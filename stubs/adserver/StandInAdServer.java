// Stand-in for the ad SDK's ad server (ad.adserver.example, ads.example, static.adserver.example),
// which can't be had here: the JDK's HTTPS server on 127.0.0.1, with a certificate for those names
// that keytool makes. The SDK's URLs stay as they are; useAsProxy() points the JVM's
// https.proxyHost/https.proxyPort at a tunnel to this server and has HTTPS trust its certificate.
// It answers each kind of request the SDK makes from that request, and records every request it got.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInAdServer {
    /** Every request URI, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The status of the next answers: anything but 200 answers with no body. */
    public volatile int status = 200;
    /** The native creative's headline. */
    public volatile String nativeHeadline = "Sleep sounds";

    /** The touch-icon category's icon addresses, quoted and comma-separated. */
    public volatile String categoryIcons = "\"https://static.adserver.example/ti/music.png\"";
    /** How long each answer waits, as on a slow network. */
    public volatile long delayMs = 0;
    /** A field of the native creative to leave out, or null. */
    public volatile String nativeOmits = null;

    private static SSLContext tls;
    private final HttpsServer server;
    private final ServerSocket tunnel;

    public StandInAdServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            try {
                while (true) {
                    Socket client = tunnel.accept();
                    daemon(() -> connect(client));
                }
            } catch (IOException closed) {
            }
        });
    }

    /** One key and certificate for the ad servers' names, which both ends of each connection use. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File file = File.createTempFile("adserver", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                    "-storepass", "standin", "-alias", "adserver", "-keyalg", "EC", "-validity", "2",
                    "-dname", "CN=ad.adserver.example",
                    "-ext", "SAN=dns:ad.adserver.example,dns:ads.example,dns:static.adserver.example")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, "standin".toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return tls;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers a proxy CONNECT, whatever host it names, and joins the client to the HTTPS server. */
    private void connect(Socket client) {
        try (Socket https = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            // The request's headers end at the first empty line: \r\n\r\n.
            for (int ends = 0, c; ends < 4 && (c = in.read()) >= 0; ) {
                ends = c == '\r' || c == '\n' ? ends + 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                try {
                    in.transferTo(https.getOutputStream());
                } catch (IOException closed) {
                }
            });
            https.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException closed) {
        }
    }

    public void useAsProxy() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
    }

    public void stop() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        tunnel.close();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.toString());
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            return;
        }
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
                    + "[" + categoryIcons + "]}]}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/adreqnativead")) {
            type = "application/json";
            String image = "{\"url\":\"https://static.adserver.example/native/" + ii
                    + ".png\",\"width\":\"25\",\"height\":\"25\"}";
            String json = "{\"imageassets\":{\"icon\":" + image + ",\"main\":" + image + "},"
                    + "\"videoassets\":{\"vasttag\":\"\"},"
                    + "\"textassets\":{\"headline\":\"" + nativeHeadline + "\",\"description\":\"For "
                    + ii + "\",\"cta\":\"Install\",\"rating\":\"4.5\",\"advertiser\":\"Advertiser\"},"
                    + "\"click_url\":\"http://advertiser.example/landing?ii=" + ii + "\","
                    + "\"trackers\":[{\"url\":\"https://ads.example/track?ii=" + ii + "\"}]}";
            if (nativeOmits != null) {
                // Only a text field followed by another: "name":"value",
                json = json.replaceFirst("\"" + nativeOmits + "\":\"[^\"]*\",", "");
            }
            body = json.getBytes(StandardCharsets.UTF_8);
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
