// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.util;

public interface PageRequest {
    int MAX_PAGE_LIMIT = 1000;

    int getStart();

    int getLimit();
}
