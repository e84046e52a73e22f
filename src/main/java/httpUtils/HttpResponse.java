/*
 * Immutable pair of a status code, kept as text such as "200", and the response body.
 */
package httpUtils;

public class HttpResponse {
    private final String responseCode;
    private final String responseBody;

    public HttpResponse(String responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
