/*
 * Checks WebhookSender against a JDK HttpServer on a free local port. The server records each
 * request's Content-Type, X-Event-Key and first body line, and answers 204 on /ok and 500 on any
 * other path. The test asserts true only for the 2xx answer, the headers and body sent, and that a
 * blank URL sends nothing at all.
 */
package models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WebhookSenderTest {
    @Test
    void trueOnlyFor2xxAnswers() throws Exception {
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Only the first body line is read, which is enough because the payloads are
            // single-line JSON.
            received.add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("X-Event-Key")
                    + " " + new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine());
            // -1 sends the status with no response body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 204 : 500, -1);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();
        try {
            assertTrue(new WebhookSender(url + "/ok").sendWebhookUpdate("{\"a\":1}", "repo:refs_changed"));
            assertEquals("application/json repo:refs_changed {\"a\":1}", received.get(0));
            assertFalse(new WebhookSender(url + "/fail").sendWebhookUpdate("{}", "issue:created"));
            // A blank URL returns false without sending a request, as the count of 2 below shows.
            assertFalse(new WebhookSender(" ").sendWebhookUpdate("{}", "issue:created"));
            assertEquals(2, received.size());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
