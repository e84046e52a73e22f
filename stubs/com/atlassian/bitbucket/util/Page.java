// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.util;

public interface Page<T> {
    Iterable<T> getValues();
}
