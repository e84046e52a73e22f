// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.project;

public interface Project {
    int getId();

    String getKey();

    String getName();
}
