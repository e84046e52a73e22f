// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.hook.repository;

import javax.annotation.Nonnull;

public interface PostRepositoryHook<T extends RepositoryHookRequest> {
    void postUpdate(@Nonnull PostRepositoryHookContext context, @Nonnull T request);
}
