// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface AuthenticationContext {
    boolean isAuthenticated();

    ApplicationUser getCurrentUser();
}
