/*
 * Turns an activation key string into LicenseParameters whose status says whether all five fields
 * arrived. Bad Base64, bad JSON and a null key are logged and give an empty FAILED result instead
 * of an exception.
 */
package LicenseKey;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.StringUtils;

public class LicenseKeyUtils {
    private static final Logger logger = LoggerFactory.getLogger(LicenseKeyUtils.class);

    /**
     * Reads the activation key: Base64 of a JSON object with orgToken, secretKey, userKey, confVer and wsEnvIdentifier.
     * Its status is SUCCESS when it decodes and all five are present; it grants nothing by itself.
     */
    public static LicenseParameters parserLicenseKey(String licenseKey) {
        LicenseParameters result = null;
        try {
            // The MIME decoder skips line breaks and other non-Base64 characters, so a key pasted
            // over several lines still decodes. A null key, illegal Base64 or malformed JSON each
            // throw a RuntimeException, which is caught below.
            String json = new String(Base64.getMimeDecoder().decode(licenseKey.trim()), StandardCharsets.UTF_8);
            result = new Gson().fromJson(json, LicenseParameters.class);
        } catch (RuntimeException e) {
            logger.error("Failed to parse the activation key.", e);
        }
        // Gson returns null for empty input, and a caught failure also leaves result null, so
        // callers always get an object back.
        if (result == null) {
            result = new LicenseParameters();
        }
        boolean complete = StringUtils.isNotBlank(result.getOrgToken()) && StringUtils.isNotBlank(result.getSecretKey())
                && StringUtils.isNotBlank(result.getUserKey()) && StringUtils.isNotBlank(result.getConfVer())
                && StringUtils.isNotBlank(result.getWsEnvIdentifier());
        result.setStatus(complete ? LicenseResultType.SUCCESS : LicenseResultType.FAILED);
        return result;
    }
}
