// Stand-in for the vendor's ad server and the photomail server: answers their fixed URLs on 127.0.0.1 (hosts mapped by -Djdk.net.hosts.file).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Vendor paths (/ads/...php) answer {"success":1,"apps":[...]} from stubs/standin/apps.json; other
 * /ads/ paths serve the placeholder files of stubs/standin/. Each photomail post is written to
 * outboxDir() as N.txt (recipient, app name, date, tries, http or https) and N.jpg. State lives in system
 * properties because Robolectric may load this class once per sandbox while the ports are one.
 * The system property standin.vendor, if set, replaces the vendor answer ("down" drops the connection).
 */
public class StandInServer {

    static final File DATA_DIR = new File("stubs/standin");

    public static synchronized void start() {
        if (System.getProperty("standin.started") != null) {
            return;
        }
        try {
            HttpHandler handler = new Handler();
            HttpServer http = HttpServer.create();
            http.bind(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", handler);
            http.setExecutor(Executors.newCachedThreadPool(new Daemons()));
            http.start();
            String keystore = System.getProperty("test.server.keystore");
            if (keystore != null) {
                char[] password = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keystore)) {
                    ks.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create();
                https.bind(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", handler);
                https.setExecutor(Executors.newCachedThreadPool(new Daemons()));
                https.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        System.setProperty("standin.started", "true");
    }

    public static synchronized File outboxDir() {
        String dir = System.getProperty("standin.outbox");
        if (dir == null) {
            try {
                dir = Files.createTempDirectory("standin-outbox").toString();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("standin.outbox", dir);
        }
        return new File(dir);
    }

    static class Daemons implements ThreadFactory {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }
    }

    static class Handler implements HttpHandler {
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            System.out.println("stand-in server: " + exchange.getRequestMethod() + " " + path);
            if (path.endsWith("/gallerylock/photomail/send-mail.php") && "POST".equals(exchange.getRequestMethod())) {
                saveMail(parseForm(new String(body, "UTF-8")), exchange instanceof HttpsExchange ? "https" : "http");
                reply(exchange, 200, "text/plain", "sent".getBytes("UTF-8"));
            } else if (path.startsWith("/ads/") && path.endsWith(".php")) {
                String answer = System.getProperty("standin.vendor");
                if ("down".equals(answer)) {
                    exchange.close();
                    return;
                }
                if (answer == null) {
                    answer = "{\"success\":1,\"apps\":" + new String(Files.readAllBytes(new File(DATA_DIR, "apps.json").toPath()), "UTF-8") + "}";
                }
                reply(exchange, 200, "application/json", answer.getBytes("UTF-8"));
            } else {
                File file = new File(DATA_DIR, path.substring(path.lastIndexOf('/') + 1));
                if (path.startsWith("/ads/") && file.getName().endsWith(".png") && file.isFile()) {
                    reply(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                }
            }
        }
    }

    static synchronized void saveMail(Map<String, String> form, String scheme) throws IOException {
        File outbox = outboxDir();
        int n = outbox.list().length / 2 + 1;
        String text = "to: " + form.get("email") + "\napp: " + form.get("name") + "\ndate: " + form.get("date")
                + "\ntries: " + form.get("numCounts") + "\nfile: " + form.get("fileName") + "\nscheme: " + scheme + "\n";
        Files.write(new File(outbox, n + ".txt").toPath(), text.getBytes("UTF-8"));
        Files.write(new File(outbox, n + ".jpg").toPath(), Base64.getMimeDecoder().decode(form.get("image")));
    }

    static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
