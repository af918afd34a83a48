// Stand-in for the cloud's command service: receives the status-detail uploads of tasks and prints them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on the host of the cloud upload URL at its protocol's default port, since the dispatcher drops the port.
 */
class Cloud {
    private static final Pattern TASK_LOGS = Pattern.compile("/svc/command/v1/tasks/([^/]+)/logs");
    private final HttpServer server;

    Cloud(URL uploadURL) throws IOException {
        server = HttpServer.create(new InetSocketAddress(uploadURL.getHost(), uploadURL.getDefaultPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = TASK_LOGS.matcher(exchange.getRequestURI().getPath());
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod()) && matcher.matches()) {
            System.out.println("cloud: task " + matcher.group(1) + " logs " + read(exchange.getRequestBody()));
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    void stop() {
        server.stop(0);
    }
}
