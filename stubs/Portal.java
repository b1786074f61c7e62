/* Stand-in for the ERP server's portal for the tests: https on 127.0.0.1:443, all in memory. */
package stubs;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.SSLContext;

public final class Portal {
    /** sessionid → staff or not; alerts {title, body}; messages {p, name, text}; replies {p, text}; ids from 1. */
    public static final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
    public static final List<String[]> alerts = new CopyOnWriteArrayList<>(), messages = new CopyOnWriteArrayList<>(),
            replies = new CopyOnWriteArrayList<>();
    public static volatile boolean enabled = true;
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/portal/", Portal::handle);
        server.start();
    }

    public static void reset() { sessions.clear(); alerts.clear(); messages.clear(); replies.clear(); enabled = true; }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), q = x.getRequestURI().getQuery(), body = "{\"ok\":true}";
        int after = q == null ? 0 : Integer.parseInt(q.replace("after=", "")), code = 200;
        Boolean staff = sessions.get(("" + x.getRequestHeaders().getFirst("Cookie")).replaceAll(".*sessionid=([^;]*).*", "$1"));
        if (staff == null) { code = 401; body = "{\"error\":\"Not signed in\"}"; }
        else if (path.equals("/portal/alerts/")) body = list("enabled\":" + enabled + ",\"alerts", alerts, after, "title", "body");
        else if (!staff) { code = 403; body = "{\"error\":\"Staff only\"}"; }
        else if (path.equals("/portal/wa/inbox/")) body = list("messages", messages, after, "p", "name", "text");
        else {                                                          // wa/send/
            Map<String, String> f = new HashMap<>();
            for (String kv : new String(x.getRequestBody().readAllBytes(), "UTF-8").split("&"))
                f.put(kv.split("=")[0], URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
            String p = f.get("p");
            if (messages.stream().anyMatch(m -> m[0].equals(p))) replies.add(new String[]{p, f.get("text")});
            else { code = 400; body = "{\"error\":" + quote("No conversation with " + p) + "}"; }
        }
        byte[] b = body.getBytes("UTF-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static String list(String head, List<String[]> items, int after, String... keys) {
        StringJoiner s = new StringJoiner(",", "{\"last\":" + items.size() + ",\"" + head + "\":[", "]}");
        for (int i = after; i < items.size(); i++) {
            StringBuilder o = new StringBuilder("{\"id\":" + (i + 1));
            for (int k = 0; k < keys.length; k++) o.append(",\"" + keys[k] + "\":" + quote(items.get(i)[k]));
            s.add(o + "}");
        }
        return s.toString();
    }

    private static String quote(String v) { return '"' + v.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
