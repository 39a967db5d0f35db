// Stand-in for the pronounce server and for Twitter's OAuth and status API, on this machine.
// The app reaches the pronounce path through the http.proxyHost/http.proxyPort settings, twitter4j the
// rest through its twitter4j.* URL settings (pom.xml). Tokens and verifiers are made here and checked
// against what was issued; each post is recorded, printed and answered with a status built from it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    /** What each post received, as printed. */
    public static final List<String> posts = new ArrayList<>();

    private static HttpServer server;
    private static String pronounceFile;
    private static int issued = 0;
    private static final Map<String, String> callbacks = new HashMap<>();
    private static final Map<String, String> verifiers = new HashMap<>();
    private static final Set<String> accessTokens = new HashSet<>();

    /** Starts the server, once; a later call only names the pronounce file. */
    public static synchronized void start(int port, String file) throws IOException {
        pronounceFile = file;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", Server::handle);
            server.start();
        }
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), "&", params);
        parse(exchange.getRequestHeaders().getFirst("Authorization"), ",", params);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, ISO_8859_1), "&", params);
        }
        // No oauth_signature, consumer key or timestamp is checked here, unlike Twitter, which
        // refuses a request whose OAuth signature does not match.
        String token = params.get("oauth_token");
        String answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/dt/bsl/pron_a":
                answer = Files.readString(Path.of(pronounceFile));
                break;
            case "/oauth/request_token":
                token = "request-" + ++issued;
                callbacks.put(token, params.get("oauth_callback"));
                answer = "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true";
                break;
            case "/oauth/authorize":
                if (!callbacks.containsKey(token)) {
                    answer = null;
                    break;
                }
                // This stub redirects at once with a new verifier, whereas Twitter's authorize
                // page first has the user sign in and approve the app.
                verifiers.put(token, "verifier-" + ++issued);
                exchange.getResponseHeaders().add("Location",
                        callbacks.remove(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifiers.get(token));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            case "/oauth/access_token":
                String verifier = verifiers.remove(token);
                if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
                    answer = null;
                    break;
                }
                token = "access-" + ++issued;
                accessTokens.add(token);
                // The user id 1 and the screen name given are fixed here, whoever authorizes.
                answer = "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&user_id=1&screen_name=busulive";
                break;
            case "/1.1/statuses/update.json":
            case "/1.1/statuses/update_with_media.json":
                if (!accessTokens.contains(token)) {
                    answer = null;
                    break;
                }
                int media = type.startsWith("multipart/form-data") ? parts(type, body, params) : 0;
                String text = params.get("status");
                posts.add("\"" + text + "\" with " + media + " bytes of media");
                System.out.println("stand-in Twitter received a post: " + posts.get(posts.size() - 1));
                // The reply carries only id, text and user, far fewer fields than a status Twitter
                // returns.
                answer = "{\"id\":" + ++issued + ",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n") + "\",\"user\":{\"id\":1,\"screen_name\":\"busulive\"}}";
                break;
            default:
                answer = null;
        }
        // Every refusal here gets the same 401 body, even an unknown path, which Twitter answers
        // with 404.
        byte[] bytes = (answer == null ? "{\"errors\":[{\"code\":89,\"message\":\"refused\"}]}" : answer).getBytes(UTF_8);
        exchange.sendResponseHeaders(answer == null ? 401 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads key=value pairs, URL-encoded and maybe quoted as in an OAuth header, into params. */
    private static void parse(String text, String separator, Map<String, String> params) {
        if (text == null) {
            return;
        }
        for (String pair : text.replaceFirst("^OAuth ", "").split(separator)) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2) {
                params.put(decode(kv[0]), decode(kv[1].replaceAll("^\"|\"$", "")));
            }
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, UTF_8);
    }

    /** Puts a multipart body's text parts into params; answers the size of its file part. */
    private static int parts(String type, byte[] body, Map<String, String> params) {
        int media = 0;
        String boundary = "--" + type.replaceFirst(".*boundary=", "");
        for (String part : new String(body, ISO_8859_1).split(boundary)) {
            int start = part.indexOf("\r\n\r\n");
            if (start < 0 || part.startsWith("--")) {
                continue;
            }
            String head = part.substring(0, start);
            String content = part.substring(start + 4, part.length() - 2);
            if (head.contains("filename=")) {
                media += content.length();
            } else {
                params.put(head.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1"), new String(content.getBytes(ISO_8859_1), UTF_8));
            }
        }
        return media;
    }
}
