// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.project;

import java.util.List;

public interface ProjectService {
    List<String> findAllKeys();

    Project getById(int id);

    Project getByKey(String key);
}
