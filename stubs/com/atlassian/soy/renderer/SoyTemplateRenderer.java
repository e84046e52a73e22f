// Stand-in for the host's Soy renderer API; standin.HostSoyTemplateRenderer implements it.
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {
    void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException;
}
