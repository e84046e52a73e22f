// Stand-in for the host's web-fragment API: only the member the plugin uses.
package com.atlassian.plugin.web.model;

import java.util.Map;

public interface WebPanel {
    String getHtml(Map<String, Object> context);
}
