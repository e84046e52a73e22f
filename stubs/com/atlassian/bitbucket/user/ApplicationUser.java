// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.user;

public interface ApplicationUser {
    int getId();

    String getName();

    String getDisplayName();

    String getEmailAddress();

    String getSlug();
}
