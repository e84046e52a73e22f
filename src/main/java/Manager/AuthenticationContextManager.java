/*
 * Static shortcuts that fetch AuthenticationContext from ComponentLocator on every call, giving
 * whether the current request is authenticated and which user makes it.
 */
package Manager;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.sal.api.component.ComponentLocator;

public class AuthenticationContextManager {
    public static boolean isAuthenticated() {
        return ComponentLocator.getComponent(AuthenticationContext.class).isAuthenticated();
    }

    public static ApplicationUser getCurrentUser() {
        return ComponentLocator.getComponent(AuthenticationContext.class).getCurrentUser();
    }
}
