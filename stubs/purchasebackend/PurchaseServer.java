// Stand-in for the app's purchase verification backend (BuildConfig.API_URL): a loopback HTTP server, unpaid unless test code sets it paid.
package purchasebackend;

import com.android.vending.billing.PlayStoreService;
import com.quickblox.QBBackend;
import com.ralnedor.eyecuraandroid.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.json.JSONObject;

/**
 * POST {API_KEY, subscription, purchase_token, email, retry_no, prev_error} answers {"code": N}:
 * 401 wrong key, 400 bad request or a token Play did not issue, 402 unpaid, 404 no account, and
 * 200 once the bought plan is written on the user's "accounts" record. Started by the tests and
 * the start (never by the app).
 */
public final class PurchaseServer {
    /** Whether the backend accepts purchases. Never set by the app: only test code sets it (by reflection). */
    static volatile boolean paid;
    /** How many verification requests arrived; read by test code. */
    static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer server;

    private PurchaseServer() {
    }

    /** Serves at url (loopback host, port and path). A server left by an earlier class loader is stopped first. */
    public static synchronized void start(String url) throws Exception {
        if (server != null) {
            return;
        }
        URI uri = URI.create(url);
        MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("purchasebackend:type=PurchaseServer,port=" + uri.getPort());
        if (beans.isRegistered(name)) {
            beans.invoke(name, "run", new Object[0], new String[0]);
            beans.unregisterMBean(name);
        }
        final HttpServer started = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        started.createContext(uri.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                byte[] body = ("{\"code\": " + answer(exchange) + "}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        started.start();
        beans.registerMBean(new StandardMBean(new Runnable() {
            @Override
            public void run() {
                started.stop(0);
            }
        }, Runnable.class), name);
        server = started;
    }

    private static int answer(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return 405;
        }
        JSONObject request;
        try {
            request = new JSONObject(read(exchange.getRequestBody()));
        } catch (Exception e) {
            return 400;
        }
        if (!BuildConfig.API_KEY.equals(request.optString("API_KEY"))) {
            return 401;
        }
        if (!paid) {
            return 402;
        }
        String sku = request.optString("subscription");
        int accountType = sku.startsWith("premium") ? 2 : sku.startsWith("standard") ? 1 : 0;
        if (accountType == 0 || !PlayStoreService.isPurchased(sku, request.optString("purchase_token"))) {
            return 400;
        }
        boolean yearly = sku.equals(BuildConfig.SUB_PREM_YEAR) || sku.equals(BuildConfig.SUB_STAND_YEAR);
        Calendar expiry = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expiry.add(yearly ? Calendar.YEAR : Calendar.MONTH, 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return writePlan(request.optString("email"), accountType, yearly ? 1 : 0,
                format.format(expiry.getTime()), request.optString("purchase_token")) ? 200 : 404;
    }

    /** Writes the plan on the "accounts" record whose email is email; false when there is none. */
    private static boolean writePlan(String email, int accountType, int period, String expiry, String token) {
        List<String> ids = QBBackend.findObjects("accounts", Collections.<String, Object>singletonMap("email", email));
        if (ids.isEmpty()) {
            return false;
        }
        Map<String, Object> plan = new HashMap<>();
        plan.put("accountType", accountType);
        plan.put("period", period);
        plan.put("accountExpiry", expiry);
        plan.put("purchaseToken", token);
        QBBackend.updateObject("accounts", ids.get(0), plan);
        return true;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
