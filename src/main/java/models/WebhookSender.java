/*
 * Posts a JSON body to the configured webhook URL with the event key in an X-Event-Key header. It
 * returns true only for a 2xx status. A missing URL, a refused status or an I/O error is logged
 * and gives false.
 */
package models;

import httpUtils.HttpClient;
import httpUtils.HttpResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.StringUtils;

public class WebhookSender {
    private static final Logger logger = LoggerFactory.getLogger(WebhookSender.class);

    private final String webhookUrl;

    public WebhookSender(String webhookUrl) {
        this.webhookUrl = webhookUrl;
    }

    public boolean sendWebhookUpdate(String json, String eventKey) {
        if (StringUtils.isBlank(webhookUrl)) {
            logger.error("No webhook URL is configured; " + eventKey + " was not sent.");
            return false;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-Event-Key", eventKey);
        try {
            // The -1 timeouts keep the connection defaults, and false connects directly without
            // the JVM proxy.
            HttpResponse response = new HttpClient().sendPostRequest(webhookUrl, headers, -1, -1, false, json);
            // Any code that starts with '2', such as "204", counts as delivered.
            if (response.getResponseCode().startsWith("2")) {
                return true;
            }
            logger.error("Webhook " + eventKey + " was refused. URL: " + webhookUrl + ", responseCode: " + response.getResponseCode());
        } catch (IOException e) {
            logger.error("Failed to send webhook " + eventKey + ". URL: " + webhookUrl, e);
        }
        return false;
    }
}
