// Stand-in for the host's Soy renderer API.
package com.atlassian.soy.renderer;

public class SoyException extends RuntimeException {
    public SoyException(String message, Throwable cause) {
        super(message, cause);
    }
}
