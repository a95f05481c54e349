// Stand-in for the ad network's logging server (an ad service, not rebuilt here): run it with java stubs/LoggingServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoggingServer {

    private static final Pattern TOKENS = Pattern.compile("\"tokens\":\\{([^}]*)\\}");
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\":\"([^\"]*)\"");
    private static final Pattern EVENT = Pattern.compile("\\{\"id\":\"([^\"]*)\",\"token_id\":\"([^\"]*)\",\"type\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", LoggingServer::handle);
        server.start();
        System.out.println("Logging stand-in listening on http://127.0.0.1:" + args[0] + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String payload = "";
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("payload=")) {
                payload = URLDecoder.decode(field.substring("payload=".length()), StandardCharsets.UTF_8);
            }
        }

        Map<String, String> tokens = new HashMap<>();
        Matcher tokensMatcher = TOKENS.matcher(payload);
        if (tokensMatcher.find()) {
            Matcher token = TOKEN.matcher(tokensMatcher.group(1));
            while (token.find()) {
                tokens.put(token.group(1), token.group(2));
            }
        }

        StringJoiner answer = new StringJoiner(",", "[", "]");
        Matcher event = EVENT.matcher(payload);
        while (event.find()) {
            System.out.println("event " + event.group(1) + " type=" + event.group(3) + " token=" + tokens.get(event.group(2)));
            answer.add("{\"id\":\"" + event.group(1) + "\",\"code\":1}");
        }

        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
