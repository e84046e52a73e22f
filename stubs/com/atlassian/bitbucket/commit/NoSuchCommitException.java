// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.commit;

/**
 * Takes a plain String message, unlike Bitbucket's, whose constructors take a KeyedMessage.
 */
public class NoSuchCommitException extends RuntimeException {
    public NoSuchCommitException(String message) {
        super(message);
    }
}
