/*
 * Holds the fields read from an activation key; Gson fills the private fields directly, and only
 * code in this package can set the status.
 */
package LicenseKey;

public class LicenseParameters {
    /**
     * parserLicenseKey always overwrites this, so a status field in the key's JSON has no effect.
     */
    private LicenseResultType status = LicenseResultType.FAILED;
    private String orgToken;
    private String secretKey;
    private String userKey;
    private String confVer;
    private String wsEnvIdentifier;

    public LicenseResultType getStatus() {
        return status;
    }

    void setStatus(LicenseResultType status) {
        this.status = status;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getConfVer() {
        return confVer;
    }

    public String getWsEnvIdentifier() {
        return wsEnvIdentifier;
    }
}
