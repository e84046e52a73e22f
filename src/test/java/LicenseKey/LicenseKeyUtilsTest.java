/*
 * Tests LicenseKeyUtils.parserLicenseKey on keys made of Base64-encoded JSON. A key with orgToken,
 * secretKey, userKey, confVer and wsEnvIdentifier parses to SUCCESS and exposes those values. Text
 * that is not Base64, and a key missing fields, both give FAILED instead of throwing.
 */
package LicenseKey;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class LicenseKeyUtilsTest {
    /**
     * Encodes the JSON's UTF-8 bytes as standard Base64, the key form the parser takes.
     */
    private static String key(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aCompleteKeyParsesAndAnythingElseFails() {
        LicenseParameters parameters = LicenseKeyUtils.parserLicenseKey(key(
                "{\"orgToken\":\"org\",\"secretKey\":\"secret\",\"userKey\":\"user\",\"confVer\":\"1\",\"wsEnvIdentifier\":\"http://localhost/ws/agent\"}"));
        assertEquals(LicenseResultType.SUCCESS, parameters.getStatus());
        assertEquals("org", parameters.getOrgToken());
        assertEquals("http://localhost/ws/agent", parameters.getWsEnvIdentifier());

        assertEquals(LicenseResultType.FAILED, LicenseKeyUtils.parserLicenseKey("not a key!").getStatus());
        // The JSON is well formed but has only orgToken and secretKey, so a missing field alone is
        // enough to fail.
        assertEquals(LicenseResultType.FAILED, LicenseKeyUtils.parserLicenseKey(key("{\"orgToken\":\"org\",\"secretKey\":\"secret\"}")).getStatus());
    }
}
